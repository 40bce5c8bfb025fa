/*
 * Pairs a page of order requests with its count summary.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class OrderRequestGrouped {
    public List<OrderRequest> data;
    public OrderRequestPageInfo pageInfo;
}
