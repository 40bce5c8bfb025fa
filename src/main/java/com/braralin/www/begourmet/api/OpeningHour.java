/*
 * One opening entry: an int day, a title, and start and end hours kept as strings.
 */
package com.braralin.www.begourmet.api;

public class OpeningHour {
    public int day;
    public String title;
    public String startHour;
    public String endHour;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
