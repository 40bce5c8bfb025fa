/*
 * Request body carrying only the id of an article order request.
 */
package com.braralin.www.begourmet.api;

public class Payload {
    public int articleOrderRequestID;
}
