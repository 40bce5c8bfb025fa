/*
 * Request body carrying department, organization, payment type and an optional user ID.
 */
package com.braralin.www.begourmet.api;

public class CallWaiterRequest {
    public int departmentID;
    public int organizationID;
    public String paymentType;
    public Integer userID;
}
