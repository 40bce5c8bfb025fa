/*
 * Supplier extended with lists of blocked and available scheduler dates. It overrides both copy
 * methods so that copies keep the subclass type and its date lists.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

import java.util.ArrayList;

public class DepartmentScheduler extends Supplier implements Cloneable {
    public ArrayList<DepartmentSchedulerDate> blockedDates;
    public ArrayList<DepartmentSchedulerDate> availableDates;

    /**
     * Swallows any failure and returns null, just like the other cloneObject methods.
     */
    @Override
    public DepartmentScheduler cloneObject() {
        DepartmentScheduler department = null;
        try {
            department = this.clone();
        } catch (Exception ignored) { }

        return department;
    }

    /**
     * Passes DepartmentScheduler.class both ways, so the JSON round trip builds a
     * DepartmentScheduler rather than a plain Supplier.
     */
    @Override
    public DepartmentScheduler clone() throws CloneNotSupportedException {
        String clonnedString = new Convert<DepartmentScheduler>().toJSONElement(this, DepartmentScheduler.class);
        return new Convert<DepartmentScheduler>().fromJSON(clonnedString, DepartmentScheduler.class);
    }
}
