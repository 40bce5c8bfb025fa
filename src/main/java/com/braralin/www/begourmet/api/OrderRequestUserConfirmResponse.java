/*
 * Reply carrying a message plus nullable order request and organization IDs.
 */
package com.braralin.www.begourmet.api;

public class OrderRequestUserConfirmResponse {
    public Integer articleOrderRequestID;
    public String message;

    public Integer organizationID;
}
