/*
 * A row model for one ordered article, fully built by the constructor. Some fields are public and
 * read directly, while the rest are read through getters.
 */
package com.braralin.www.begourmet.api;

/**
 * One ordered article on the table detail screen. ID is the article order request detail, status
 * the status code ("Pending", "Committed", ...); price, discount and total are display texts.
 */
public class TableDetailItem {
    public Integer ID;
    private Integer count;
    /**
     * articleOrderRequestID and detail have no getters; callers read them as public fields.
     */
    public Integer articleOrderRequestID;
    private String productName;
    public String status;
    private String extraOptions;
    private String price;
    private String discount;
    private String total;
    public String detail;

    public TableDetailItem(Integer ID, Integer count, Integer articleOrderRequestID, String productName, String status, String extraOptions, String price, String discount, String total, String detail) {
        this.ID = ID;
        this.count = count;
        this.articleOrderRequestID = articleOrderRequestID;
        this.productName = productName;
        this.status = status;
        this.extraOptions = extraOptions;
        this.price = price;
        this.discount = discount;
        this.total = total;
        this.detail = detail;
    }

    public Integer getID() {
        return ID;
    }

    public int getCount() {
        return count;
    }

    /**
     * The count is the only value here with a setter; the other fields stay as constructed unless
     * the public ones are assigned directly.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getProductName() {
        return productName;
    }

    public String getStatus() {
        return status;
    }

    public String getExtraOptions() {
        return extraOptions;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getTotal() {
        return total;
    }
}
