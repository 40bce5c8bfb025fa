/*
 * A titled benefit amount together with its currency.
 */
package com.braralin.www.begourmet.api.entities;

public class Benefit {
    public String title;
    public Float amount;
    public Currency currency;
}
