/*
 * Holds a reservation's amounts, parties, status, type, dates, ordered article details, extra
 * charges, voucher and payment type. Its three dates are read through DateToUTCDeserializer.
 * Copies go through a Convert JSON round-trip, and computedExtraCharges totals the extra charge
 * amounts.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Reservation implements Cloneable {
    public Integer reservationID;
    public Float amount;
    public Float total;
    public String reason;
    public String detail;
    public User user;
    public Supplier department;
    public Supplier organization;
    public Integer userID;
    public Integer reservationTypeID;
    public Currency currency;
    public Status status;
    public UserContact contact;
    public ReservationType reservationType;
    /**
     * Read through DateToUTCDeserializer rather than Gson's default date handling, like the end
     * and last dates.
     */
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date startDate;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date endDate;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date lastDate;
    public Integer executionTime;
    public Integer serviceExecutionTime;
    public ArrayList<ArticleOrderRequestDetails> articleOrderRequestDetails;
    public List<OrderExtraCharge> extraCharges;
    public Voucher voucher;
    public PaymentType paymentType;
    public int count;
    public ExternalLocation externalLocation;

    @Override
    public Reservation clone() throws CloneNotSupportedException {
        Convert convert = new Convert<Reservation>();

        String json = convert.toJSONElement(this, Reservation.class);

        return (Reservation)convert.fromJSON(json, Reservation.class);
    }

    /**
     * Returns null instead of throwing if the copy fails.
     */
    public Reservation cloneObject() {
        try {
            return clone();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Adds up the non-null extra charge amounts and returns 0 for a null or empty list. Example:
     * charges of 1.5, null and 2.0 give 3.5.
     */
    public Float computedExtraCharges() {
        Float amount = 0f;
        if(extraCharges!=null && extraCharges.size()>0) {
            for(OrderExtraCharge oec : extraCharges){
                if(oec.amount!=null)
                    amount += oec.amount;
            }
        }

        return amount;
    }
}
