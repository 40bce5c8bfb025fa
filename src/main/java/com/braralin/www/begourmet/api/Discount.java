/*
 * Discount with a value and a value type, whose money amount is derived from an order total.
 * getAmount recomputes the amount and returns it. clone copies the object by serialising to JSON
 * through Convert and parsing back, not by Object.clone.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.DiscountValueType;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

public class Discount implements Cloneable {
    public Float value;
    public Integer organizationCampaignID;
    public DiscountValueType valueType;
    public Float amount;

    @Override
    public Discount clone() throws CloneNotSupportedException {
        String cloneAsString;
        cloneAsString = new Convert<Discount>().toJSONElement(this, Discount.class);
        return new Convert<Discount>().fromJSON(cloneAsString, Discount.class);
    }

    public Discount cloneObject() {
        try
        {
            return clone();
        }
        catch(Exception e)
        {
            // Any failure yields null, so callers must check the result.
            return null;
        }
    }

    public void computeAmount(Float total){
        // Percent case: total 45.50 with value 10 gives 4.55 after rounding to two places; a null
        // total throws NullPointerException on unboxing.
        if(value != null && valueType != null && valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())){
            amount = Util.round((total * (value / 100F)), 2);
        }

        // Value case ignores the total; when the code matches neither type, amount keeps its
        // previous value.
        if(value != null && valueType != null && valueType.code.equals(DiscountValueTypeEnum.Value.getDiscountValueType())){
            amount = Util.round(value, 2);
        }
    }

    public Float getAmount(Float total) {
        computeAmount(total);
        // Returns 0 when no amount was ever computed or set.
        return (amount != null) ? amount : 0F;
    }
}
