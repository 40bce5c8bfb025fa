/*
 * Nested string fields carried inside EuPlatescResponse, such as returnurl, txID and enrollCard.
 */
package com.braralin.www.begourmet.api.Payment;

public class ExtraData {
    public String returnurl;
    public String ep_method;
    public String ep_target;
    public String txID;
    public String enrollCard;
}
