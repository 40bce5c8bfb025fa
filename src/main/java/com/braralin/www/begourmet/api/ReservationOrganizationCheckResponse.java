/*
 * Availability data for reserving at an organization, together with the organization's display
 * details: address, location, attachments, logo, distance, rating and currency.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.Rating;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ReservationOrganizationCheckResponse {
    /**
     * reservations and availableDate hold Joda DateTime values, while blockedDates and
     * availableDates hold java.util.Date. The two kinds of list need different handling when
     * compared or formatted.
     */
    public ArrayList<DateTime> reservations;
    public ArrayList<Date> blockedDates;
    public ArrayList<Date> availableDates;
    public List<OpeningHour> openingHours;
    public ArrayList<DateTime> availableDate;
    public int organizationID;
    public String title;
    public String description;
    public String street;
    public String streetNo;
    public String city;
    public Location location;
    public List<Attachment> departmentAttachments;
    public String logo;
    /**
     * distance is a BigDecimal, not a float.
     */
    public BigDecimal distance;
    public Rating rating;
    public Currency currency;
}
