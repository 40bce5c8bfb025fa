/*
 * Order line for one article that holds the pricing inputs from the API and derives amount,
 * discount and total on the client. compute() runs computeAmount, computeDiscount and computeTotal
 * in that order, because the discount works on the fresh amount and the total subtracts that
 * discount and adds every extra charge. Several getters recompute state as a side effect (charge
 * sums, options text), so reading them changes fields. The class also checks the article's
 * availability ranges against a date and copies itself through a JSON round trip.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Bonus;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.Util;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ArticleOrderRequestDetails implements Cloneable {
    public Product article;
    public String description;
    public String detail;
    public Integer articleOrderRequestDetailID;
    public Integer articleOrderRequestID;
    public Integer organizationID;
    public Float referencePrice;
    public Float price;
    public Float exchangeRate;
    /**
     * Quantity times unit price rounded to 2 decimals, written by computeAmount.
     */
    public Float amount;
    /**
     * This field and the next two hold the sums of extraCharges amounts (all of them, split only,
     * non-split only). Every computeExtraCharges call overwrites them.
     */
    public Float computedExtraCharges;
    public Float computedExtraChargesSplitted;
    public Float computedExtraChargesCumulative;
    public Float total;
    public Boolean notify;
    public Integer quantity;
    public boolean isPaid;
    public Status status;
    public String appType = "android";
    public List<ExtraOptions> extraOptions;
    public String extraOptionsText;
    public Discount discount;
    public Bonus bonus;
    public List<OrderExtraCharge> extraCharges;
    public List<OrderExtraCharge> includedTaxes;
    public int userID;
    public List<OperationMode> operationModes;
    public String operationMode;
    public Currency currency;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date dueDate;
    public OrganizationCampaign organizationCampaign;
    public Rating rating;
    public Integer executionTime;

    /**
     * Requires status to be non-null.
     */
    public String getStatus() {
        return status.code;
    }

    public List<ExtraOptions> getExtraOptions() {
        return extraOptions;
    }

    public void setExtraOptions(List<ExtraOptions> extraOptions) {
        this.extraOptions = extraOptions;
    }

    /**
     * Rebuilds extraOptionsText on every call, so the stored field is only current right after
     * this getter or executeExtraOptions.
     */
    public String getExtraOptionsText() {
        executeExtraOptions();
        return extraOptionsText;
    }

    /**
     * Adds only non-split charges, and the discount is not capped. Example: amount 10, discount 2,
     * non-split charges 1.5 and split charges 3 give 9.5.
     */
    public Float getTotalWithCumulativeTaxes() {
        float totalWithTaxes = (this.amount != null ? this.amount : 0) - (this.discount != null && this.discount.amount != null ? this.discount.amount : 0);
        totalWithTaxes += getComputedExtraChargesCumulative();

        return Util.round(totalWithTaxes, 2);
    }

    public Float getComputedExtraCharges() {
        computeExtraCharges();
        return Util.round(computedExtraCharges, 2);
    }

    /**
     * Calls getComputedExtraCharges only to refresh computedExtraChargesCumulative first.
     */
    public Float getComputedExtraChargesCumulative() {
        getComputedExtraCharges();
        return Util.round(computedExtraChargesCumulative, 2);
    }

    public void executeExtraOptions() {
        // Reset first so repeated calls don't append to an earlier result.
        this.extraOptionsText = "";

        if(this.extraOptions != null && this.extraOptions.size() > 0) {
            executeExtraOptionsRecursive(this.extraOptions);
        }
    }

    /**
     * Depth-first walk that appends the title of every value under an "option" node,
     * comma-separated, and then descends into the node's children. Example: values A and B
     * followed by a child option with C give "A, B, C".
     */
    public void executeExtraOptionsRecursive(List<ExtraOptions> extraOptions) {
        if(extraOptions == null || extraOptions.size() <= 0) {
            return;
        }

        for(ExtraOptions item: extraOptions) {
            if(item.type != null && item.type.equals("option")) {
                // Assumes value is non-null on option nodes.
                for(ExtraOptions subItem: item.value) {
                    this.extraOptionsText = String.format("%s%s%s", this.extraOptionsText, this.extraOptionsText.equals("") ? "" : ", ", subItem.title);
                }
            }

            if(item.children != null && item.children.size() > 0) {
                executeExtraOptionsRecursive(item.children);
            }
        }
    }

    /**
     * Null amounts count as 0. Each charge adds to the total and to exactly one of the split or
     * cumulative sums, chosen by isSplit. Example: 1.5 split and 2 not split give 3.5, 1.5 and 2.
     */
    public void computeExtraCharges() {
        computedExtraCharges = 0f;
        computedExtraChargesSplitted = 0f;
        computedExtraChargesCumulative = 0f;

        if(this.extraCharges != null && this.extraCharges.size() > 0) {
            for(OrderExtraCharge item: this.extraCharges) {
                computedExtraCharges += item.amount != null ? item.amount : 0;
                if(item.isSplit) {
                    computedExtraChargesSplitted += item.amount != null ? item.amount : 0;
                } else {
                    computedExtraChargesCumulative += item.amount != null ? item.amount : 0;
                }
            }
        }

        // Rounding happens once, after summing, rather than per charge.
        computedExtraCharges = Util.round(computedExtraCharges, 2);
        computedExtraChargesSplitted = Util.round(computedExtraChargesSplitted, 2);
        computedExtraChargesCumulative = Util.round(computedExtraChargesCumulative, 2);
    }

    /**
     * Filters by isSplit without touching the computed sums; returns an empty list, never null,
     * when there are no charges.
     */
    public List<OrderExtraCharge> getExtraChargesSplitted() {
        List<OrderExtraCharge> result = new ArrayList<>();
        if(this.extraCharges != null && this.extraCharges.size() > 0) {
            for(OrderExtraCharge item: this.extraCharges) {
                if(item.isSplit) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Refreshes the computed sums as a side effect, then returns the list itself, which may be
     * null.
     */
    public List<OrderExtraCharge> getExtraCharges() {
        getComputedExtraCharges();
        return extraCharges;
    }

    public Float getRating() {
        return this.rating != null ? this.rating.value : 0f;
    }

    /**
     * Copies by serializing to JSON and parsing back through Convert, so only what survives that
     * round trip is copied.
     */
    @Override
    public ArticleOrderRequestDetails clone() throws CloneNotSupportedException {
        String clonnedString = new Convert<ArticleOrderRequestDetails>().toJSONElement(this, ArticleOrderRequestDetails.class);
        return new Convert<ArticleOrderRequestDetails>().fromJSON(clonnedString, ArticleOrderRequestDetails.class);
    }

    /**
     * Returns null instead of throwing when the round trip fails.
     */
    public ArticleOrderRequestDetails cloneObject() {
        ArticleOrderRequestDetails articleOrderRequestDetails = null;
        try {
            articleOrderRequestDetails = this.clone();
        } catch (Exception ignored) { }

        return articleOrderRequestDetails;
    }

    /**
     * This and the following getters dereference article or status, so those must be set.
     */
    public String getTitle() {
        return this.article.title;
    }

    public void setTitle(String title) {
        this.article.title = title;
    }

    /**
     * Unboxes quantity, so a null quantity throws NullPointerException.
     */
    public int getQuantity() {
        return this.quantity;
    }

    public int getArticleID() {
        return this.article.articleID;
    }

    public String getStatusID() {
        return this.status.code;
    }

    public int getUserID() {
        return this.userID;
    }

    /**
     * Ignores this instance's own state and keeps the lines whose status code equals the given
     * code; every line must have a non-null status.
     */
    public List<ArticleOrderRequestDetails> GetElementsByStatus(List<ArticleOrderRequestDetails> list, String status) {
        List<ArticleOrderRequestDetails> result = new ArrayList<>();
        for (ArticleOrderRequestDetails lst : list) {
            if ((lst.status.code != null && lst.status.code.equals(status))) {
                result.add(lst);
            }
        }
        return result;
    }

    /**
     * Working per-unit price shared by computeAmount and computeExtraOptionsRecursive; it only
     * holds a meaningful value after computeAmount.
     */
    private Float unitPrice;

    /**
     * True when the article has no availability entries. Otherwise true only when the date lies
     * strictly inside a generated range that starts or ends on the same weekday.
     */
    public boolean checkProductAvailability(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar counts Sunday as 1, so subtracting 1 gives Sunday = 0, matching Date.getDay
        // used below.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int timeStamp = Integer.valueOf(Util.formatDate(calendar.getTime(), "HH:mm").replace(":", "") != null ? Util.formatDate(calendar.getTime(), "HH:mm").replace(":", "") : "0");

        if(article.availability != null && article.availability.size() > 0) {
            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities(calendar, article.availability);
            for(DateRange item: dateRanges) {
                // before and after are strict, so a date exactly at a range's start or end counts
                // as unavailable.
                if((item.startDate.getDay() == dayOfWeek || item.endDate.getDay() == dayOfWeek) && (item.startDate.before(calendar.getTime()) && item.endDate.after(calendar.getTime()))) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Describes the first range, in the order Util returns them, whose end is still after the
     * date. With no availability entries, or no such range, it returns the unavailable text.
     */
    public String getProductAvailabilityText(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int timeStamp = Integer.valueOf(Util.formatDate(calendar.getTime(), "HH:mm").replace(":", "") != null ? Util.formatDate(calendar.getTime(), "HH:mm").replace(":", "") : "0");

        if(article.availability != null && article.availability.size() > 0) {
            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities(calendar, article.availability);
            for(DateRange item: dateRanges) {
                if(item.endDate.after(calendar.getTime())) {
                    // Says "today" when the range starts on the checked weekday, otherwise the
                    // weekday name. Example: today 09:00–17:00 gives "Available today between
                    // 09:00 - 17:00".
                    return "Available " + (item.startDate.getDay() == dayOfWeek ? "today" : Util.formatDate(item.startDate, "EEEE")) + " between " +
                        Util.formatDate(item.startDate, "HH:mm") + " - " + Util.formatDate(item.endDate, "HH:mm");
                }
            }

            return "The product is no longer available";
        } else {
            return "The product is no longer available";
        }
    }

    /**
     * Order matters: computeDiscount reads the amount set by computeAmount, and computeTotal reads
     * the discount amount that is left after that.
     */
    public void compute() {
        computeAmount();
        computeDiscount();
        computeTotal();
    }

    /**
     * Clears extraOptionsText without rebuilding it. The unit price starts from referencePrice (0
     * if null), is converted by exchangeRate when that is positive, and is then adjusted by the
     * selected options. Example: reference 5, rate 2, one option at 1.5, quantity 3 gives unit 10
     * + 3 = 13 and amount 39.
     */
    public void computeAmount() {
        extraOptionsText = "";

        unitPrice = referencePrice != null ? referencePrice : 0;

        if(exchangeRate != null && exchangeRate > 0) {
            unitPrice = Util.round(unitPrice * exchangeRate, 2);
        }

        if(this.extraOptions != null && this.extraOptions.size() > 0) {
            computeExtraOptionsRecursive(this.extraOptions);
        }

        // Unboxes quantity, so it must be set before computing.
        amount = Util.round(quantity * unitPrice,2);
    }

    /**
     * A "model" value replaces the running unit price with its own converted price, dropping the
     * base and any earlier add-ons, while every other value adds its converted price. So a model
     * met after add-ons discards them.
     */
    public void computeExtraOptionsRecursive(List<ExtraOptions> extraOptions) {
        if(extraOptions == null || extraOptions.size() <= 0) {
            return;
        }

        for(ExtraOptions item: extraOptions) {
            if(item.type != null && item.type.equals("option")) {
                for(ExtraOptions subItem: item.value) {
                    if(subItem.category != null && subItem.category.equals("model")) {
                        unitPrice = Util.round(subItem.referencePrice * (exchangeRate != null && exchangeRate > 0 ? exchangeRate : 1), 2);
                    } else {
                        unitPrice = (unitPrice != null ? unitPrice : 0) + Util.round(subItem.referencePrice * (exchangeRate != null && exchangeRate > 0 ? exchangeRate : 1), 2);
                    }
                }
            }

            if(item.children != null && item.children.size() > 0) {
                computeExtraOptionsRecursive(item.children);
            }
        }
    }

    /**
     * Passes the amount rounded to 2 decimals (0 if not yet computed) to Discount; computeTotal
     * later reads discount.amount.
     */
    public void computeDiscount() {
        if(discount != null) {
            discount.computeAmount(Util.round(amount != null ? amount : 0, 2));
        }
    }

    /**
     * Refreshes charges first, then total = amount − discount + all extra charges, with the
     * discount capped at the amount. Example: amount 8, discount 10, charges 1.5 give 8 − 8 + 1.5
     * = 9.5.
     */
    public void computeTotal() {
        computeExtraCharges();

        total = Util.round(((amount != null ? amount : 0) - (discount != null && discount.amount != null ? (discount.amount > amount ? amount : discount.amount) : 0)) + (computedExtraCharges != null ? computedExtraCharges : 0),2);
    }

    /**
     * Prefers the article's referencePrice and falls back to this line's own; with a discount,
     * Util computes the reduced price.
     */
    public Float getPriceByDiscount() {
        if(this.discount != null) {
            return Util.computePriceByDiscount(this.article == null || this.article.referencePrice == null ? this.referencePrice: this.article.referencePrice, this.discount);
        } else {
            return this.article == null || this.article.referencePrice == null ? referencePrice : this.article.referencePrice;
        }
    }
}
