/*
 * Serializable wrapper that carries only a delivery fee, with the amount and currency held in one
 * nested object.
 */
package com.braralin.www.begourmet.api.entities.deliveryProcessor;

import java.io.Serializable;

public class DeliveryProcessorCost implements Serializable {

    public DeliveryProcessorFee deliveryCost;

    public DeliveryProcessorCost() {
    }
}
