package com.braralin.www.begourmet.api;

/**
 * Carries the supplier properties returned by a table check.
 */
public class TableCheckResponse {

    public SupplierProperties properties;

}
