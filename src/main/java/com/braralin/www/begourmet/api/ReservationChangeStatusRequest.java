/*
 * Request body naming the reservation whose status should change.
 */
package com.braralin.www.begourmet.api;

public class ReservationChangeStatusRequest
{
    public int reservationID;
}
