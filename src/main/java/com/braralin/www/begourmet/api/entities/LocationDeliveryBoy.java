/*
 * A Location that also carries a phone and a name; the constructor passes latitude and longitude
 * straight to Location.
 */
package com.braralin.www.begourmet.api.entities;

public class LocationDeliveryBoy extends Location {
    public String phone;
    public String name;

    public LocationDeliveryBoy(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
