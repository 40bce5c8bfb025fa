/*
 * Holds a code string and a qrCode string.
 */
package com.braralin.www.begourmet.api;

public class TwoFAResponse{

    public String code;
    public String qrCode;
}
