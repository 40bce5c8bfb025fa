/*
 * Links a supplier to a Google Maps marker.
 */
package com.braralin.www.begourmet.api.entities;

import com.google.android.gms.maps.model.Marker;

public class LocationSupplier {
    public Supplier supplier;
    public Marker marker;
}
