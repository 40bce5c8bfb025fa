/*
 * Describes an organization campaign with its discount, price, media, date span and weekly
 * availability, and decides whether the campaign is available at a given moment.
 * checkAvailabilities passes the date and the availability list to
 * Util.generateDateRangeByAvailabilities, then looks for a generated range that covers that
 * moment.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.Util;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrganizationCampaign {
    public Integer organizationCampaignID;
    public String title;
    public User user;
    public String code;
    public Supplier organization;
    public Discount discount;
    public boolean hasBonus;
    public boolean isBonus;
    public OrganizationCampaignType organizationCampaignType;
    public Float price;
    public boolean isActive;
    public String description;
    public String logo;
    public List<String> gallery;
    public Badge badge;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date startDate;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date endDate;

    public List<Availability> availability;
    public Status status;
    public List<Status> statusHistory;
    public OrganizationCampaignTemplate organizationCampaignTemplate;

    /**
     * A null or empty availability list gives true. Otherwise the result is true only if some
     * generated range starts or ends on the same weekday as date and strictly contains it.
     */
    public boolean checkAvailabilities(Date date) {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(date);
        // Calendar weekdays run from 1 (Sunday) to 7, and Date.getDay runs from 0 to 6.
        // Subtracting 1 makes them comparable: Wednesday gives 4 - 1 = 3, the getDay value.
        int day = currentCal.get(Calendar.DAY_OF_WEEK) - 1;
        if (availability != null && availability.size() > 0) {
            // Ranges are built around date.
            List<DateRange> dateRangeVector = Util.generateDateRangeByAvailabilities((Calendar) currentCal.clone(), availability);
            // The clone passed above keeps currentCal at date for the comparisons below, even if
            // the utility moves its copy.
            for (DateRange dateRange : dateRangeVector) {
                if (dateRange.startDate.getDay() == day || dateRange.endDate.getDay() == day) {
                    // Both bounds are strict, so a range that starts exactly at date does not
                    // match.
                    if (dateRange.startDate.before(currentCal.getTime()) && dateRange.endDate.after(currentCal.getTime())) {
                        return true;
                    }
                }
            }
            // A non-empty list with no covering range means the campaign is not available.
            return false;
        }
        return true;
    }
}
