package com.braralin.www.begourmet.api.entities;

/**
 * Item count for one mode and status pair in a page of orders.
 */
public class OperationModeStatusPageInfo {
    public String operationMode;
    public Integer statusID;
    public Integer totalItems;
}
