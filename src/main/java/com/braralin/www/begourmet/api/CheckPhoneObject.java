/*
 * Links a phone number to an address and an optional, nullable user ID.
 */
package com.braralin.www.begourmet.api;

public class CheckPhoneObject {
    public String phone;
    public String address;
    public Integer userID;
}
