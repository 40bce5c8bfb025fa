package com.braralin.www.begourmet.api;

/**
 * The ID fields are int, so when unset they are sent as 0, not left out.
 */
public class UpdateOrderRequest {
    public int articleOrderRequestID;
    public Long timeStamp;
    public Discount discount;
    public Discount tip;
    public int organizationID;
    public Boolean notify; //Flag indicating that server notifies the supplier to perform update or not
}
