/*
 * Request body carrying one article order ID string.
 */
package com.braralin.www.begourmet.api;

public class WalletPaymentRequest {
    public String articleOrderID;
}
