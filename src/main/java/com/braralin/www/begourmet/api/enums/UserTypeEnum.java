/*
 * User roles with explicit integer codes 1 through 12. getUserType returns the stored code, which
 * currently equals position plus one but does not depend on it, so reordering leaves codes intact.
 */
package com.braralin.www.begourmet.api.enums;

public enum UserTypeEnum {
    User(1),
    Cashier(2),
    Waiter(3),
    Administrator(4),
    Operator(5),
    Owner(6),
    DeliveryBoy(7),
    FrontDesk(8),
    Manager(9),
    HostUser(10),
    DefaultUser(11),
    Dispatcher(12);

    private Integer userType;

    private UserTypeEnum(Integer userType) {
        this.userType = userType;
    }

    public Integer getUserType() {
        return userType;
    }
}
