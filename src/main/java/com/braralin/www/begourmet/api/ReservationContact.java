/*
 * Contact name and phone given for a reservation.
 */
package com.braralin.www.begourmet.api;

public class ReservationContact {
    public String name;
    public String phone;
}
