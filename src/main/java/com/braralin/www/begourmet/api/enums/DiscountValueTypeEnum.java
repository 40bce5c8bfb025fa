/*
 * Two discount kinds, Value and Percent, whose getDiscountValueType string is the constant's own
 * name.
 */
package com.braralin.www.begourmet.api.enums;

public enum DiscountValueTypeEnum {

    Value("Value"),
    Percent("Percent")
    ;

    private String discountValueType;

    DiscountValueTypeEnum(String DiscountValueType) {
        this.discountValueType = DiscountValueType;
    }

    public String getDiscountValueType() {
        return discountValueType;
    }
}
