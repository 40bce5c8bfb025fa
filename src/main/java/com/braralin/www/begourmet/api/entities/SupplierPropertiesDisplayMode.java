/*
 * Wraps the organization-level display settings of a supplier.
 */
package com.braralin.www.begourmet.api.entities;

public class SupplierPropertiesDisplayMode {
    public SupplierPropertiesDisplayModeOrganization organization;
}
