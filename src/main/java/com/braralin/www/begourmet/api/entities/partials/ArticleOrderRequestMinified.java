/*
 * OrderRequest subclass with a recompute flag. Its JSON form is handled by OrderRequestSerializer
 * through the class-level JsonAdapter, instead of by Gson's field reflection.
 */
package com.braralin.www.begourmet.api.entities.partials;

import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.utils.jsonSerializer.OrderRequestSerializer;
import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(OrderRequestSerializer.class)
public class ArticleOrderRequestMinified extends OrderRequest {

    public boolean recompute;

    public ArticleOrderRequestMinified() {
    }
}
