/*
 * One order line in reduced form: the article as a ProductPartial, quantity, price, chosen extra
 * options, discount, campaign and exchange rate, plus a due date read through the UTC
 * deserializer. ArticleOrderRequestPartial and ReservationPartial both list their lines as this
 * type.
 */
package com.braralin.www.begourmet.api.entities.partials;

import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.List;

public class ArticleOrderRequestDetailPartial {

    public Integer articleOrderRequestDetailID;
    public Integer articleOrderRequestID;
    /**
     * userID is a primitive int, so an absent user reads as 0, while the boxed IDs above stay
     * null.
     */
    public int userID;

    public String detail;
    public Float price;
    public Integer quantity;

    public ProductPartial article;
    public List<ExtraOptions> extraOptions;
    public Discount discount;
    public OrganizationCampaign organizationCampaign;

    public Float exchangeRate;
    public String operationMode;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date dueDate;


    public ArticleOrderRequestDetailPartial() {
    }
}
