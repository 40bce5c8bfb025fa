/*
 * Data holder pairing an order request with a string file field.
 */
package com.braralin.www.begourmet.api.entities;

public class PaymentQrCode {
    public OrderRequest articleOrderRequest;
    public String file;
}
