/*
 * Request body naming an order request ID and a department ID, both nullable.
 */
package com.braralin.www.begourmet.api;

public class MoveOrderRequest {
    public Integer articleOrderRequestID;
    public Integer departmentID;
}
