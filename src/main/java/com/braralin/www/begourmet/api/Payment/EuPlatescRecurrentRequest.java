/*
 * Carries an article order ID together with a card ID, both as strings.
 */
package com.braralin.www.begourmet.api.Payment;

public class EuPlatescRecurrentRequest {
    public String articleOrderID;
    public String cardID;
}
