/*
 * Describes a payment gateway: ID, title, required field names, recurring mode and extra
 * properties.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class PaymentGateway {
    public Integer paymentGatewayID;
    public String title;
    public List<String> requiredFields;
    public String recurringMode;
    public PaymentGatewayProperty properties;
}
