/*
 * Voucher categories whose codes come from the int constants, giving Discount 1, Admission 5,
 * Accommodation 9, Parking 10 and Loyalty 11.
 */
package com.braralin.www.begourmet.api.enums;

public enum VoucherCategoryEnum {
    Discount(VoucherCategoryEnum.discount),
    Admission(VoucherCategoryEnum.admission),
    Accommodation(VoucherCategoryEnum.accommodation),
    Parking(VoucherCategoryEnum.parking),
    Loyalty(VoucherCategoryEnum.loyalty);

    /**
     * Codes have gaps, so ordinal() + 1 would not match them. These must stay compile-time
     * literals for the constructor calls above to see their values rather than 0.
     */
    public static final int discount = 1;
    public static final int admission = 5;
    public static final int accommodation = 9;
    public static final int parking = 10;
    public static final int loyalty = 11;

    private int voucherCategory;

    private VoucherCategoryEnum(int voucherCategory) {
        this.voucherCategory = voucherCategory;
    }

    public int getVoucherCategory() {
        return voucherCategory;
    }
}
