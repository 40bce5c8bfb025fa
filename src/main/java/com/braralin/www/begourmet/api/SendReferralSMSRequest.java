/*
 * Carries the phone number string for a request to send a referral SMS.
 */
package com.braralin.www.begourmet.api;

public class SendReferralSMSRequest {

    public String phone;

}
