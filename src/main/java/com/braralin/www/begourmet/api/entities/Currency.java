/*
 * Currency given by its type, identifier and code.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.CurrencyType;

public class Currency {
    public CurrencyType currencyType;
    public Integer currencyID;
    public String code;
}
