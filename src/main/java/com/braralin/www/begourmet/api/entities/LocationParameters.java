/*
 * Pairs an Android Location with an integer distance, both assigned by the constructor, so the 0
 * default is always replaced.
 */
package com.braralin.www.begourmet.api.entities;

public class LocationParameters{
    public android.location.Location location;
    public int distance = 0;

    public LocationParameters(android.location.Location location, int distance) {
        this.location = location;
        this.distance = distance;
    }
}
