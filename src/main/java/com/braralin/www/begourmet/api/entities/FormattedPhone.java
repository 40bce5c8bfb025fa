/*
 * Holds a phone number with its country, calling code, region and verification state, and joins
 * them into one dialable string.
 */
package com.braralin.www.begourmet.api.entities;

public class FormattedPhone {
    public Integer countryID;
    public String callingCode;
    public String phone;
    public boolean isValid;
    public String verificationCode;
    public String regionCode;

    /**
     * Overwrites country, calling code and region on this same object and returns it, so the call
     * can be chained after construction.
     */
    public FormattedPhone getDefaultPhone() {
        this.countryID = 229;
        this.callingCode = "+1";
        this.regionCode = "US";
        return this;
    }

    /**
     * Strips any plus from phone and prefixes the calling code: phone "+5551234" with "+1" gives
     * "+15551234". Without a calling code phone is returned unchanged, and a null phone gives "".
     */
    public String getFullPhoneNumber() {
        if (phone != null) {
            if (callingCode != null) {
                return callingCode + phone.replace("+", "");
            }
            return phone;
        }
        return "";
    }
}
