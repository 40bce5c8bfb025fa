/*
 * Response to a reservation status change: an error field and a message.
 */
package com.braralin.www.begourmet.api;

public class ReservationChangeStatusResponse
{
    public int error;
    public String message;
}
