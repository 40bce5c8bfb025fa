/*
 * Display model for a product. It keeps raw values from the caller and builds text from them: a
 * bonus label, prices with a currency code, and availability checked against the current time.
 * Availability windows come from Util.generateDateRangeByAvailabilities, built from the
 * availability list.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.ArticleType;
import com.braralin.www.begourmet.api.entities.Availability;
import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.Util;

import java.util.Calendar;
import java.util.List;

public class ListItem {
    public ArticleType articleType;
    public List<Availability> availability;
    public Bonus bonus;
    public Discount discount;
    public Boolean displayLogo;
    public Currency currency;
    /**
     * Numeric price used by getPriceValue, separate from the price string supplied by the caller.
     */
    public Float priceValue;
    /**
     * Filled from the constructor argument referencePriceValue, and there is no setter.
     */
    public Float referencePrice;
    public int productID;
    public Supplier organization;
    private boolean soldOut;
    private Float rating;
    private String productImage, title, description, supplierLogo, price;

    public ListItem(String productImage, String title, ArticleType articleType, String description, String price, Bonus bonus, String supplierLogo, Supplier organization, int productID, boolean soldOut, Float rating, Float priceValue, Float referencePriceValue, Currency currency, List<Availability> availability, Boolean displayLogo, Discount discount) {
        this.productImage = productImage;
        this.title = title;
        this.articleType = articleType;
        this.description = description;
        this.price = price;
        this.bonus = bonus;
        this.supplierLogo = supplierLogo;
        this.organization = organization;
        this.productID = productID;
        this.soldOut = soldOut;
        this.rating = rating;
        this.priceValue = priceValue;
        this.referencePrice = referencePriceValue;
        this.currency = currency;
        this.availability = availability;
        this.displayLogo = displayLogo;
        this.discount = discount;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Builds a three-line label, or an empty string when the bonus or its value is null. For
     * example, value 10 with the Percent value type code and currency code EUR gives "10%\nEUR\n
     * Bonus". Without a currency, the middle line is empty.
     */
    public String getBonus() {
        String bonusText = "";

        if (this.bonus != null && this.bonus.value != null) {
            bonusText = this.bonus.value + ((this.bonus.valueType != null && this.bonus.valueType.code != null && this.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) ? "%" : "") + "\n" + ((this.bonus.currency != null) ? this.bonus.currency.code : "") + "\n Bonus";

        }
        return bonusText;
    }

    public String getSupplierLogo() {
        return supplierLogo;
    }

    public void setSupplierLogo(String supplierLogo) {
        this.supplierLogo = supplierLogo;
    }

    public Supplier getOrganization() {
        return organization;
    }

    public void setOrganization(Supplier organization) {
        this.organization = organization;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    /**
     * Appends a space and the currency code only when both exist, so an amount with no currency
     * shows the formatted number alone. A null price gives "".
     */
    public String getPriceValue() {
        if (this.priceValue != null)
            return Util.formatValue(this.priceValue) + ((this.currency != null && this.currency.code != null) ? " " + this.currency.code : "");
        else return "";
    }

    public void setPriceValue(Float priceValue) {
        this.priceValue = priceValue;
    }

    public String getReferencePrice() {
        if (this.referencePrice != null)
            return Util.formatValue(this.referencePrice) + ((this.currency != null && this.currency.code != null) ? " " + this.currency.code : "");
        else return "";
    }

    /**
     * A null or empty availability list means always available. Otherwise, now must fall strictly
     * between a range's start and end, and that range must start or end on today's weekday.
     */
    public boolean checkProductAvailability() {

        Calendar cal = Calendar.getInstance();

        // Shifts Calendar's 1-based Sunday-first weekday to 0..6, matching Date.getDay(): a Monday
        // gives 2 - 1 = 1.
        int currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

        String currentTime = Util.formatDate(cal.getTime(), "HH:mm").replace(":", "");

        Integer.valueOf(currentTime == null ? "0" : currentTime);

        boolean available = false;

        if (this.availability != null && this.availability.size() > 0) {

            Calendar calendar = Calendar.getInstance();

            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities(calendar, this.availability);

            for (DateRange dateRange : dateRanges) {
                // The strict before and after mean that the exact start or end instant does not
                // count as available.
                if ((dateRange.startDate.getDay() == currentDay || dateRange.endDate.getDay() == currentDay) && dateRange.startDate.before(cal.getTime()) && dateRange.endDate.after(cal.getTime())) {
                    available = true;
                    break;
                }
            }
        } else
            available = true;

        return available;
    }

    /**
     * Returns text for the first range, in list order, that ends after now. "today" is used when
     * that range starts on the current weekday, for example "Available today between 09:00 -
     * 17:00"; otherwise the full weekday name is used. Unlike checkProductAvailability, a null or
     * empty list gives the no-longer-available text.
     */
    public String getProductAvailabilityText() {
        Calendar cal = Calendar.getInstance();

        int currentDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

        String currentTime = Util.formatDate(cal.getTime(), "HH:mm").replace(":", "");

        Integer.valueOf(currentTime == null ? "0" : currentTime);

        if (this.availability != null && this.availability.size() > 0) {

            Calendar calendar = Calendar.getInstance();

            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities(calendar, this.availability);

            for (DateRange dateRange : dateRanges) {
                if (dateRange.endDate.after(cal.getTime())) {
                    String text = "";
                    text = "Available ";
                    if (dateRange.startDate.getDay() == currentDay)
                        text += "today";
                    else {
                        text += Util.formatDate(dateRange.startDate, "EEEE");
                    }
                    text += " between " + Util.formatDate(dateRange.startDate, "HH:mm") + " - " + Util.formatDate(dateRange.endDate, "HH:mm");

                    return text;

                }
            }
        }
        return "The product is no longer available";
    }
}
