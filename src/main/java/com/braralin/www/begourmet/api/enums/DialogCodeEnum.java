/*
 * Dialog identifiers with codes that are not in sequence; getDialogCode returns them, for example
 * 409 for OrderRequestAlreadyExists and 16 for PaymentCommitted, so declaration order says nothing
 * about the value.
 */
package com.braralin.www.begourmet.api.enums;

public enum DialogCodeEnum {

    OrderRequestSaved(1),
    OrderRequestPermissionToJoin(2),
    OrderRequestAcceptToJoin(3),
    LocationPermissionRequest(17),
    TicketPending(21),
    CreateTicket(22),
    OrderRequestAlreadyExists(409),
    VoucherMemberInvitation(45),
    PaymentCommitted(16)
    ;
    private int dialogCode;

    DialogCodeEnum(int dialogCode) {
        this.dialogCode = dialogCode;
    }

    public int getDialogCode() {
        return dialogCode;
    }
}
