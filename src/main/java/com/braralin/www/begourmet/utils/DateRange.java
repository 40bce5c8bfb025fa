/*
 * Plain holder for a start and end date. count is left unset by both constructors.
 */
package com.braralin.www.begourmet.utils;

import java.util.Date;

public class DateRange {
    public Date startDate;
    public Date endDate;
    public Integer count;

    DateRange(){}
    DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
