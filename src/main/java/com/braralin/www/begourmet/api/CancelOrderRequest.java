/*
 * Request carrying only the numeric ID of the order request to cancel.
 */
package com.braralin.www.begourmet.api;

public class CancelOrderRequest {
    public int articleOrderRequestID;
}
