/*
 * Extra voucher settings; noOfShares is a boxed Integer, so it stays null when the payload omits
 * it.
 */
package com.braralin.www.begourmet.api.entities;

public class VoucherProperty {

    public Integer noOfShares;

    public VoucherProperty() {
    }
}
