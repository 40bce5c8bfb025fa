/*
 * Bonus amount with its value type and its currency, given both as an entity and as a code string.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.DiscountValueType;

public class Bonus {
    public Float value;
    public Currency currency;
    public DiscountValueType valueType;
    public String currencyCode;
}
