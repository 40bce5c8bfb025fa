/*
 * Request body pairing an order request ID with a user ID, both nullable.
 */
package com.braralin.www.begourmet.api;

public class OrderRequestUserAdd {
    public Integer articleOrderRequestID;

    public Integer userID;
}
