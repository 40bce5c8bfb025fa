/*
 * Describes one operation setting: a title, chosen values with a default, extra charges, status
 * dependencies and per-mode properties.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class SupplierPropertiesOperationItem {
    public String title, defaultValue;
    public List<String> value;
    public List<ExtraCharge> extraCharges;
    public List<StatusDependency>  statusDependencies;
    public List<OperationModeProperties>  properties;
}
