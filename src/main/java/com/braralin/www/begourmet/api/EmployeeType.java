/*
 * Employee kinds, each bound to a fixed Integer code that getEmployeeType returns; the codes run
 * consecutively from 3 to 10.
 */
package com.braralin.www.begourmet.api;

public enum EmployeeType {
    Subsidiary(3),
    Cashdesk(4),
    Cashier(5),
    Department(6),
    Table(7),
    Kitchen(8),
    Bar(9),
    Reception(10);

    private Integer employeeType;

    EmployeeType(Integer employeeType) {
        this.employeeType = employeeType;
    }

    public Integer getEmployeeType() {
        return employeeType;
    }
}
