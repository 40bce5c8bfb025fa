/*
 * Chooses the venue from the arguments, preferring a non-null "partner" over "supplier", then
 * takes a position from explicit latitude and longitude, or else from the venue's coordinates. It
 * writes the address text at once and asks the MapView for its map. onMapReady drops a marker and
 * centers the camera when a position was found. The fragment forwards its lifecycle calls to the
 * MapView, which the map needs in order to draw and to release its resources.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The Location tab of Order and RestaurantPage: the venue (binder "supplier", or "partner" when
 * one is given) on a map, with its address. Takes the same arguments as About, Contact and Places;
 * explicit "latitude"/"longitude" win over the supplier's own location.
 */
public class Location extends Fragment implements OnMapReadyCallback {
    private MapView mapView;
    private Supplier supplier;
    private LatLng latLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Falls back to "supplier" when the "partner" binder is absent or wraps null, so a
            // null partner never hides the supplier.
            if (bundle.getBinder("partner") instanceof ObjectWrapperForBinder && ((ObjectWrapperForBinder) bundle.getBinder("partner")).getData() != null)
                supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("partner")).getData();
            else if (bundle.getBinder("supplier") instanceof ObjectWrapperForBinder)
                supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("supplier")).getData();
            // Both keys must be present. If one of them is missing, neither is used and the
            // supplier's own location is tried instead.
            if (bundle.containsKey("latitude") && bundle.containsKey("longitude"))
                latLng = new LatLng(bundle.getDouble("latitude"), bundle.getDouble("longitude"));
        }
        // Requires at least two coordinates before asking the location for a latitude and
        // longitude. Without them latLng stays null and the map shows no marker.
        if (latLng == null && supplier != null && supplier.location != null && supplier.location.coordinates != null && supplier.location.coordinates.size() > 1)
            latLng = new LatLng(supplier.location.getLatitude(), supplier.location.getLongitude());

        TextView tvAddress = view.findViewById(R.id.tvAddress);
        // Joins the parts with commas and skips any that are null, so city "Paris", street "Rue X"
        // and no number shows "Paris, Rue X". Without a city the text is left as it is in the
        // layout.
        if (supplier != null && supplier.city != null)
            tvAddress.setText(supplier.city + (supplier.street != null ? ", " + supplier.street : "") + (supplier.streetNo != null ? ", " + supplier.streetNo : ""));

        mapView = view.findViewById(R.id.mapview);
        // The MapView needs onCreate, called with the saved state, before getMapAsync is called.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // With no position the map stays at its default view and gets no marker.
        if (latLng == null)
            return;
        map.addMarker(new MarkerOptions().position(latLng).title(supplier != null ? supplier.title : ""));
        // Centers on the venue at zoom level 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment and resumed after it, mirroring the order in which
        // the lifecycle calls go up and down.
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }
}
