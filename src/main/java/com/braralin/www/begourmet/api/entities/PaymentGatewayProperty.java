/*
 * Holds a gateway's nullable flag for saving cards.
 */
package com.braralin.www.begourmet.api.entities;

public class PaymentGatewayProperty {
    public Boolean saveCard;
}
