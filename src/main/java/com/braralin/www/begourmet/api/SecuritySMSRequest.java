/*
 * Carries a single account string as the body of a security SMS request.
 */
package com.braralin.www.begourmet.api;

public class SecuritySMSRequest {

    public String account;

}
