/*
 * Response whose only content is a text message from the server.
 */
package com.braralin.www.begourmet.api;

public class CancelOrderResponse {
    public String message;
}
