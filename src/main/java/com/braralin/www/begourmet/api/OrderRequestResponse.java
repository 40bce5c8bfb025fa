/*
 * Reply with a nullable Integer error, a message and an OrderRequest payload.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.OrderRequest;

public class OrderRequestResponse {
    public Integer error;
    public String message;
    public OrderRequest payload;
}
