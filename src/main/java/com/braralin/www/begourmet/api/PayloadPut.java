/*
 * Request body for one article line of an order request: the article with its price and currency,
 * the quantity and a bonus.
 */
package com.braralin.www.begourmet.api;

public class PayloadPut {
    public int articleID;
    public String currencyCode;
    public String title;
    public String image;
    public Float price;
    public String detail;
    public int articleOrderRequestDetailID;
    public int articleOrderRequestID;
    public int quantity;
    public Bonus bonus;
}
