/*
 * Holds a user's address with its contact, status, location and a distance, and formats it as
 * text. The address strings join non-empty parts with commas in fixed orders.
 * computeGoogleDistance asks LocationLib asynchronously for the distance to a point, stores the
 * result on success and then passes it to the caller's listener. getDistance and getDrivingTime
 * read that stored value and give 0 before it arrives.
 */
package com.braralin.www.begourmet.api.entities;

import android.content.Context;
import android.text.TextUtils;

import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.libraries.LocationLib;
import com.braralin.www.begourmet.utils.Constant;
import com.braralin.www.begourmet.utils.Convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAddress implements Cloneable {
    public String street, streetNo, postalCode, city, county, mapAddress, tag, title, detail;
    public Integer userID, addressTypeID, countryID, userAddressID;
    public Country country;
    public UserContact contactInfo;
    public Status status;
    public Location location;
    public Date timeStamp;
    public boolean isCanceled;
    public Float distance;

    /**
     * Filters the given list, not this address, keeping entries whose addressTypeID equals the
     * argument; an empty input gives an empty list.
     */
    public List<UserAddress> GetByTypeID(List<UserAddress> allAddresses, Integer addressType) {
        List<UserAddress> addresses = new ArrayList<UserAddress>();
        for(UserAddress item : allAddresses){
            if(item.addressTypeID.equals(addressType)) {
                addresses.add(item);
            }
        }
        return addresses;
    }

    /**
     * Joins the non-empty street, number, city, postal code and country title, in that order, with
     * commas into one full-address string.
     */
    public String getAddress() {
        List<String> parts = new ArrayList<String>();
        if( street != null && !street.equals(""))
            parts.add(street);

        if( streetNo != null && !streetNo.equals(""))
            parts.add(streetNo);

        if( city != null && !city.equals(""))
            parts.add(city);

        if( postalCode != null && !postalCode.equals(""))
            parts.add(postalCode);

        if( country != null && country.title != null && !country.title.equals(""))
            parts.add(country.title);

        return TextUtils.join(", ", parts);
    }

    /**
     * The first line holds street, number and postal code, while city and country go to
     * getAddressLine2.
     */
    public String getAddressLine1() {
        List<String> parts = new ArrayList<String>();
        if( street != null && !street.equals(""))
            parts.add(street);

        if( streetNo != null && !streetNo.equals(""))
            parts.add(streetNo);

        if( postalCode != null && !postalCode.equals(""))
            parts.add(postalCode);

        return TextUtils.join(", ", parts);
    }

    public String getAddressLine2() {
        List<String> parts = new ArrayList<String>();
        if( city != null && !city.equals(""))
            parts.add(city);

        if( country != null && country.title != null && !country.title.equals(""))
            parts.add(country.title);

        return TextUtils.join(", ", parts);
    }

    /**
     * Copies through a Convert JSON round trip rather than super.clone().
     */
    @Override
    public UserAddress clone() throws CloneNotSupportedException {
        String data = new Convert<UserAddress>().toJSONElement(this, UserAddress.class);
        return new Convert<UserAddress>().fromJSON(data, UserAddress.class);
    }

    /**
     * Any failure during cloning is swallowed and null is returned.
     */
    public UserAddress cloneObject() {
        try {
            return clone();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Does nothing, and never calls the callback, when location is null.
     */
    public void computeGoogleDistance(Context context, Double latitude, Double longitude, BaseListener callback) {
        if(location != null) {
            BaseListener listener = new BaseListener() {
                @Override
                public void onSuccess(Object o) {
                    // The success value is cast to Float, so the listener must receive a Float.
                    // The field is set before the caller's callback runs, so the callback can
                    // already read getDistance.
                    distance = (Float) o;
                    if (callback != null)
                        callback.onSuccess(o);
                }

                @Override
                public void onFailed(Object o) {
                    if (callback != null)
                        callback.onFailed(o);
                }
            };
            LocationLib.getDistanceInfo(context, latitude,
                    longitude, location.getLatitude(), location.getLongitude(), listener);
        }
    }

    public int getDrivingTime() {
        // Multiplies distance by 1000 before dividing by Constant.CAR_SPEED, whereas
        // Supplier.getDrivingTime divides the raw distance.
        if(distance != null)
            return Math.round((distance * 1000) / Constant.CAR_SPEED); //500m/min
        return 0;
    }

    /**
     * Returns the stored value unchanged, whereas Supplier.getDistance scales and rounds; 0 before
     * any distance is set.
     */
    public float getDistance() {
        if(distance != null)
            return distance;
        return 0;
    }
}
