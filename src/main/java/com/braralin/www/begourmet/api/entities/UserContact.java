/*
 * Holds a contact's name parts, email, phone and booking details, stamped with a creation-time uid
 * and copied by a JSON round trip.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

import java.util.Date;

public class UserContact implements Cloneable {
    public String name, email, phone, firstName, lastName, roomNo, plateNo, noOfPersons;
    public Integer userContactID, userID;
    public Long uid;
    public FormattedPhone formattedPhone;

    /**
     * Each new contact gets uid set to the current time in milliseconds, so two contacts created
     * in the same millisecond share it.
     */
    public UserContact() {
        uid = new Date().getTime();
    }

    @Override
    public UserContact clone() throws CloneNotSupportedException {
        String data = new Convert<UserContact>().toJSONElement(this, UserContact.class);
        return new Convert<UserContact>().fromJSON(data, UserContact.class);
    }

    public UserContact cloneObject() {
        try {
            return clone();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Prefers a non-empty name; otherwise joins non-empty first and last names, adding a space
     * only when both exist, e.g. "Ana" and "" give "Ana".
     */
    public String getName() {
        return name!=null && !name.equals("") ? name :
                (firstName!=null && !firstName.equals("") ? firstName : "") +
                        ((firstName!=null && !firstName.equals("")) && (lastName!=null && !lastName.equals("")) ? " " : "") +
                        (lastName!=null && !lastName.equals("") ? lastName : "");
    }
}
