/*
 * Describes an order to be paid: user, organization, article, order request and reservation IDs,
 * the chosen PaymentType, quantity, delivery and billing addresses, voucher and total. Boxed
 * number types let any of these stay null.
 */
package com.braralin.www.begourmet.api.Payment;

import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;

public class PaymentOrder {
    public Integer userID;
    public Integer organizationID;
    public Integer articleID;
    public Integer articleOrderRequestID;
    public Integer reservationID;
    public PaymentType paymentMethod;
    public Integer quantity;
    public UserAddress deliveryAddress;
    public UserAddress billingInfo;
    public Voucher voucher;
    public Float total;
}
