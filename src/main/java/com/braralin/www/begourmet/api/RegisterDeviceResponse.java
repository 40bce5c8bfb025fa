/*
 * Device registration response: an integer error field and a message.
 */
package com.braralin.www.begourmet.api;

public class RegisterDeviceResponse {
    public int error;
    public String message;
}
