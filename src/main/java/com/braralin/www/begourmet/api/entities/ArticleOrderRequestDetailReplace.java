/*
 * Describes one order line being replaced by a list of new lines in an order request. dueDate is
 * read through its own JSON adapter instead of Gson's default date handling.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.jsonSerializer.DateToMillisecondDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.List;

public class ArticleOrderRequestDetailReplace {
    public Integer articleOrderRequestID;
    @JsonAdapter(DateToMillisecondDeserializer.class)
    public Date dueDate;
    public ArticleOrderRequestDetails fromArticleOrderRequestDetail;
    public List<ArticleOrderRequestDetails> toArticleOrderRequestDetails;
}
