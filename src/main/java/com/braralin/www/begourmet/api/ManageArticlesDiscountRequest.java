/*
 * Request body pairing one order request detail ID with a Discount and a nullable notify flag.
 */
package com.braralin.www.begourmet.api;

public class ManageArticlesDiscountRequest {
    public int articleOrderRequestDetailID;
    public Discount discount;
    public Boolean notify;
}
