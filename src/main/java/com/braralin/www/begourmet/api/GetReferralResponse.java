/*
 * Response body holding a single memberCode string.
 */
package com.braralin.www.begourmet.api;

public class GetReferralResponse {
    public String memberCode;
}
