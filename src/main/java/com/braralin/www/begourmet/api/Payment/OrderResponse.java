/*
 * Response holding a message and a PayLoad that carries the article order ID.
 */
package com.braralin.www.begourmet.api.Payment;

public class OrderResponse {

    public String message;
    public PayLoad payload;
}
