/*
 * Result holder with an integer error and a message string.
 */
package com.braralin.www.begourmet.api;

public class WalletPaymentResponse {

    public int error;
    public String message;
}
