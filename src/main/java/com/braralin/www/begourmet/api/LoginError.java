/*
 * Field holder with a message, an int error, an account, and smsVerification and twoFA flags.
 */
package com.braralin.www.begourmet.api;

public class LoginError {
    public String message;
    public int error;
    public String account;
    public boolean smsVerification;
    public boolean twoFA;
}
