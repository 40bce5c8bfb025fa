/*
 * Wraps a PayloadPut payload together with a message string.
 */
package com.braralin.www.begourmet.api;

public class OrderRequestDetailPut {
    public PayloadPut payload;
    public String message;
}
