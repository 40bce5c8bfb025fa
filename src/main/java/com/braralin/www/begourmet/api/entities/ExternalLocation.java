/*
 * Names an external organization and department, both typed as Supplier.
 */
package com.braralin.www.begourmet.api.entities;

public class ExternalLocation {
    public Supplier organization;
    public Supplier department;
}
