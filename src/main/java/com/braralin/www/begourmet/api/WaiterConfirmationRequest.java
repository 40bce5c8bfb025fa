package com.braralin.www.begourmet.api;

/**
 * Carries organization, department and user IDs for a waiter confirmation.
 */
public class WaiterConfirmationRequest {
  public int organizationID;
  public int departmentID;
  public int userID;
  public Integer waitingTime; //Set number of minutes to arrive to waiter
  public Integer userNotificationID;
}
