/*
 * Holds one supplier organization's data as public fields and derives display values from them:
 * distance and travel times, a one-line address, today's opening status and a delivery-address
 * copy. The distance-based getters read the distance field. That field stays null until
 * computeDistance fills it from a reference point and the stored location, so until then they
 * return 0. The opening-status methods read the current day and time from the device calendar and
 * scan openingHours. The privilege and operation-mode lookups walk nested lists and return null
 * when nothing matches. Copies are made by a JSON round trip through Convert rather than by
 * field-by-field cloning.
 */
package com.braralin.www.begourmet.api.entities;

import android.text.TextUtils;

import com.braralin.www.begourmet.api.Attachment;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.OrganizationCategory;
import com.braralin.www.begourmet.api.OrganizationType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.Privileges;
import com.braralin.www.begourmet.api.SupplierProperties;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.utils.Constant;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements Cloneable, but clone builds its copy through JSON and never calls super.clone().
 */
public class Supplier implements Cloneable{
    public Integer organizationID, mainOrganizationID, articleOrderRequestID, articleCategoryEntryPoint;
    public String smartContractID, title, subtitle, description, about, code, logo, phone, email,
            street, streetNo, city, county, postalCode, countryCode, currencyCode, wallet, mapAddress;
    /**
     * Null until computeDistance runs with a location present; getDistance, getWalkingTime and
     * getDrivingTime all read it.
     */
    public Float distance;
    public int capacity;
    public Rating rating;
    public OrganizationAttribute attributes;
    public Location location;
    public Country country;
    public OrganizationCategory organizationCategory;
    public OrganizationType organizationType;
    public Currency currency;
    public Partnership partnership;
    public List<PaymentTypeElement> paymentTypes;
    public List<TabType> tabTypes;
    public List<RatingType> ratingTypes;
    public List<OpeningHour> openingHours;
    public List<ArticleCategory> articleCategories;
    public List<Privileges> privileges;
    public List<OrganizationCampaign> organizationCampaigns;
    public List<Attachment> attachments;
    public PaymentSetting paymentSettings;
    public OrganizationPromotion promotions;
    public SupplierProperties properties;
    public User defaultUser;
    public String category;

    /**
     * Returns the first privilege whose code equals the argument and which is active, skipping
     * inactive matches. A null or empty list, or no match, gives null.
     */
    public Privileges getPrivilege(String code) {
        Privileges ret;
        if(privileges != null && privileges.size() > 0)
            for(Privileges privilege : privileges) {
                if (privilege.code.equals(code) && privilege.isActive) {
                    ret = privilege;
                    return ret;
                }
            }
        return null;
    }

    /**
     * Walks properties.operationMode.properties and returns the property set of the first entry
     * whose mode equals the argument. Entries with a null mode are skipped, and any null link in
     * the chain, or no match, yields null.
     */
    public OperationModeProperty getOperationModeProperties(String operationMode) {
        if(properties != null && properties.operationMode != null && properties.operationMode.properties != null)
            for(OperationModeProperties operationModeProperties : properties.operationMode.properties)
                if(operationModeProperties.operationMode != null && operationModeProperties.operationMode.equals(operationMode))
                    return operationModeProperties.properties;
        return null;
    }


    /**
     * Delegates only when the stored location has at least two coordinates; otherwise it returns
     * null.
     */
    public android.location.Location getGeographicLocation() {
        if(location != null && location.coordinates != null && location.coordinates.size() > 1)
            return location.getGeographicLocation();

        return null;
    }

    /**
     * The status text comes from Util.getOpeningHourStatus. A null or empty answer from it is
     * reported as closed for the rest of the day, and an empty hours list as unavailable.
     */
    public String getOpeningHourStatus(){
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 to 6, the
        // numbering compared against OpeningHour.day.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        String now = Util.formatDate(cal.getTime(), "HH:mm");
        // Turns the clock into a comparable integer, e.g. 09:05 becomes "0905" and then 905.
        now = now.replace(":","");
        int defaultTime = Integer.valueOf((now == null ? "0" : now));

        String requestStatus;
        if(openingHours != null && openingHours.size()>0)
            requestStatus = Util.getOpeningHourStatus(openingHours, dayOfWeek, defaultTime);
        else
            requestStatus = "Unavailable";

        if(requestStatus==null || requestStatus.equals(""))
            requestStatus = "Closed rest of day";

        return requestStatus;
    }

    /**
     * Rounds distance divided by Constant.FOOT_SPEED to the nearest whole number; 0 when no
     * distance is set.
     */
    public int getWalkingTime() {
        if(distance != null)
            return Math.round(distance / Constant.FOOT_SPEED); //5km/h
        return 0;
    }

    public int getDrivingTime() {
        if(distance != null)
            return Math.round(distance / Constant.CAR_SPEED); //30km/h
        return 0;
    }

