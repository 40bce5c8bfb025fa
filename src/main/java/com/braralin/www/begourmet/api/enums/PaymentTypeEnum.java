/*
 * Payment methods, each holding a display string taken from the matching String constant, with a
 * numeric ID that comes from declaration position. The lowercase code strings are held only as
 * static constants and are not stored on any enum value.
 */
package com.braralin.www.begourmet.api.enums;

public enum PaymentTypeEnum {
    /**
     * Constructor arguments name String constants declared further down. This compiles and yields
     * the text only because those constants are compile-time literals, which get inlined; turning
     * them into computed values would leave paymentType null.
     */
    Cash(PaymentTypeEnum.cash),
    Card(PaymentTypeEnum.card),
    Room(PaymentTypeEnum.room),
    App(PaymentTypeEnum.app),
    Wallet(PaymentTypeEnum.wallet),
    Transfer(PaymentTypeEnum.transfer),
    Credit(PaymentTypeEnum.credit);

    private String paymentType;

    public static final String cash = "Cash";
    public static final String card = "Card";
    public static final String room = "Room";
    public static final String app = "App";
    public static final String wallet = "Wallet";
    public static final String transfer = "Transfer";
    public static final String credit = "Credit";

    /**
     * cardCode is "pos" while appCode is "card", so the code for one method is the display name of
     * another.
     */
    public static final String cashCode = "cash";
    public static final String cardCode = "pos";
    public static final String roomCode = "room";
    public static final String appCode = "card";
    public static final String walletCode = "wallet";
    public static final String transferCode = "transfer";
    public static final String creditCode = "credit";

    private PaymentTypeEnum(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * Counts from one in declaration order, e.g. Cash gives 1 and Wallet 5. Inserting or
     * reordering constants renumbers every later ID.
     */
    public Integer getPaymentTypeID() {
        return ordinal() + 1;
    }
}
