/*
 * Request body to create a reservation. startDate, endDate and pendingDate are plain long values,
 * unlike the Date fields of ReservationResponse.
 */
package com.braralin.www.begourmet.api;

public class ReservationRequest {
    public int departmentID;
    public int organizationID;
    public long startDate;
    public long endDate;
    public String details;
    public int statusID;
    public ReservationContact contact;
    public ReservationRank rank;
    public int count;
    public int userID;
    public long pendingDate;
}
