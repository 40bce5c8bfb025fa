/*
 * Summary of one closed order request: its IDs, amount and total with a currency code, timestamp,
 * discount, department and organization titles, and status code.
 */
package com.braralin.www.begourmet.api;

import java.util.Date;

public class ClosedRequestsResponse {
    public int articleOrderRequestID;
    public Float amount;
    public Float total;
    public int organizationID;
    public String currencyCode;
    public Date timeStamp;
    public int departmentID;
    public Discount discount;
    public String departmentTitle;
    public String organizationTitle;
    public String statusCode;
}
