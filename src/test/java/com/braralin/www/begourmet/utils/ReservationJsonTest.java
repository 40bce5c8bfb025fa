/*
 * Checks the JSON a reservation takes both ways with a plain Gson. On the way out, the venue is
 * cut down to its organizationID and the start date is written as wall-clock time with
 * milliseconds and no offset. On the way in, a date string ending in Z compares equal to the date
 * built here, and an empty string gives a null date instead of an error.
 */
package com.braralin.www.begourmet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.partials.ReservationPartial;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A reservation as the server gets it (ReservationUpsert sends a ReservationPartial) and as it comes back. */
public class ReservationJsonTest {

    @Test
    public void theVenueTravelsAsItsIdAndDatesKeepTheirTime() {
        Supplier venue = new Supplier();
        venue.organizationID = 1;
        venue.title = "Casa Verde";
        venue.phone = "+40211000001";
        ReservationPartial reservation = new ReservationPartial();
        reservation.organization = venue;
        reservation.startDate = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 19, 30).getTime();
        reservation.count = 4;

        JsonObject json = new Gson().toJsonTree(reservation).getAsJsonObject();
        JsonObject organization = json.getAsJsonObject("organization");
        assertEquals(1, organization.get("organizationID").getAsInt());
        // Title and phone were set above so that their absence proves the nested organization is
        // trimmed to its id, not just sent whole.
        assertFalse(organization.has("title"));
        assertFalse(organization.has("phone"));
        // The GregorianCalendar is built in the default time zone, so this string holds its local
        // fields 19:30:00.000 with no zone suffix.
        assertEquals("2026-12-14T19:30:00.000", json.get("startDate").getAsString());

        Reservation back = new Gson().fromJson("{\"startDate\":\"2026-12-14T19:30:00.000Z\",\"endDate\":\"\"}", Reservation.class);
        assertEquals(reservation.startDate, back.startDate);
        assertNull(back.endDate);
    }
}
