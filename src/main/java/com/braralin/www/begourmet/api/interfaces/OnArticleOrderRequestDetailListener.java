/*
 * Callbacks for editing order line details. Quantity increments and decrements arrive as Integer
 * amounts, onChangeData hands over the full detail list with the current entry and its order, and
 * onTotalChanged carries no values.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;

import java.util.List;

public interface OnArticleOrderRequestDetailListener<T> {

    public void onAddQuantity(Integer quantity);

    public void onSubstractQuantity(Integer quantity);

    public void onChangeData(List<ArticleOrderRequestDetails> data, ArticleOrderRequestDetails current, OrderRequest orderRequest);

    public void onTotalChanged();
}
