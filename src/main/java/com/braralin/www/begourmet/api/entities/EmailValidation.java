/*
 * Carries an email address, its verification code and whether it is valid.
 */
package com.braralin.www.begourmet.api.entities;

public class EmailValidation {
    public boolean isValid;

    public String email;

    public String verificationCode;
}
