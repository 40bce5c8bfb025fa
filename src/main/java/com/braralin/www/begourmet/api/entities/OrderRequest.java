/*
 * Models one article order request: its user, places, status, money fields, participants and
 * charge lines, plus helpers that sum the lines and filter order lists. computedExtraCharges and
 * computedIncludedTaxes add up the amounts in extraCharges and includedTaxes.
 * getParticipantsSummary and getOrderSummary put those sums into a new Participant, while
 * getParticipantSummary returns the stored Participant for one user. The two search methods read
 * only their list argument, never this order's state, and clone copies the order through Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.Participant;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderRequest implements Cloneable {
    public Integer articleOrderRequestID;
    public Integer ticketID;
    public Integer userID;
    /**
     * timeStamp and dueDate are read through DateToUTCDeserializer; dueTimeStamp below has no such
     * adapter.
     */
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date timeStamp;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date dueDate;
    public Boolean visible = true;
    public Integer reservationID;
    public Date dueTimeStamp;
    public User user;
    public Integer departmentID;
    public Supplier department;
    public Supplier organization;
    public ExternalLocation externalLocation;
    public Status status;
    public Status orderStatus;
    public User responsibleUser;
    public List<ArticleOrderRequestDetails> articleOrderRequestDetails;
    public List<Benefit> benefits;

    /** Discount for this article order request */
    public Discount discount;
    public String detail;

    public String extraInfo;
    /**
     * These order-level totals are copied as they are into getOrderSummary and are not recomputed
     * from the charge lists.
     */
    public Float amount;
    public Float paid;
    public Float dueAmount;
    public Float total;
    public Currency currency;
    public Integer executionTime;
    public UserAddress pickupAddress;
    public UserAddress billingInfo;
    public UserContact contactInfo;

    //participants order details
    public ArrayList<Participant> participants;

    /** Extra Charge */
    public List<OrderExtraCharge> extraCharges;
    public Voucher voucher;

    public List<Status> statusHistory;
    public UserAddress deliveryAddress;
    public DeliveryInfo deliveryInfo;
    public Discount tip;

    public OfficeInfo officeInfo;
    public Boolean notify;
    public List<OrderRequestPayment> payments;
    public PaymentType paymentType;
    /**
     * Every new instance starts with "android".
     */
    public String appType = "android";
    public Supplier salesPartner;
    public Integer serviceExecutionTime;

    /**
     * Tax lines in the same OrderExtraCharge shape as extraCharges, summed by
     * computedIncludedTaxes; getOrderSummary does not read them.
     */
    public List<OrderExtraCharge> includedTaxes;
    public String operationMode;
    public List<ExternalSystem> externalSystems;

    public boolean isFinalStatus;

    /**
     * Adds up the extraCharges amounts and skips null ones; a null or empty list gives 0. Charges
     * of 1.5, null and 2.0 give 3.5. The sum uses float arithmetic, so decimal rounding can show.
     */
    public Float computedExtraCharges() {
        Float extraCharge = Float.valueOf(0);
        if (extraCharges != null && extraCharges.size() > 0) {
            for (OrderExtraCharge item : extraCharges) {
                if (item.amount != null) {
                    extraCharge = extraCharge + item.amount;
                }
            }
        }
        return extraCharge;
    }

    /**
     * Same summing rule as computedExtraCharges, applied to includedTaxes.
     */
    public Float computedIncludedTaxes() {
        Float taxes = Float.valueOf(0);
        if (includedTaxes != null && includedTaxes.size() > 0) {
            for (OrderExtraCharge item : includedTaxes) {
                if (item.amount != null) {
                    taxes = taxes + item.amount;
                }
            }
        }
        return taxes;
    }

    /**
     * Builds a new Participant that totals amount, discount, total, paid and dueAmount over all
     * participants, counting each null as 0. With no participants, the new Participant is returned
     * as its constructor leaves it.
     */
    public Participant getParticipantsSummary() {
        Participant participant = new Participant();

        if (participants != null && participants.size() > 0) {

            for (Participant item: participants) {
                // Amounts 10, null and 5 give 0+10, then 10+0, then 10+5 = 15.
                participant.amount = (participant.amount == null ? 0 :  participant.amount) + (item.amount == null ? 0 : item.amount);

                // Assigned on each pass rather than added, so three participants still yield one
                // copy of the order-wide extra charges and taxes.
                participant.extraCharge = extraCharges != null && extraCharges.size() > 0 ?
                        computedExtraCharges() : 0;

                participant.includedTaxes = includedTaxes != null && includedTaxes.size() > 0 ?
                        computedIncludedTaxes() : 0;

                participant.discount = (participant.discount == null ? 0 :  participant.discount) + (item.discount == null ? 0 : item.discount);
                participant.total = (participant.total == null ? 0 : participant.total) + (item.total == null ? 0 : item.total);
                participant.paid = (participant.paid == null ? 0 : participant.paid) + (item.paid == null ? 0 : item.paid);
                participant.dueAmount = (participant.dueAmount == null ? 0 : participant.dueAmount) + (item.dueAmount == null ? 0 : item.dueAmount);
            }
        }
        return participant;
    }

    /**
     * Copies the order-level fields into a new Participant. extraCharge is recomputed from the
     * lines, and discount falls back to 0 when the discount or its amount is missing. amount,
     * total, paid and dueAmount are copied even when null, and includedTaxes is left unset.
     */
    public Participant getOrderSummary() {
        Participant participant = new Participant();
        participant.amount = this.amount;
        participant.extraCharge = computedExtraCharges();
        participant.discount  = this.discount != null && this.discount.amount != null ? this.discount.amount : 0;
        participant.total = this.total;
        participant.paid = this.paid;
        participant.dueAmount = this.dueAmount;
        return participant;
    }

    /**
     * Returns the stored Participant itself, so edits to it change this order. With no match or no
     * participants it returns a new Participant, never null. A participant whose userID is null
     * throws NullPointerException here.
     */
    public Participant getParticipantSummary(Integer userID) {
        if (participants != null && participants.size() > 0) {
            for (Participant item : participants) {
                if (item.userID.equals(userID)) {
                    return item;
                }
            }
        }
        return new Participant();
    }

    /**
     * Keeps the items whose user first name or department title contains searchText, ignoring
     * case; "ann" matches first name "Joanne" or title "Annex". Each item needs a non-null user
     * and firstName, and a null searchText throws.
     */
    public List<com.braralin.www.begourmet.api.entities.OrderRequest>
    SearchByFirstNameAndTable(List<com.braralin.www.begourmet.api.entities.OrderRequest> items,
                              String searchText) {
        // The result is a new list in input order; items itself is not changed.
        List<com.braralin.www.begourmet.api.entities.OrderRequest> temp = new ArrayList<>();

        for (com.braralin.www.begourmet.api.entities.OrderRequest item : items) {
            if (item.user.firstName.toLowerCase().contains(searchText.toLowerCase()) ||
            (item.department != null && item.department.title != null && item.department.title.toLowerCase().contains(
                    searchText.toLowerCase()))) {

                temp.add(item);
            }
        }
        return temp;
    }

    /**
     * Keeps orders whose ID equals searchNumber, whose total equals it as a float, or whose
     * department title contains its digits. For 12, ID 12, total 12.0 or title "Table 12" match,
     * but a total of 12.5 alone does not. Thanks to short-circuiting, total is read only when the
     * ID differs, and both must be non-null where they are read.
     */
    public List<com.braralin.www.begourmet.api.entities.OrderRequest>
    SearchByArticleOrderRequestIDTotalAndTable(List<com.braralin.www.begourmet.api.entities.OrderRequest> items,
                              Integer searchNumber) {
        List<com.braralin.www.begourmet.api.entities.OrderRequest> temp = new ArrayList<>();

        for (com.braralin.www.begourmet.api.entities.OrderRequest item : items) {
            if (item.articleOrderRequestID.equals(searchNumber) ||
                    item.total.equals(searchNumber.floatValue()) ||
                    (item.department != null && item.department.title != null &&
                            item.department.title.toLowerCase().contains(
                            searchNumber.toString()))) {

                temp.add(item);
            }
        }
        return temp;
    }

    /**
     * Builds the copy by passing this order through Convert's toJSONElement and then fromJSON
     * rather than Object.clone, so the copy holds only what that round trip carries.
     */
    @Override
    public OrderRequest clone() throws CloneNotSupportedException {
        String temp = new Convert<com.braralin.www.begourmet.api.entities.OrderRequest>().toJSONElement(this, com.braralin.www.begourmet.api.entities.OrderRequest.class);
        return new Convert<com.braralin.www.begourmet.api.entities.OrderRequest>().fromJSON(temp, com.braralin.www.begourmet.api.entities.OrderRequest.class);
    }

    /**
     * Swallows any exception from clone and returns null instead.
     */
    public OrderRequest cloneObject() {
        try {
            return this.clone();
        } catch (Exception ee) {
            return null;
        }
    }

    public RoomInfo roomInfo;
    public String _id;
}
