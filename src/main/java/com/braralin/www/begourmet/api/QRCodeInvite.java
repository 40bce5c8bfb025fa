/*
 * Request body carrying the id of an article order request.
 */
package com.braralin.www.begourmet.api;

public class QRCodeInvite {
    public int articleOrderRequestID;
}
