/*
 * Request body for one order request detail: quantity, detail text, notify flag, Discount and a
 * list of ExtraOptions.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class ManageArticlesRequest {
    public int articleOrderRequestDetailID;
    public int quantity;
    public String detail;
    public boolean notify;
    public Discount discount;
    public List<ExtraOptions> extraOptions;
}
