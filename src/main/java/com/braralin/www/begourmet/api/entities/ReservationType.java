/*
 * Plain data holder for a reservation type's id and title.
 */
package com.braralin.www.begourmet.api.entities;

public class ReservationType {
    public Integer reservationTypeID;
    public String title;
}
