/*
 * Serializable amount-and-currency pair used as the delivery fee by both DeliveryProcessorCompany
 * and DeliveryProcessorCost; amount is boxed, so it may be null.
 */
package com.braralin.www.begourmet.api.entities.deliveryProcessor;

import com.braralin.www.begourmet.api.entities.Currency;

import java.io.Serializable;

public class DeliveryProcessorFee implements Serializable {

    public Float amount;
    public Currency currency;

    public DeliveryProcessorFee() {
    }
}
