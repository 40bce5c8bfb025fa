/*
 * Pairs a department schedule and an organization schedule with an optional listener, so that a
 * date change is reported together with both. The two objects are fixed at construction and sent
 * with every onDateChanged call. The listener can be given to the constructor or set later; date
 * changes that arrive before then are dropped.
 */
package com.braralin.www.begourmet.api.listeners;

import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.interfaces.OnDepartmentSchedulerListener;

import java.util.Date;

public class DepartmentSchedulerListener {
    private DepartmentScheduler department;
    private OrganizationScheduler organization;
    private OnDepartmentSchedulerListener reservationDepartmentListener;

    public DepartmentSchedulerListener(DepartmentScheduler department, OrganizationScheduler organization)
    {
        this.department = department;
        this.organization = organization;
    }

    public DepartmentSchedulerListener(DepartmentScheduler department, OrganizationScheduler organization,
                                       OnDepartmentSchedulerListener reservationDepartmentListener)
    {
        this.department = department;
        this.organization = organization;
        this.reservationDepartmentListener = reservationDepartmentListener;
    }

    /**
     * Replaces any listener given to the constructor; null stops date changes from being
     * forwarded.
     */
    public void setOnReservationDepartmentListener(OnDepartmentSchedulerListener reservationDepartmentListener)
    {
        this.reservationDepartmentListener = reservationDepartmentListener;
    }

    public void onDateChanged(Date date)
    {
        if (this.reservationDepartmentListener != null)
        {
            this.reservationDepartmentListener.onDateChanged(department, organization, date);
        }
    }
}
