/*
 * Product list callbacks: a quantity update by index with a Float amount, a replacement list of
 * order details, and a change notice with no arguments.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;

import java.util.List;

public interface OnProductListChangedListener<T> {
    public void onUpdateQuantity(int index, Float quantity);

    public void onChangeProductList(List<ArticleOrderRequestDetails> orderRequestDetails);

    public void onChanged();
}
