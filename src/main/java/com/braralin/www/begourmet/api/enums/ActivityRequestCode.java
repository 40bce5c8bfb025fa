/*
 * Named integer codes, one for each flow, running without gaps from 2 (OperationMode) to 42
 * (Rabat). getActivityRequestCode returns the code wherever an int request code is expected.
 */
package com.braralin.www.begourmet.api.enums;

public enum ActivityRequestCode {

    OperationMode(2),
    UserAddressList(3),
    PaymentType(4),
    ProductExtraOptions(5),
    Login(6),
    UserAddress(7),
    DeliveryInfo(8),
    DeliveryOrder(9),
    AssignOrder(10),
    PopupNotification(11),
    Kyc(12),
    DatePickerSelector(13),
    PreOrder(14),
    ReservationUpsert(15),
    VoucherUpsert(16),
    VoucherSelect(17),
    MediaStorage(18),
    ReservationDepartments(19),
    OrderHistoryQuickView(20),
    OrganizationReview(21),
    NotificationPopup(22),
    PaymentRedirect(23),
    PhoneValidation(24),
    TicketUpsert(25),
    TicketSelect(26),
    TicketAssignDepartment(27),
    TicketMessage(28),
    TicketOrder(29),
    EmailValidation(30),
    GoogleSignIn(31),
    ReadOtp(32),
    UserContact(33),
    UserContactList(34),
    REQUEST_LOCATION(35),
    DeliverySummary(36),
    ChangeDepartment(37),
    OrderReplaceItem(38),
    DeliveryOrderView(39),
    UpsertContact(40),
    PhoneContact(41),
    Rabat(42)
    ;
    /**
     * Each value currently equals the constant's ordinal plus 2, but the code reads this field, so
     * reordering constants leaves the numbers unchanged.
     */
    private int activityRequestCode;

    ActivityRequestCode(int activityRequestCode) {
        this.activityRequestCode = activityRequestCode;
    }

    public int getActivityRequestCode() {
        return activityRequestCode;
    }
}
