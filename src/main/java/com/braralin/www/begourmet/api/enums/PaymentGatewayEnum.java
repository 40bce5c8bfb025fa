/*
 * Two payment gateways numbered 1 and 2, with the number returned by getPaymentGateway wherever an
 * int gateway ID is needed.
 */
package com.braralin.www.begourmet.api.enums;

public enum PaymentGatewayEnum {

    Euplatesc(1),
    Cybersource(2)
    ;
    private int paymentGateway;

    PaymentGatewayEnum(int paymentGateway) {
        this.paymentGateway = paymentGateway;
    }

    public int getPaymentGateway() {
        return paymentGateway;
    }
}
