/*
 * Payment card record with holder, number, expiry, logo, card and owner identifiers, and default,
 * enrollment and canceled flags.
 */
package com.braralin.www.begourmet.api.entities;

public class Card {
    public Integer cardTypeID;
    public String holder;
    public String number;
    public String expiry;
    public String logo;
    public String pspID;
    public boolean isCanceled;
    public String timeStamp;
    public String cardID;
    public boolean enrollCard;
    public boolean isDefault;
    public Integer userID;
    public Integer __v;
}
