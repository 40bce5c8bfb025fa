/*
 * Currency type described by a title and a nullable numeric ID.
 */
package com.braralin.www.begourmet.api;

public class CurrencyType {
    public String title;
    public Integer currencyTypeID;
}
