/*
 * Stand-in for the unpublished com.tomash:androidcontacts library: one phone number of a device
 * contact, as it is stored.
 */
package com.tomash.androidcontacts.contactgetter.entity;

public class PhoneNumber {

    private final String mainData;

    public PhoneNumber(String mainData) {
        this.mainData = mainData;
    }

    public String getMainData() {
        return mainData;
    }
}