    /**
     * Divides by 1000 and rounds up to one decimal, e.g. a distance of 1234 gives 1.234 and then
     * 1.3; 0 when unset.
     */
    public float getDistance() {
        if(distance != null)
            return (new BigDecimal(distance/1000.0f).setScale(1, RoundingMode.UP)).floatValue();
        return 0;
    }

    /**
     * Joins the non-empty street, number, city and country title with commas, leaving out postal
     * code and county. When every part is empty the result is an empty string.
     */
    public String getAddress() {
        List<String> parts = new ArrayList<String>();
        if( street != null && !street.equals(""))
            parts.add(street);

        if( streetNo != null && !streetNo.equals(""))
            parts.add(streetNo);

        if( city != null && !city.equals(""))
            parts.add(city);

        if( country != null && country.title != null && !country.title.equals(""))
            parts.add(country.title);

        return TextUtils.join(", ", parts);
    }

    /**
     * Builds a new address typed as a delivery address; country and location are the same object
     * references as on this supplier, not copies.
     */
    public UserAddress getAddressObject() {
        UserAddress userAddress = new UserAddress();
        userAddress.country = country;
        userAddress.addressTypeID = AddressTypeEnum.DeliveryAddress.getAddressType();
        userAddress.county = county;
        userAddress.city = city;
        userAddress.street = street;
        userAddress.streetNo = streetNo;
        userAddress.postalCode = postalCode;
        userAddress.mapAddress = mapAddress;
        userAddress.location = location;
        return userAddress;
    }

    /**
     * Works like getOpeningHourStatus but computes the text locally, giving "Closing - HH:mm" or
     * "Opens - HH:mm". It can return an empty string when no entry decides.
     */
    public String getOpeningHour(){
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        String now = Util.formatDate(cal.getTime(), "HH:mm");
        now = now.replace(":","");
        int defaultTime = Integer.valueOf((now == null ? "0" : now));

        String requestStatus;
        if(openingHours != null && openingHours.size()>0)
            requestStatus = getOpeningHour(openingHours, dayOfWeek, defaultTime);
        else
            requestStatus = "Unavailable";

        return requestStatus;
    }

    /**
     * Scans entries in list order, and entries for other days set "Closed rest of day" and are
     * skipped. For today's entry, the closing time is returned when the start is at or before now
     * and the end is at or after now, or when the end is earlier than the start. A start after now
     * yields the opening time. An entry that is already over lets the scan continue, keeping the
     * last status. Example: start "900", end "1730", now 1015 gives "Closing - 17:30".
     */
    private String getOpeningHour(List<OpeningHour> openingHours, int dayOfWeek, int defaultTime) {
        String requestStatus = "";
        for(OpeningHour time : openingHours) {
            if(time.day != dayOfWeek) {
                requestStatus = "Closed rest of day";
                continue;
            }
            // missing hours default to the whole day (0000 - 2400)
            Integer startTime = 0;
            Integer endTime = 2400;
            String st = "00:00", en = "24:00";
            if(time.startHour != null) {
                startTime = Integer.valueOf(time.startHour);
                // Left-pads to four digits before splitting, so "900" becomes "0900" and shows as
                // 09:00.
                st = Strings.padStart(time.startHour, 4, '0').substring(0, 2) + ":" +
                        Strings.padStart(time.startHour, 4, '0').substring(2, 4);
            }
            if(time.endHour != null) {
                endTime = Integer.valueOf(time.endHour);
                en = Strings.padStart(time.endHour, 4, '0').substring(0, 2) + ":" +
                        Strings.padStart(time.endHour, 4, '0').substring(2, 4);
            }
            // endTime < startTime treats the span as running past midnight, e.g. a span of 2200 to
            // 0200 counts as open at 2300.
            if(startTime <= defaultTime && (endTime >= defaultTime || endTime < startTime)) {
                requestStatus = "Closing - " + en;
                break;
            }else if(startTime > defaultTime) {
                requestStatus = "Opens - " + st;
                break;
            }
        }
        return requestStatus;
    }

    /**
     * Leaves distance untouched when there is no location, so a value from an earlier call stays.
     */
    public void computeDistance(Double latitude, Double longitude) {
        if(location != null)
            distance = Util.getDistance(latitude, longitude, location.getLatitude(), location.getLongitude());
    }

    /**
     * Serializes this object with Convert and parses it back, producing a fresh object graph that
     * keeps only what that conversion writes.
     */
    @Override
    public Supplier clone() throws CloneNotSupportedException {
        String data = new Convert<Supplier>().toJSONElement(this, Supplier.class);
        return new Convert<Supplier>().fromJSON(data, Supplier.class);
    }

    /**
     * Swallows any failure of clone and returns null, so callers must check for null.
     */
    public Supplier cloneObject() {
        try {
            return clone();
        } catch (Exception e) { }
        return null;
    }

}
