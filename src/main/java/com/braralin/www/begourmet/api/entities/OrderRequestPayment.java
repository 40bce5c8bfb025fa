/*
 * Records one payment toward an order request (amount, paying user and payment type) and copies
 * itself through Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.utils.Convert;

public class OrderRequestPayment implements Cloneable {
    public Integer articleOrderRequestID;
    public Float amount;
    public User user;
    public PaymentType paymentType;
    public String _id;

    /**
     * The copy comes from Convert's toJSONElement followed by fromJSON, not from Object.clone.
     */
    @Override
    public OrderRequestPayment clone() throws CloneNotSupportedException {
        String temp = new Convert<OrderRequestPayment>().toJSONElement(this, OrderRequestPayment.class);
        return new Convert<OrderRequestPayment>().fromJSON(temp, OrderRequestPayment.class);
    }

    /**
     * Returns null when clone throws, so callers must check for null before using the copy.
     */
    public OrderRequestPayment cloneObject() {
        try {
            return this.clone();
        } catch (Exception ee) {
            return null;
        }
    }
}
