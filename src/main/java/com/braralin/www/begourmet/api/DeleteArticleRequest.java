/*
 * Request naming one order-detail line to delete and whether to notify.
 */
package com.braralin.www.begourmet.api;

public class DeleteArticleRequest {
    public int articleOrderRequestDetailID;
    public boolean notify;
}
