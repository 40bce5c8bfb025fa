/*
 * Lets the user pick an address on a map and hands it to the address form. The start position
 * comes from a UserAddress passed in the intent, or else from the device's last known location via
 * the fused location client. A place search, a map tap or a marker drag each moves the one shared
 * marker and fills userAddress. The Place path builds it from the place's components; the other
 * two geocode the marker and deliver an Address to GeocoderHandler. Country details are resolved
 * against the list cached in the session, which getCountries downloads on demand. submit checks
 * that a country was found, forwards the address to the form activity, and when that returns the
 * result is passed back to this activity's caller.
 */
package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.ui.components.GooglePlaceSearch;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.LocationAddress;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapSearch extends BaseActivity implements GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {
    /**
     * App-wide object that records the foreground activity; set on resume and cleared in
     * clearReferences only while it still points here.
     */
    protected ApplicationContext applicationContext;

    private Context cxt = this;

    private Button btn_close;
    private AlertDialog alertDialog;

    private LocationManager locationManager;
    private MapView mapView;

    private Session session;
    private User user;
    private Resources res;

    private GooglePlaceSearch gps_search;
    /**
     * Stays null unless a nonzero "addressTypeID" extra or a passed address with a type supplies
     * it; every address built here copies it, and submit forwards it.
     */
    private Integer addressTypeID;
    /**
     * Address being edited; null until one is passed in or createAddress builds one, and submit
     * refuses to continue while it is null.
     */
    private UserAddress userAddress;

    /**
     * Gate for getCountries: true means a download may start, false means one is in flight or has
     * already filled the session.
     */
    private boolean countriesInitialLoading = true;

    private Location location;
    /**
     * Position shared by the marker and by any address built here; set from the passed address,
     * the last location, a place result, or the marker position in getLocationAddress.
     */
    private LatLng latLng;
    private double latitude, longitude;
    private GoogleMap map;
    /**
     * Each path creates this marker once and afterwards only moves it, so the map shows at most
     * one marker placed by this code.
     */
    Marker marker;

    /**
     * onRequestPermissionsResult ignores any result that does not carry this code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_map_search);
        session = new Session(this);
        user = session.getUser();
        res = getResources();

        btn_close = findViewById(R.id.btn_close);
        gps_search = (GooglePlaceSearch) findViewById(R.id.gps_search);


        // Started early so the session's country cache is more likely filled by the time
        // createAddress looks a country up.
        getCountries();

        // A value of 0 is treated as absent, leaving addressTypeID null.
        if(getIntent().getIntExtra("addressTypeID", 0) != 0)
            addressTypeID = getIntent().getIntExtra("addressTypeID", 0);

        // The address arrives as an in-process binder wrapper rather than a parcel; the instanceof
        // check skips it when the extra is missing or of another type.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("userAddress") instanceof ObjectWrapperForBinder) {
            userAddress = (UserAddress) ((ObjectWrapperForBinder)getIntent().getExtras().getBinder("userAddress")).getData();
            // getAddressLine tolerates a null userAddress and then returns an empty string, so the
            // search box is simply cleared.
            gps_search.setSearchText(getAddressLine());
            if(userAddress != null && userAddress.addressTypeID != null){
                addressTypeID = userAddress.addressTypeID;
            }
        }


        btn_close.setOnClickListener(view -> {
            finish();
        });

        // A selected place moves the marker to the place's coordinates, then builds the address
        // from its components; createMarker dereferences map, so this relies on the map being
        // ready.
        gps_search.onPlaceSelectedListener((place) -> {
                //////////////SelectedLocation///////////
                latLng = place.getLatLng();
                createMarker();
                createAddress(place);
        });

        mapView = findViewById(R.id.mapview);
        // MapView needs every lifecycle call forwarded; the matching onResume, onPause, onDestroy
        // and onLowMemory calls are below.
        mapView.onCreate(savedInstanceState);

        //Use the stored address location, otherwise the current location, and create marker
        if(userAddress != null && userAddress.location != null){
            // map is only assigned in onMapReady, which getMapAsync below triggers, so on first
            // creation the branches below are skipped and onMapReady places the marker from this
            // latLng.
            latLng = new LatLng(userAddress.location.getLatitude(), userAddress.location.getLongitude());
            if(map != null){
                if(marker == null) {
                    marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true).visible(true));
                    marker.showInfoWindow();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }else{
                    marker.setPosition(latLng);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }
            }
        }else {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String bestProvider = String.valueOf(locationManager.getBestProvider(new Criteria(), true));

            // Either fine or coarse permission is enough to read a cached location; nothing is
            // requested here, so without either the map just starts with no marker.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                location = locationManager.getLastKnownLocation(bestProvider);
                location = getLastKnownLocation();

                // The fused client answers asynchronously; binding the listener to this activity
                // removes it when the activity stops.
                final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
                locationClient.getLastLocation()
                        .addOnSuccessListener(this, location -> {
                            // A null result means no location is cached, and then nothing changes.
                            if (location != null) {
                                // there was a result... you can get the lat/lon from the location object now
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();

                                this.location = location;
                                latLng = new LatLng(this.location.getLatitude(), this.location.getLongitude());
                                if (map != null) {
                                    if (this.marker == null) {
                                        this.marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true).visible(true));
                                        this.marker.showInfoWindow();
                                    } else
                                        this.marker.setPosition(latLng);
                                }
                                // Reverse geocoding runs only when no address was passed in, so a
                                // stored address is not overwritten by the current position; it
                                // does nothing while the marker is still null.
                                if(userAddress == null)
                                    getLocationAddress();

                                if (map != null) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                                }
                            }
                        })
                        .addOnFailureListener(e -> {
                            // Failed to get a result when asking, log some info & print the stack trace
                            Log.d("MapDemoActivity", "Error trying to get last GPS location");
                            e.printStackTrace();
                        });
            }
        }

        // Triggers onMapReady, where map is assigned and the listeners are installed.
        mapView.getMapAsync(this);


    }


    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
        // Registers this activity as the current one so code holding applicationContext can reach
        // it.
        applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {

        // Runs before super.onDestroy while applicationContext still holds this activity.
        clearReferences();
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Clears the app-wide current-activity pointer only if it still refers to this instance, so a
     * newer activity's registration is left intact.
     */
    private void clearReferences(){
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The address form reports success by returning the UserAddress code as its result code,
        // not the request code; the edited address is read back from its wrapper extra.
        if(resultCode == ActivityRequestCode.UserAddress.getActivityRequestCode()) {

            userAddress = (UserAddress) ((ObjectWrapperForBinder) data.getExtras().getBinder("userAddress")).getData();

            // Reuses the launching intent, so the caller gets its original extras plus the updated
            // address under the same code, and this screen closes.
            Intent i = getIntent();
            Bundle mBundle = new Bundle();
            mBundle.putBinder("userAddress", new ObjectWrapperForBinder(userAddress));
            i.putExtras(mBundle);
            setResult(ActivityRequestCode.UserAddress.getActivityRequestCode(), i);

            finish();
        }
        //When returning from the location request
        else if(requestCode == ActivityRequestCode.REQUEST_LOCATION.getActivityRequestCode()){
            // A cancelled result means the location request was declined, so nothing is enabled.
            if (resultCode == Activity.RESULT_CANCELED) {
            } else {
                enableMyLocationIfPermitted();
            }
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    public void enableMyLocationIfPermitted() {
        // checkLocationPermission runs first; the My Location layer is turned on only when fine
        // permission is held and the map is ready, otherwise the call has no effect.
        checkLocationPermission();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // Only the first grant result is inspected; the second check makes sure fine or coarse
        // permission is really held before touching the map.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Enable the my location layer if the permission has been granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Tapping the My Location dot sets a minimum zoom of 10, moves the camera there at zoom 13 and
     * adds a circle centred on that point; each tap adds another circle.
     */
    private GoogleMap.OnMyLocationClickListener onMyLocationClickListener = new GoogleMap.OnMyLocationClickListener()
    {
        @Override
        public void onMyLocationClick(Location location)
        {
            map.setMinZoomPreference(10);

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(location.getLatitude(),
                    location.getLongitude()));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
            map.addCircle(circleOptions);
        }
    };

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnMyLocationClickListener(onMyLocationClickListener);
        enableMyLocationIfPermitted();

        map.setOnMarkerClickListener(this);

        if(latLng != null) {
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true).visible(true));
                marker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            } else {
                marker.setPosition(latLng);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        }


        // A tap moves the marker to the tapped point before geocoding, because getLocationAddress
        // reads the marker position.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng hereLatLng) {
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions().position(hereLatLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true).visible(true));
                    marker.showInfoWindow();
                } else {
                    marker.setPosition(hereLatLng);
                    map.moveCamera(CameraUpdateFactory.newLatLng(hereLatLng));
                }

                getLocationAddress();

                map.animateCamera(CameraUpdateFactory.newLatLng(hereLatLng));
            }
        });
        // Only the end of a drag acts; the start and ongoing drag events are ignored.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker draggedMarker) {
            }

            @Override
            public void onMarkerDragEnd(Marker draggedMarker) {
                // The drag re-centres the camera and resolves the address at the new position.
                getLocationAddress();
                map.animateCamera(CameraUpdateFactory.newLatLng(draggedMarker.getPosition()));
            }
        });


    }


    @Override
    public boolean onMarkerClick(final Marker marker) {

        if(location != null && location.getLatitude() > 0 && location.getLongitude() > 0) {
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng markLatLng = marker.getPosition();
        }

        return false;
    }

    /**
     * Copies the marker position into latLng before geocoding, so createAddress(Address) stores
     * the same coordinates; the result arrives later as a message to GeocoderHandler, and nothing
     * happens while marker is null.
     */
    private void getLocationAddress() {
        LocationAddress locationAddress = new LocationAddress();
        if (marker != null) {
            latLng = marker.getPosition();
            LocationAddress.getAddressFromLocation(marker.getPosition().latitude,
                    marker.getPosition().longitude, getApplicationContext(), new GeocoderHandler());
        }
    }

    /**
     * Created without a looper argument, so it handles messages on the thread that created it,
     * which is the UI thread here. It expects an "addressList" binder wrapper and uses only the
     * first address, and an empty or null list leaves userAddress unchanged.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            Bundle mBundle = message.getData();
            List<Address> addressList = (List<Address>) ((ObjectWrapperForBinder) mBundle.getBinder("addressList")).getData();
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                createAddress(address);
            }
        }
    }

    /**
     * Requires a ready map; unlike the start paths it moves the camera without changing the zoom.
     */
    private void createMarker(){

        if(latLng != null){
            if(marker == null) {
                marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)).draggable(true).visible(true));
                marker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }else{
                marker.setPosition(latLng);
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    /**
     * Fills the existing userAddress in place, so fields not set here, such as streetNo, keep
     * their earlier values. If the place has no components, only the empty Country object is
     * added. For example, a place with no "locality" component takes its city from
     * "administrative_area_level_2".
     */
    private void createAddress(Place place){
        List<AddressComponent> addressComp = place.getAddressComponents().asList();
        if(userAddress == null)
            userAddress = new UserAddress();
        if(userAddress.country == null)
            userAddress.country = new Country();

        if(addressComp != null && addressComp.size() > 0) {

            userAddress.addressTypeID = addressTypeID;
            userAddress.location = new com.braralin.www.begourmet.api.entities.Location(latLng.latitude, latLng.longitude);

            userAddress.street = Util.getAddressComponentName(addressComp, "route");
            userAddress.city = Util.getAddressComponentName(addressComp, "locality");
            if(userAddress.city == null || userAddress.city.equals(""))
                userAddress.city = Util.getAddressComponentName(addressComp, "administrative_area_level_2");

            // The country's short name is used as the region code, which getCountry matches first.
            userAddress.country.regionCode = Util.getAddressComponentShortName(addressComp, "country");
            userAddress.postalCode = Util.getAddressComponentName(addressComp, "postal_code");
            userAddress.county = Util.getAddressComponentName(addressComp, "administrative_area_level_1");
            userAddress.mapAddress = place.getAddress();

            // If the session has no countries yet, getCountry starts a download and returns null,
            // leaving only the region code set; submit repeats the lookup later.
            if (userAddress.country.regionCode != null) {
                Country country = getCountry(userAddress.country.countryID, userAddress.country.regionCode, userAddress.country.callingCode);
                if(country != null)
                    userAddress.country = country;
            }
        }
    }

    /**
     * Fills userAddress from a geocoder result; county is not set on this path, so a county from
     * an earlier Place selection stays, and mapAddress takes the first formatted address line.
     */
    private void createAddress(Address address){
        if(userAddress == null)
            userAddress = new UserAddress();
        if(userAddress.country == null)
            userAddress.country = new Country();

        if(address != null) {

            userAddress.addressTypeID = addressTypeID;
            userAddress.location = new com.braralin.www.begourmet.api.entities.Location(latLng.latitude, latLng.longitude);

            userAddress.street = address.getThoroughfare();
            userAddress.streetNo = address.getSubThoroughfare();
            userAddress.city = address.getLocality();
            userAddress.country.regionCode = address.getCountryCode();
            userAddress.postalCode = address.getPostalCode();
            userAddress.mapAddress = address.getAddressLine(0);

            if (userAddress.country.regionCode != null) {
                Country country = getCountry(userAddress.country.countryID, userAddress.country.regionCode, userAddress.country.callingCode);
                if(country != null)
                    userAddress.country = country;
            }
        }
    }

    /**
     * Three gates run in turn: with no address it shows a toast; with a region code but countryID
     * 0 it retries the lookup, since the cache may have loaded by now; if no country ID is
     * resolved it shows a toast.
     */
    public void submit(View view){

        if(userAddress == null) {
            Toast.makeText(MapSearch.this, "Search and select the desired location.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (userAddress != null && userAddress.country != null && userAddress.country.regionCode != null && userAddress.country.countryID == 0 && userAddress.country.regionCode != null){
            Country country = getCountry(userAddress.country.countryID, userAddress.country.regionCode, userAddress.country.callingCode);
            if(country != null)
                userAddress.country = country;
        }
        if (userAddress != null && (userAddress.country == null || userAddress.country.countryID == 0)) {
            Toast.makeText(cxt, "The country could not be identified. Please search for the desired location again.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(MapSearch.this, com.braralin.www.begourmet.ui.user.address.UserAddress.class);

        Bundle mBundle = new Bundle();
        mBundle.putBinder("userAddress", new ObjectWrapperForBinder(userAddress));
        i.putExtras(mBundle);
        i.putExtra("addressTypeID", addressTypeID);

        // The form's result comes back through onActivityResult.
        showProgress("", "Loading...");
        startActivityForResult(i, ActivityRequestCode.UserAddress.getActivityRequestCode());
    }

    /**
     * Joins street, county, city and country title with a bare comma, skipping null parts; for
     * example street "Main St" and city "Springfield" with no county or title give "Main
     * St,Springfield".
     */
    public String getAddressLine(){
        StringBuilder addressLine = new StringBuilder();
        if(userAddress != null){
            if(userAddress.street != null)
                addressLine.append(userAddress.street);
            if(userAddress.county != null) {
                addressLine.append(((addressLine.length() > 0) ? "," : "") + userAddress.county);
            }
            if(userAddress.city != null) {
                addressLine.append(((addressLine.length() > 0) ? "," : "") + userAddress.city);
            }
            if(userAddress.country != null && userAddress.country.title != null) {
                addressLine.append(((addressLine.length() > 0) ? "," : "") + userAddress.country.title);
            }
        }
        return addressLine.toString();
    }


    /**
     * Matches in priority order: region code, then an ID above 0, then calling code. With an empty
     * cache it starts a download and returns null at once, so the caller keeps its partial
     * country.
     */
    private Country getCountry(Integer countryID, String countryCode, String callingCode){
        Country country = null;

        List<Country> countries = session.getCountries();
        if(countries == null || countries.size() <= 0) {
            getCountries();
            return country;
        }

        if(countries != null && countries.size() > 0){
            if(countryCode != null)
                country = Util.getCountryByCode(countries, countryCode);
            if(country == null && countryID != null && countryID > 0)
                country = Util.getCountryByID(countries, countryID);
            if(country == null && callingCode != null)
                country = Util.getCountryByCallingCode(countries, callingCode);
        }
        return country;
    }

    public void getCountries() {

        // Runs once per activity while a download succeeds. The flag is cleared before the request
        // and set again when the download fails or returns nothing, so a later lookup retries.
        if(!countriesInitialLoading)
            return;
        countriesInitialLoading = false;
        Map<String, String> headerMap = ApiHandler.getBaseHeader(this);
        RetrofitClient retrofit = new RetrofitClient();
        // A new Retrofit client is built for each download.
        UtilClient utilClient = retrofit.getClient(this).create(UtilClient.class);
        utilClient.GetCountries(headerMap).enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {

                // Unsuccessful responses carry a null body in Retrofit, so the reset below also
                // covers HTTP errors as well as an empty list.
                if(response.body() != null && response.isSuccessful())
                    session.setCountries((ArrayList<Country>)response.body());
                else
                    response.errorBody();
                if(response.body() == null || response.body().isEmpty())
                    countriesInitialLoading = true;
            }

            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {
                countriesInitialLoading = true;
            }
        });
    }
}
