/*
 * Stand-in for the unpublished com.tomash:androidcontacts library: reads the device's contacts,
 * sorted by name, with their phone numbers, through ContactsContract. Needs READ_CONTACTS.
 */
package com.tomash.androidcontacts.contactgetter.main.contactsGetter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsGetterBuilder {

    private final Context context;
    private boolean onlyWithPhones;
    private String nameLike;

    public ContactsGetterBuilder(Context context) {
        this.context = context;
    }

    public ContactsGetterBuilder onlyWithPhones() {
        onlyWithPhones = true;
        return this;
    }

    /**
     * Keeps the contacts whose name contains the text.
     */
    public ContactsGetterBuilder withNameLike(String name) {
        nameLike = name;
        return this;
    }

    public List<ContactData> buildList() {
        ContentResolver resolver = context.getContentResolver();
        String nameColumn = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
        Map<Long, ContactData> contacts = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, nameColumn},
                nameLike != null ? nameColumn + " LIKE ?" : null,
                nameLike != null ? new String[]{"%" + nameLike + "%"} : null,
                nameColumn + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Only the id and display name are read here; the library's contacts also carry
                // fields such as emails and addresses.
                contacts.put(cursor.getLong(0), new ContactData(cursor.getLong(0), cursor.getString(1)));
            }
        }
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactData contact = contacts.get(cursor.getLong(0));
                if (contact != null && cursor.getString(1) != null) {
                    contact.getPhoneList().add(new PhoneNumber(cursor.getString(1)));
                }
            }
        }
        List<ContactData> result = new ArrayList<>();
        for (ContactData contact : contacts.values()) {
            if (!onlyWithPhones || !contact.getPhoneList().isEmpty()) {
                result.add(contact);
            }
        }
        return result;
    }
}
