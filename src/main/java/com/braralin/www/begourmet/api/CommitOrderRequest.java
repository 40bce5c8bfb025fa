/*
 * Request committing an order request, giving the payment type both as a numeric ID and as an
 * object.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.Payment.PaymentType;

public class CommitOrderRequest {
    public int articleOrderRequestID;
    public int paymentTypeID;
    public PaymentType paymentType;
}
