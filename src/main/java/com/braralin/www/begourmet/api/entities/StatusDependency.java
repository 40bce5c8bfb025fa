/*
 * Lists the status relations that apply to one operation mode.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class StatusDependency {
    public String operationMode;
    public List<StatusRelation> statuses;
}
