/*
 * Settings holder that wraps a single payment gateway reference.
 */
package com.braralin.www.begourmet.api.entities;

public class PaymentSetting {
    public PaymentGateway paymentGateway;
}
