/*
 * Address kinds numbered 1 to 5 in declaration order; getAddressType returns the number, for
 * example 4 for DeliveryAddress.
 */
package com.braralin.www.begourmet.api.enums;

public enum AddressTypeEnum {

    ResidenceAddress(1),
    BirthAddress(2),
    PickupAddress(3),
    DeliveryAddress(4),
    BillingAddress(5)
    ;
    private int addressType;

    AddressTypeEnum(int addressType) {
        this.addressType = addressType;
    }

    public int getAddressType() {
        return addressType;
    }
}
