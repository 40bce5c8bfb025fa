/*
 * Holds a message string and an integer error code from a server reply.
 */
package com.braralin.www.begourmet.api;

public class OrderRequestUserAddResponse {
    public String message;
    public int error;
}
