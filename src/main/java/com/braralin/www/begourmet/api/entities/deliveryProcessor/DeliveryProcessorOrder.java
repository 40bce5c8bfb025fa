/*
 * Serializable record linking an article order request and an organization by ID, with pickup and
 * delivery times. Unlike the dates in other entities here, these dates carry no UTC deserializer
 * adapter.
 */
package com.braralin.www.begourmet.api.entities.deliveryProcessor;

import java.io.Serializable;
import java.util.Date;

public class DeliveryProcessorOrder implements Serializable {

    public Integer articleOrderRequestID;
    public Date pickupTime;
    public Date deliveryTime;
    public Integer organizationID;

    public DeliveryProcessorOrder() {
    }
}
