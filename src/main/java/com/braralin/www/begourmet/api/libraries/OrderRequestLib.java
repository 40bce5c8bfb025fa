/*
 * Declares instance methods that take an order request and a list of order detail items; neither
 * method body contains any statements.
 */
package com.braralin.www.begourmet.api.libraries;

import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;

import java.util.List;

public class OrderRequestLib {
    public void createOrder(OrderRequest request)
    {

    }

    public void addOrderRequestDetails(List<ArticleOrderRequestDetails> items)
    {

    }
}
