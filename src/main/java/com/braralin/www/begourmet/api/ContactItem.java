/*
 * A holder for one contact row. The id, name, number and referral are fixed at construction; the
 * registration flag and the user id can be changed afterwards.
 */
package com.braralin.www.begourmet.api;

/**
 * One phone-book contact in the invite lists. The id is the row's position in its list;
 * registered and userID are filled in once the server recognises the number.
 */
public class ContactItem {
    private int id;
    private String name;
    private String number;
    private boolean registered;
    private String referral;
    /**
     * Boxed so it can be null. The constructor never sets it, so it stays null until setUserID is
     * called.
     */
    private Integer userID;

    public ContactItem(int id, String name, String number, boolean registered, String referral) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.registered = registered;
        this.referral = referral;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getReferral() {
        return referral;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }
}
