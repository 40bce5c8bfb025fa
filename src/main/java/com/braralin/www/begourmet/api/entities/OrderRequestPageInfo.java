/*
 * Summarizes an order listing: item counts per status, per operation mode, and per mode and status
 * pair, plus an overall total.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class OrderRequestPageInfo {
    public List<StatusPageInfo> statuses;
    public List<OperationModePageInfo> operationModes;
    public List<OperationModeStatusPageInfo> operationModeAndStatus;
    public Integer totalItem;
}
