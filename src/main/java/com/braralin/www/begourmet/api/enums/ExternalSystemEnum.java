/*
 * External gateway kinds numbered 1 to 3 in declaration order, with the number returned by
 * getExternalSystem.
 */
package com.braralin.www.begourmet.api.enums;

public enum ExternalSystemEnum {

    PaymentGateway(1),
    DeliveryGateway(2),
    PosProviderGateway(3)
    ;
    private int externalSystem;

    ExternalSystemEnum(int externalSystem) {
        this.externalSystem = externalSystem;
    }

    public int getExternalSystem() {
        return externalSystem;
    }
}
