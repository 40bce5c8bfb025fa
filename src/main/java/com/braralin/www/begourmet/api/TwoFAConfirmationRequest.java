/*
 * Request body carrying a single key string.
 */
package com.braralin.www.begourmet.api;

public class TwoFAConfirmationRequest {

    public String key;
}
