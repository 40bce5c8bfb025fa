/*
 * Three extra-service action kinds whose string is the lowercase form of the constant name, for
 * example Subtotal gives "subtotal", so name() and getExtraServiceActionType differ in case.
 */
package com.braralin.www.begourmet.api.enums;

public enum ExtraServiceActionTypeEnum {

    Amount("amount"),
    Subtotal("subtotal"),
    Total("total"),
    ;

    private String extraServiceActionType;

    ExtraServiceActionTypeEnum(String extraServiceActionType) {
        this.extraServiceActionType = extraServiceActionType;
    }

    public String getExtraServiceActionType() {
        return extraServiceActionType;
    }
}
