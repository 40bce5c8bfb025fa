/*
 * A reservation rank with title, detail and code.
 */
package com.braralin.www.begourmet.api;

public class ReservationRank {

    public String title;
    public String detail;
    public String code;

}
