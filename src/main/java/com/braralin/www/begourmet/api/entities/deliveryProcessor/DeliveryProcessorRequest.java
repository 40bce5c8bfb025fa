/*
 * Serializable request describing the delivery of one article order request: payment type, pickup
 * and delivery addresses, free text, a coordinate pair and two AssignRequest values.
 */
package com.braralin.www.begourmet.api.entities.deliveryProcessor;

import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.UserAddress;

import java.io.Serializable;

public class DeliveryProcessorRequest implements Serializable {

    public Integer articleOrderRequestID;
    public PaymentType paymentType;
    public UserAddress pickupAddress;
    public UserAddress deliveryAddress;
    public String detail;
    /**
     * latitude and longitude are primitives, so an unset position reads as 0.0, 0.0 and cannot be
     * told apart from a real point there.
     */
    public double latitude;
    public double longitude;

    public AssignRequest assignRequest;

    public AssignRequest assignOrder;

    public DeliveryProcessorRequest() {
    }
}
