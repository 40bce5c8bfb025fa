/*
 * Reservation payload: type, contact, organization and department, time span, voucher, amount and
 * currency, guest count, status, payment type, and the reserved order lines as
 * ArticleOrderRequestDetailPartial items. As in ArticleOrderRequestPartial, Supplier fields go
 * through SupplierPartialSerializer and both dates through DateToUTCDeserializer.
 */
package com.braralin.www.begourmet.api.entities.partials;

import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.ReservationType;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.braralin.www.begourmet.utils.jsonSerializer.SupplierPartialSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Date;

public class ReservationPartial {

    public Integer reservationID;
    /**
     * The type is present both as an object and as reservationTypeID; they are independent fields,
     * and nothing here keeps them in step.
     */
    public ReservationType reservationType;
    public Integer reservationTypeID;
    public UserContact contact;
    /**
     * Declared as ArrayList rather than List, so Gson creates exactly that type when reading the
     * lines.
     */
    public ArrayList<ArticleOrderRequestDetailPartial> articleOrderRequestDetails;

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier organization;

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier department;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date startDate;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date endDate;
    public Voucher voucher;
    public Float amount;
    public Currency currency;
    /**
     * count is a primitive int, so a missing count reads as 0, while amount and total stay null.
     */
    public int count;
    public String detail;
    public Integer userID;
    public User user;

    public String reason;
    public Float total;
    public Status status;
    public PaymentType paymentType;

    public ExternalLocationPartial externalLocation;

    public ReservationPartial() {
    }
}
