/*
 * Country with its codes, flag, calling code and currency. toString returns the title, so anything
 * that prints the object shows the name.
 */
package com.braralin.www.begourmet.api.entities;

public class Country {
    public int countryID;
    public String title;
    public String code;
    public String regionCode;
    public String flag;
    public String callingCode;
    public Currency currency;

    @Override
    public String toString() {
        return title;
    }
}
