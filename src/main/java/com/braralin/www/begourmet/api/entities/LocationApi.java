/*
 * A holder for one latitude and longitude pair as doubles.
 */
package com.braralin.www.begourmet.api.entities;

/**
 * Location the server gives for the device, as latitude and longitude.
 */
public class LocationApi {
    public double lat;
    public double lon;
}
