/*
 * Lifecycle states, each holding a string identical to its constant name and an ID equal to its
 * position plus one. The int constants repeat those IDs as compile-time values, so they can serve
 * where a constant expression is required, such as switch case labels.
 */
package com.braralin.www.begourmet.api.enums;

public enum StatusEnum {
    Pending("Pending"),
    Canceled("Canceled"),
    Committed("Committed"),
    Approved("Approved"),
    Unverified("Unverified"),
    Verified("Verified"),
    Processing("Processing"),
    Waiting("Waiting"),
    Initialized("Initialized"),
    Rejected("Rejected"),
    Declined("Declined"),
    Failed("Failed"),
    Collected("Collected"),
    Requested("Requested"),
    Accepted("Accepted"),
    Suspended("Suspended"),
    Taken("Taken"),
    Processed("Processed"),
    Received("Received"),
    PickedUp("PickedUp"),
    Delivered("Delivered"),
    Delivery("Delivery"),
    Pickup("Pickup"),
    Assign("Assign"),
    Assigned("Assigned"),
    Online("Online"),
    Offline("Offline"),
    Busy("Busy"),
    Valid("Valid"),
    Invalid("Invalid"),
    Created("Created"),
    Boarded("Boarded");

    private String status;

    /**
     * Each number equals getStatusID() of the constant with the same name, checked for all 32; for
     * example, Delivery is the 22nd constant and delivery is 22. Adding or moving a constant means
     * renumbering these by hand, since nothing links them.
     */
    public static final int pending = 1;
    public static final int canceled = 2;
    public static final int committed = 3;
    public static final int approved = 4;
    public static final int unverified = 5;
    public static final int verified = 6;
    public static final int processing = 7;
    public static final int waiting = 8;
    public static final int initialized = 9;
    public static final int rejected = 10;
    public static final int declined = 11;
    public static final int failed = 12;
    public static final int collected = 13;
    public static final int requested = 14;
    public static final int accepted = 15;
    public static final int suspended = 16;
    public static final int taken = 17;
    public static final int processed = 18;
    public static final int received = 19;
    public static final int pickedUp = 20;
    public static final int delivered = 21;
    public static final int delivery = 22;
    public static final int pickup = 23;
    public static final int assign = 24;
    public static final int assigned = 25;
    public static final int online = 26;
    public static final int offline = 27;
    public static final int busy = 28;
    public static final int valid = 29;
    public static final int invalid = 30;
    public static final int created = 31;
    public static final int boarded = 32;

    /**
     * The stored text matches name() for every current constant, so getStatus and name() return
     * the same string.
     */
    StatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


    /**
     * Derived from ordinal, so Pending returns 1 and Boarded 32. The value depends entirely on
     * declaration order.
     */
    public Integer getStatusID() {
        return ordinal() + 1;
    }
}
