/*
 * Holds the message and detail strings returned after sending a referral SMS.
 */
package com.braralin.www.begourmet.api;

public class SendReferralSMSResponse {

    public String message;
    public String detail;

}
