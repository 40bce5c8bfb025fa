/*
 * Pairs a discount value type code with its display title, both set by the constructor.
 */
package com.braralin.www.begourmet.api.entities;

public class DiscountValueType {
    public String code;
    public  String title;
    public DiscountValueType(String code, String title){
        this.code=code;
        this.title=title;
    }
}
