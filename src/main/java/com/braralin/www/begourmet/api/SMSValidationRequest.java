/*
 * Carries a single code string as the body of an SMS validation request.
 */
package com.braralin.www.begourmet.api;

public class SMSValidationRequest {

    public String code;

}
