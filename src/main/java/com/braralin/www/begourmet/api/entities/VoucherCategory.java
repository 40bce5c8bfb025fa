/*
 * Voucher category as read from JSON; rechargeable is a primitive, so it reads false when absent.
 */
package com.braralin.www.begourmet.api.entities;

public class VoucherCategory {
    public Integer voucherCategoryID;
    public String title;
    public boolean rechargeable;

    public VoucherCategory() {
    }
}
