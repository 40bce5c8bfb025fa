/*
 * Request body for one order line: request and article IDs, quantity, detail text, notify flag,
 * extras and a nullable price.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class OrderRequestDetailObject {
    public int articleOrderRequestID;
    public int articleID;
    public int quantity;
    public String detail;
    public boolean notify;
    public List<ExtraOptions> extraOptions;
    public Float price;
}
