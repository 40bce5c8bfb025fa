/*
 * Response holding a QR code as a string.
 */
package com.braralin.www.begourmet.api;

public class QRCodeResponse {
    public String qrCode;
}
