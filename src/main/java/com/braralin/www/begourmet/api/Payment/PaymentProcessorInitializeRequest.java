/*
 * Names an article order, a payment gateway ID, a card ID and an enrollCard flag.
 */
package com.braralin.www.begourmet.api.Payment;

public class PaymentProcessorInitializeRequest {
    public String articleOrderID;
    public Integer paymentGatewayID;
    public String cardID;
    public boolean enrollCard;
}
