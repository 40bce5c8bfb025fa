/*
 * Lists the statuses that ticket handling depends on.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class SupplierPropertiesTicket {
    public List<Status> statusDependencies;
}
