/*
 * QR code kinds with explicit integer codes that are not consecutive (1, 2, 6), so ordinal() would
 * not produce them.
 */
package com.braralin.www.begourmet.api.enums;

public enum QrCodeEnum {
    OrderRequestInvitation(1),
    VoucherCheck(2),
    VoucherInvitation(6);

    private int qrCode;

    private QrCodeEnum(int qrCode) {
        this.qrCode = qrCode;
    }

    public int getQrCode() {
        return qrCode;
    }
}
