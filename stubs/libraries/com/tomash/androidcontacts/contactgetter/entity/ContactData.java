/*
 * Stand-in for the unpublished com.tomash:androidcontacts library: a device contact with its id,
 * display name and phone numbers.
 */
package com.tomash.androidcontacts.contactgetter.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Only id, name and phones are kept, unlike the library's ContactData, which has many more fields.
 */
public class ContactData {

    private final long contactId;
    private final String compositeName;
    private final List<PhoneNumber> phoneList = new ArrayList<>();

    public ContactData(long contactId, String compositeName) {
        this.contactId = contactId;
        this.compositeName = compositeName;
    }

    public long getContactId() {
        return contactId;
    }

    public String getCompositeName() {
        return compositeName;
    }

    public List<PhoneNumber> getPhoneList() {
        return phoneList;
    }
}
