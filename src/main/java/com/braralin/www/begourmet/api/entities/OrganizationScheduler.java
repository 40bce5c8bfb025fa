/*
 * A Supplier that also lists its department schedulers.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class OrganizationScheduler extends Supplier {
    public List<DepartmentScheduler> departments;
}
