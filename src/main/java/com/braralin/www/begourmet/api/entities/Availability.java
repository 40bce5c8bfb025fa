/*
 * One titled availability window given by a day, a start hour and an end hour.
 */
package com.braralin.www.begourmet.api.entities;

public class Availability {
    public String title;
    public Integer startHour;
    public Integer endHour;
    public Integer day;
}
