/*
 * Shows venues as markers on a MapView, in one of two modes chosen in onCreate. One mode shows a
 * single venue rebuilt from intent extras; the other shows the results of a search fetched from
 * the server. addMarkers runs both when the map becomes ready and when the search answers. Since
 * either can come first, it does nothing without a map and skips venues that already have a
 * marker. The activity forwards its lifecycle calls to the MapView, and an info-window click looks
 * its marker up in the same list.
 */
package com.braralin.www.begourmet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.LocationSupplier;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The venues on a Google map: those of a search (extra "searchKey", the same search PopActivity
 * makes) or one venue (extras "organizationID", "title" and "location", the venue's Location as
 * JSON). A marker's info window opens the venue (Order).
 */
public class Map extends BaseActivity implements OnMapReadyCallback {
    protected ApplicationContext applicationContext;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Shared by the search callback, addMarkers and openVenue. Each entry pairs a venue with its
     * marker once that marker has been placed.
     */
    private final List<LocationSupplier> locationSuppliers = new ArrayList<>();
    private String searchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_venues_map);

        Intent intent = getIntent();
        // The presence of "organizationID" picks single-venue mode, even when a "searchKey" extra
        // is also present.
        if (intent.hasExtra("organizationID")) {
            Supplier supplier = new Supplier();
            // A missing id falls back to 0.
            supplier.organizationID = intent.getIntExtra("organizationID", 0);
            supplier.title = intent.getStringExtra("title");
            // With no "location" extra Gson returns null, and addMarkers then skips this venue.
            supplier.location = new Gson().fromJson(intent.getStringExtra("location"), Location.class);
            LocationSupplier locationSupplier = new LocationSupplier();
            locationSupplier.supplier = supplier;
            locationSuppliers.add(locationSupplier);
        } else {
            searchKey = intent.getStringExtra("searchKey");
            getPlaces();
        }

        mapView = findViewById(R.id.mapview);
        // The MapView must get onCreate with the saved state before getMapAsync is called and
        // before the resume call is forwarded.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    private void getPlaces() {
        // An empty key is sent as null, exactly like no key. Category 5 and the trailing 100 and 0
        // are sent as on the home screen's search, with 100 in place of 50.
        Call<List<Supplier>> call = new RetrofitClient().getClient(this).create(SupplierClient.class).GetPlacesWithSearch(ApiHandler.getBaseHeader(this), 5,
                null, null, null, searchKey == null || searchKey.equals("") ? null : searchKey, null, null, null, null, 100, 0);
        call.enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    for (Supplier supplier : response.body()) {
                        LocationSupplier locationSupplier = new LocationSupplier();
                        locationSupplier.supplier = supplier;
                        locationSuppliers.add(locationSupplier);
                    }
                    // Retrofit on Android calls back on the main thread, so the map can be touched
                    // here. If the map is not ready yet, onMapReady places these markers later.
                    addMarkers();
                }
            }

            // A failed search leaves the map without markers and shows no message.
            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnInfoWindowClickListener(this::openVenue);
        addMarkers();
    }

    /** Places a marker for each venue with a location that has none yet; needs the map. */
    private void addMarkers() {
        if (map == null)
            return;
        LatLng last = null;
        for (LocationSupplier locationSupplier : locationSuppliers) {
            Location location = locationSupplier.supplier.location;
            // A location with fewer than two coordinates gives no position, so that venue gets no
            // marker.
            if (locationSupplier.marker != null || location == null || location.coordinates == null || location.coordinates.size() < 2)
                continue;
            // The camera ends on the last venue placed: with three venues placed it centres on the
            // third, and venues without a usable location never move it.
            last = new LatLng(location.getLatitude(), location.getLongitude());
            locationSupplier.marker = map.addMarker(new MarkerOptions().position(last).title(locationSupplier.supplier.title));
        }
        // The camera moves only when this pass placed a marker, so a second call with nothing new
        // keeps the user's current view.
        if (last != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 13));
    }

    /** Opens the venue of the marker, as a row of the organization list does. */
    public void openVenue(Marker marker) {
        for (LocationSupplier locationSupplier : locationSuppliers) {
            // The search stops at the first matching entry; a marker not found in the list opens
            // nothing.
            if (marker.equals(locationSupplier.marker)) {
                Intent intent = new Intent(this, Order.class);
                // An Order screen already in the task is brought back, with the screens above it
                // closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("organizationID", locationSupplier.supplier.organizationID);
                startActivity(intent);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // Set on every resume, so this map becomes the current screen again after the user returns
        // to it.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        // The MapView needs each lifecycle step forwarded: resume after the activity's super call
        // here, pause before it in onPause.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed first; the current-activity slot is then cleared only if it
        // still names this screen.
        mapView.onDestroy();
        if (this.equals(applicationContext.getCurrentActivity()))
            applicationContext.setCurrentActivity(null);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards memory pressure to the map view so it can release what it holds.
        mapView.onLowMemory();
    }

    public void goBack(View view) {
        finish();
    }
}
