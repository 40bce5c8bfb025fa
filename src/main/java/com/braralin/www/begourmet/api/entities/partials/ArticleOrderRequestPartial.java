/*
 * Reduced order request used as a JSON payload: organization and department, addresses, operation
 * mode, discount, voucher, user, and its order lines as ArticleOrderRequestDetailPartial items.
 * Supplier fields are handled by SupplierPartialSerializer, and timeStamp and dueDate by
 * DateToUTCDeserializer.
 */
package com.braralin.www.begourmet.api.entities.partials;

import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.braralin.www.begourmet.utils.jsonSerializer.SupplierPartialSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.List;

public class ArticleOrderRequestPartial {
    public Integer articleOrderRequestID;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date timeStamp;

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier organization;

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier department;

    public UserAddress deliveryAddress;
    public UserAddress pickupAddress;
    public String operationMode;
    public Discount discount;
    public Voucher voucher;
    public List<ArticleOrderRequestDetailPartial> articleOrderRequestDetails;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date dueDate;
    /**
     * dueTimeStamp has no adapter, so Gson reads and writes it with its default Date handling,
     * unlike dueDate just above.
     */
    public Date dueTimeStamp;

    /**
     * recompute is primitive, so Gson always writes it as true or false and never drops it as
     * null.
     */
    public boolean recompute;
    public Integer ticketID;
    public ExternalLocationPartial externalLocation;

    /**
     * Both a full User and a bare userID are carried; nothing here keeps the two consistent.
     */
    public User user;
    public Integer userID;

    public ArticleOrderRequestPartial() {
    }
}
