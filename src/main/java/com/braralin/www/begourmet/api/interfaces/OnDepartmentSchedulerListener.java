/*
 * Single callback that delivers the department and organization schedules along with a Date.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;

import java.util.Date;

public interface OnDepartmentSchedulerListener<T> {
    public void onDateChanged(DepartmentScheduler departmentScheduler, OrganizationScheduler organizationScheduler, Date date);
}
