/*
 * Models a point whose coordinates list stores longitude before latitude, and turns it into an
 * Android Location to measure distances. The accessors read index 0 as longitude and index 1 as
 * latitude, and return null until both entries exist. getGeographicLocation and getDistance are
 * built on those accessors.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.ArrayList;

public class Location {
    /**
     * Defaults to "Point"; no method here reads it.
     */
    public String type = "Point";
    public ArrayList<Double> coordinates;

    //Geographic coordinate. Order: longitude, latitude
    public Location(Double latitude, Double longitude) {
        // The parameters are reversed when stored: Location(45.0, 7.0) gives coordinates [7.0,
        // 45.0].
        this.coordinates = new ArrayList<>();
        coordinates.add(longitude);
        coordinates.add(latitude);
    }

    /**
     * Returns null until both coordinates exist; otherwise it builds a new Android Location on
     * each call.
     */
    public android.location.Location getGeographicLocation() {
        if (coordinates != null && coordinates.size() > 1) {
            // The string is only the provider name of the Android Location; its own latitude and
            // longitude are set from the coordinates below.
            android.location.Location location =
                    new android.location.Location(getLatitude() + "," + getLongitude());
            location.setLatitude(getLatitude());
            location.setLongitude(getLongitude());
            return location;
        }
        return null;
    }

    /**
     * Index 1 holds latitude because the constructor adds longitude first.
     */
    public Double getLatitude() {
        if (coordinates != null && coordinates.size() > 1) {
            return coordinates.get(1);
        }
        return null;
    }

    public Double getLongitude() {
        if (coordinates != null && coordinates.size() > 1) {
            return coordinates.get(0);
        }
        return null;
    }

    /**
     * Returns the distance in kilometres to the given point. distanceBetween writes metres into
     * slot 0 and a bearing into slot 1, so 2500 m becomes 2.5.
     */
    public Float getDistance(Double latitude, Double longitude) {
        if (getGeographicLocation() != null && latitude != null && longitude != null) {
            float distanceInMeter[] = new float[2];
            android.location.Location.distanceBetween(getLatitude(), getLongitude(),
                    latitude, longitude, distanceInMeter);
            return distanceInMeter[0] / 1000;
        }
        // A missing point or argument gives 0, the same result as two identical points.
        return Float.valueOf(0);
    }
}
