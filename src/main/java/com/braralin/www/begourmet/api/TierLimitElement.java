/*
 * Package-private limit entry with type, transaction type, currency, and int minimum and value.
 */
package com.braralin.www.begourmet.api;

class TierLimitElement {

    public int id;
    public String limitType;
    public String transactionType;
    public String currency;
    public int minValue;
    public int value;
}
