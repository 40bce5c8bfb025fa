/*
 * Wraps a single article order ID string that OrderResponse returns.
 */
package com.braralin.www.begourmet.api.Payment;

public class PayLoad {

    public String articleOrderID;
}
