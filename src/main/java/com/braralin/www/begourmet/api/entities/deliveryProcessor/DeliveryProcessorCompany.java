/*
 * Supplier extended with a recommended flag and the delivery fee it charges, reusing every
 * Supplier field for the company's own data.
 */
package com.braralin.www.begourmet.api.entities.deliveryProcessor;

import com.braralin.www.begourmet.api.entities.Supplier;

public class DeliveryProcessorCompany extends Supplier {

    public boolean recommended;
    public DeliveryProcessorFee deliveryCost;

    public DeliveryProcessorCompany() {
    }
}
