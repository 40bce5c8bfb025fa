/*
 * Shows an order's delivery driver live on a Google map, with the order's pickup and drop-off
 * points and a panel of order and driver details. onCreate reads the order and an optional view
 * location from binder extras, fills the panel, starts the map asynchronously and begins polling
 * the driver's location; onMapReady styles the map and places the markers. Each successful poll
 * stores the payload in deliveryBoyLocation and moves or creates the car marker, and the next poll
 * is posted attemptInterval ms later, so polling goes on while responses succeed and retries a
 * limited number of times after errors. The followDeliveryBoy flag, cleared by user gestures and
 * by the store, client and my-location actions, decides whether driver updates move the camera.
 * createTrace chains DownloadTask and ParserTask to fetch a Directions route between two markers
 * and draw it as one polyline.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braralin.www.begourmet.CustomMap;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.DirectionsJSONParser;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.LocationDeliveryBoy;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered with the map as the ready callback through getMapAsync and as the marker click
 * listener in onMapReady.
 */
public class DeliveryBoyLocation extends BaseActivity  implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private LinearLayout order_info_panel;
    /**
     * Read from the hideOrderInfo extra with default false; when true the whole order info panel
     * is set to GONE.
     */
    public boolean hideOrderInfo;
    private LinearLayout order_no_panel;
    private LinearLayout delivery_boy_name_panel;
    private LinearLayout delivery_boy_phone_panel;
    private LinearLayout otp_panel;
    private LinearLayout pickup_time_panel;
    private LinearLayout delivery_time_panel;
    private TextView tv_order_no;
    private TextView tv_delivery_boy_name;
    private TextView tv_delivery_boy_phone;
    private TextView tv_otp;
    private TextView tv_pickup_time;
    private TextView tv_delivery_time;
    /**
     * The field initializer runs at construction, so it refers to this activity; Session is built
     * from it in onCreate.
     */
    private Context context = this;
    private Session session;
    private User user;
    private Resources res;
    /**
     * Delay in milliseconds used both between successful polls and before each retry, so 2000
     * gives one location request about every two seconds plus response time.
     */
    public int attemptInterval = 2000;
    /**
     * Lowercased to driving and sent as the Directions mode parameter.
     */
    private String mySelectedTag = "Driving";
    private CustomMap mapView;
    private GoogleMap map;
    private OrderRequest orderRequest;
    /**
     * Optional location passed in by the caller; when set, populateMap centers on it ahead of the
     * driver and the order addresses.
     */
    public com.braralin.www.begourmet.api.entities.Location viewLocation;
    /**
     * Starts at 17 and is replaced by the camera's zoom after a tracked camera move ends, so later
     * camera jumps keep the zoom the user chose.
     */
    private float zoom = 17.0f;
    private LocationDeliveryBoy deliveryBoyLocation;
    /**
     * The route line drawn by ParserTask; clearPolyline removes it before a new trace is
     * requested.
     */
    private Polyline polylineFinal;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private Marker clientMarker;
    private Marker supplierMarker;
    private Marker deliveryBoyMarker;
    /**
     * Driver position from the previous update, used to compute the car marker's heading; null
     * until the first update.
     */
    private LatLng previousPosition;
    private LatLng deliveryBoyPosition;
    private Marker selectedMarker;
    /**
     * True while the camera should track the driver; cleared by a user gesture and by the store,
     * client and my-location actions.
     */
    private boolean followDeliveryBoy = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_boy_location);
        // The progress dialog stays up only until populateOrder runs below, since that method
        // dismisses it first.
        showProgress("", "Loading...");

        session = new Session(context);
        user = session.getUser();
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_delivery_boy_name = (TextView) findViewById(R.id.tv_delivery_boy_name);
        tv_delivery_boy_phone = (TextView) findViewById(R.id.tv_delivery_boy_phone);
        tv_otp = (TextView) findViewById(R.id.tv_otp);
        tv_pickup_time = (TextView) findViewById(R.id.tv_pickup_time);
        tv_delivery_time = (TextView) findViewById(R.id.tv_delivery_time);


        order_no_panel = (LinearLayout) findViewById(R.id.order_no_panel);
        delivery_boy_name_panel = (LinearLayout) findViewById(R.id.delivery_boy_name_panel);
        delivery_boy_phone_panel = (LinearLayout) findViewById(R.id.delivery_boy_phone_panel);
        otp_panel = (LinearLayout) findViewById(R.id.otp_panel);
        pickup_time_panel = (LinearLayout) findViewById(R.id.pickup_time_panel);
        delivery_time_panel = (LinearLayout) findViewById(R.id.delivery_time_panel);
        order_info_panel = (LinearLayout) findViewById(R.id.order_info_panel);
        // Only an ObjectWrapperForBinder stored under the key is unwrapped; a missing or different
        // extra leaves orderRequest null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("viewLocation") instanceof ObjectWrapperForBinder) {
            viewLocation = (com.braralin.www.begourmet.api.entities.Location) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("viewLocation")).getData();
        }


        hideOrderInfo = getIntent().getBooleanExtra("hideOrderInfo", false);
        if (hideOrderInfo)
            order_info_panel.setVisibility(View.GONE);
        res = getResources();
        mapView = (CustomMap)findViewById(R.id.mapview);
        // The map view gets onCreate with the saved state before getMapAsync; the other lifecycle
        // calls are forwarded in onResume, onPause, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display size in pixels is handed to CustomMap.
        mapView.mapHeight = displayMetrics.heightPixels;
        mapView.mapWidth = displayMetrics.widthPixels;

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });

        // Map setup completes later in onMapReady, so populateOrder and the first poll can run
        // before map is set; updateItemLocation checks map for null for this reason.
        mapView.getMapAsync(this);
        populateOrder();
        // Starts the polling loop at attempt 0; the request reads
        // orderRequest.articleOrderRequestID, so orderRequest must have been set from the intent.
        getDeliveryBoyLocation(0);

    }


    /**
     * Asks for permission through checkLocationPermission, then turns on the my-location layer
     * only if fine location is already granted and the map exists; a grant that arrives later is
     * handled in onRequestPermissionsResult.
     */
    public void enableMyLocationIfPermitted() {
        checkLocationPermission();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Repeats the permission check when the REQUEST_LOCATION activity returns any result other
        // than canceled.
        if (requestCode == ActivityRequestCode.REQUEST_LOCATION.getActivityRequestCode() && resultCode != RESULT_CANCELED) {
            enableMyLocationIfPermitted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is consulted.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Returns early when neither fine nor coarse location is granted, leaving the layer
            // off.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if(map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }


    /**
     * Adds the pickup and drop-off markers, the car marker if a poll has already returned, and
     * sets the first camera position; it reads map directly, so it runs only from onMapReady.
     */
    public void populateMap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Each marker is added only when its order address and coordinates exist; the title falls
        // back to empty text.
        if (orderRequest  != null && orderRequest.deliveryAddress != null && orderRequest.deliveryAddress.location != null) {
            clientMarker = map.addMarker(new MarkerOptions()
            .position(new LatLng(orderRequest.deliveryAddress.location.getLatitude(),orderRequest.deliveryAddress.location.getLongitude() ))
            .title(orderRequest.contactInfo != null ? orderRequest.contactInfo.getName() : "")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dropoff_bmp))
            .draggable(false)
                    .visible(true));

        }
        if (orderRequest  != null && orderRequest.pickupAddress != null && orderRequest.pickupAddress.location != null) {
            supplierMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(orderRequest.pickupAddress.location.getLatitude(),orderRequest.pickupAddress.location.getLongitude() ))
                    .title(orderRequest.pickupAddress.contactInfo != null ? orderRequest.pickupAddress.contactInfo.getName() : "")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_location_bmp))
                    .draggable(false)
                    .visible(true));
        }
        // If a poll returned before the map was ready, the car marker is created here; otherwise
        // updateItemLocation creates it on the first successful poll, and both paths assign
        // deliveryBoyMarker.
        if (deliveryBoyLocation != null) {

            deliveryBoyMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(deliveryBoyLocation.getLatitude(),deliveryBoyLocation.getLongitude() ))
                    .title(deliveryBoyLocation.name != null ? deliveryBoyLocation.name : "")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_top_view_bmp))
                    .draggable(false)
                    .visible(true));
        }
        // Camera priority is viewLocation, then the driver when the coordinates list has more than
        // one entry, then the pickup address for employees, then the drop-off address in user
        // mode; if none applies the camera stays where it is.
        if (viewLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(viewLocation.getLatitude(),viewLocation.getLongitude() ), zoom));
        } else if (deliveryBoyLocation != null && deliveryBoyLocation.coordinates != null && deliveryBoyLocation.coordinates.size() > 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(deliveryBoyLocation.getLatitude(),deliveryBoyLocation.getLongitude()), zoom));
        }
        else if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID) && orderRequest.pickupAddress != null && orderRequest.pickupAddress.location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(orderRequest.pickupAddress.location.getLatitude(),orderRequest.pickupAddress.location.getLongitude() ), zoom));
        }else if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID) && orderRequest != null && orderRequest.deliveryAddress != null && orderRequest.deliveryAddress.location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(orderRequest.deliveryAddress.location.getLatitude(),orderRequest.deliveryAddress.location.getLongitude()), zoom));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because enableMyLocationIfPermitted and populateMap read the field.
        this.map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.setOnMyLocationClickListener(onMyLocationClickListener);
        // Applies the JSON style from the delivery_boy_style_map raw resource.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.delivery_boy_style_map));
        enableMyLocationIfPermitted();
        // populateMap runs once a position is known; exactly 0,0 counts as none.
        if (latitude != 0 || longitude != 0) {
            populateMap();
        }
        map.setOnMarkerClickListener(this);
        // Zoom is saved only for moves CustomMap flagged through cameraIsMoving, and the flag is
        // reset so each move is recorded once.
        map.setOnCameraIdleListener(() -> {
            if( mapView.cameraIsMoving) {
                mapView.cameraIsMoving=false;
                zoom = map.getCameraPosition().zoom;
            }
        });
        // Only a camera move started by a user gesture turns following off;
        // followDeliveryBoyClicked turns it back on.
        map.setOnCameraMoveStartedListener(i -> {
            if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                followDeliveryBoy = false;
            }
        });

    }

    /**
     * Replaces any drawn route with a new one between the two markers' positions; nothing is
     * requested if either marker is null. Download and parsing run off the UI thread, and the line
     * appears when ParserTask finishes.
     */
    public  void createTrace(final Marker marker1, final Marker marker2){
        clearPolyline();
        String url ;
        if (marker1 != null && marker2 !=null) {
            url = getDirectionsUrl(marker1.getPosition(), marker2.getPosition(), mySelectedTag.toLowerCase());
            if (url != null) {
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.execute(url);
            }
        }

    }

    @Override
    public void onResume(){
        // Forwarded so the map view follows the activity lifecycle.
        mapView.onResume();
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    public  void onDestroy(){
        super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Keeps a reference to the added line so clearPolyline can remove it later.
     */
    public void AddPolyline(PolylineOptions polylineOptions) {
        polylineFinal = map.addPolyline(polylineOptions);
    }
    private void clearPolyline() {
        if(polylineFinal != null) {
            polylineFinal.remove();
            polylineFinal = null;
        }
    }

    /**
     * Fetches the driver's current location for the order and keeps polling. A call still tracked
     * under the same key in calls is canceled first, so a new request replaces an older one still
     * in flight.
     */
    private void getDeliveryBoyLocation(final int attemptNo) {
        final RetrofitClient retrofitClient = new RetrofitClient();
        Call<BaseResponse<LocationDeliveryBoy>> call = retrofitClient.getClient(this).create(DeliveryClient.class).DeliveryBoyLocation(ApiHandler.getBaseHeader(this), orderRequest.articleOrderRequestID);
        if (calls != null && calls.containsKey("getDeliveryBoyLocation")) {
            Call prevCall = calls.get("getDeliveryBoyLocation");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }
        calls.put("getDeliveryBoyLocation",call);
        call.enqueue(new Callback<BaseResponse<LocationDeliveryBoy>>() {
            @Override
            public void onResponse(Call<BaseResponse<LocationDeliveryBoy>> call, Response<BaseResponse<LocationDeliveryBoy>> response) {
                // A successful response with no body or payload still reschedules, so polling
                // continues.
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().payload != null) {
                        deliveryBoyLocation = response.body().payload;
                        updateItemLocation(false);
                    }

                    // Posted through Util.setRunnable under the key getDeliveryBoyLocationRunnable
                    // in runnableMap; the counter goes back to 0, so each success restores the
                    // full retry budget.
                    handler.postDelayed(Util.setRunnable(runnableMap,"getDeliveryBoyLocationRunnable", new Runnable() {
                        @Override
                        public void run() {
                            getDeliveryBoyLocation(0);
                        }
                    }), attemptInterval);

                } else {
                    // Retries with attemptNo + 1 only when the error body still counts as
                    // authenticated, the call wasn't canceled and attemptNo is below the attemptNo
                    // integer resource. Example: with a resource value of 3, attempts 0, 1 and 2
                    // may each schedule a retry, so at most three retries follow a run of errors
                    // before polling stops.
                    if (response.errorBody() != null && ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), DeliveryBoyLocation.this) && !call.isCanceled() && attemptNo < res.getInteger(R.integer.attemptNo)) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getDeliveryBoyLocationRunnable",new Runnable() {
                            @Override
                            public void run() {
                                getDeliveryBoyLocation(attemptNo+1);
                            }
                        }), attemptInterval);

                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LocationDeliveryBoy>> call, Throwable t) {
                // Failures that aren't IOException, and canceled calls, end polling at once.
                if (!call.isCanceled() && t instanceof IOException && attemptNo < res.getInteger(R.integer.attemptNo)) {
                    handler.postDelayed(Util.setRunnable(runnableMap,"getDeliveryBoyLocationRunnable", new Runnable() {
                        @Override
                        public void run() {
                            getDeliveryBoyLocation(attemptNo+1);
                        }
                    }), attemptInterval);
                }
            }
        });
    }

    /**
     * Moves the car marker to deliveryBoyLocation, creating it on first use, and turns it toward
     * the direction of travel. With forceCamera false the camera follows only when the driver
     * leaves the visible region; with true it recenters whenever following is on.
     */
    private void updateItemLocation(boolean forceCamera) {
        if (deliveryBoyLocation != null) {
            deliveryBoyPosition = new LatLng(deliveryBoyLocation.getLatitude(),deliveryBoyLocation.getLongitude());
            if (map != null && mapView != null) {
                if (deliveryBoyMarker == null) {
                    deliveryBoyMarker = map.addMarker(new MarkerOptions()
                            .position(deliveryBoyPosition)
                            .title(deliveryBoyLocation.name != null ? deliveryBoyLocation.name : "")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_top_view_bmp))
                            .draggable(false)
                            .visible(true));
                }
                // The heading between previous and current position is offset by the camera
                // bearing so the car points the right way on a rotated map, and the centre anchor
                // makes it turn in place; the first update has no previous position and keeps the
                // default rotation.
                if (previousPosition != null) {
                    deliveryBoyMarker.setRotation((float)(Util.calculateAngle(deliveryBoyPosition,previousPosition) - map.getCameraPosition().bearing ));
                    deliveryBoyMarker.setAnchor(0.5f, 0.5f);
                }

                deliveryBoyMarker.setPosition(deliveryBoyPosition);
                // && binds tighter than ||, so this is followDeliveryBoy && (off screen ||
                // forceCamera). Example: following on, driver on screen, forceCamera false gives
                // no move; the same with forceCamera true animates to the driver at the saved
                // zoom.
                if (!map.getProjection().getVisibleRegion().latLngBounds.contains(deliveryBoyPosition) && followDeliveryBoy || (followDeliveryBoy && forceCamera)) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(deliveryBoyPosition, zoom));
                }
            }
            // Updated even when the map isn't ready, so the first drawn update can already compute
            // a heading.
            previousPosition = deliveryBoyPosition;
        }
    }

    /**
     * Builds a Directions API JSON request. Example: origin 1.5,2.5 and destination 3.0,4.0 with
     * mode driving give origin=1.5,2.5&destination=3.0,4.0&sensor=false&mode=driving followed by
     * the key parameter. Returns null when either point is null.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, String mode) {
        String url = null;
        if (origin != null && dest != null) {

            // Origin of route
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

            // Destination of route
            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

            // Mode
            String str_mode = "mode=" + mode;
            // Building the parameters to the web service
            String parameters = str_origin + "&" + str_dest + "&" + "sensor=false" + "&" + str_mode;

            // Output format
            String output = "json";

            // Building the url to the web service
            url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters + "&key=YOUR_API_KEY";
        }
        return url;
    }
    /**
     * Runs on DownloadTask's background thread and reads the whole response body, joining lines
     * without separators; exceptions inside the try are logged and leave the empty string as the
     * result.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }
        Log.d("response", data);
        return data;
    }

    /**
     * Fills the order info panel from orderRequest.deliveryInfo.assignOrder; each optional row is
     * hidden when its value is missing, the OTP row is always hidden and times show as HH:mm.
     * Without assignOrder the order number row is hidden and the texts are cleared; without
     * orderRequest nothing changes.
     */
    private void populateOrder() {

        dismissProgress();
        if(orderRequest != null) {
            if (orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null) {
                tv_order_no.setText(orderRequest.deliveryInfo.assignOrder.orderID != null ? orderRequest.deliveryInfo.assignOrder.orderID.toString() : "");
                // The name row is hidden when there is no assigned user or the full name is empty.
                if (orderRequest.deliveryInfo.assignOrder.user != null && !orderRequest.deliveryInfo.assignOrder.user.getFullName().equals("")){
                    tv_delivery_boy_name.setText(orderRequest.deliveryInfo.assignOrder.user != null ? orderRequest.deliveryInfo.assignOrder.user.getFullName() : "");
                }
                else {
                    delivery_boy_name_panel.setVisibility(View.GONE);
                }
                if (orderRequest.deliveryInfo.assignOrder.user != null && orderRequest.deliveryInfo.assignOrder.user.phone != null)
                    tv_delivery_boy_phone.setText(orderRequest.deliveryInfo.assignOrder.user != null ? orderRequest.deliveryInfo.assignOrder.user.phone : "");
                else {
                    delivery_boy_phone_panel.setVisibility(View.GONE);
                }

                otp_panel.setVisibility(View.GONE);
                if (orderRequest.deliveryInfo.assignOrder.pickupTime != null)
                    tv_pickup_time.setText(Util.formatDate(orderRequest.deliveryInfo.assignOrder.pickupTime, "HH:mm"));
                else {
                    pickup_time_panel.setVisibility(View.GONE);
                }
                if (orderRequest.deliveryInfo.assignOrder.deliveryTime != null)
                    tv_delivery_time.setText(Util.formatDate(orderRequest.deliveryInfo.assignOrder.deliveryTime, "HH:mm"));
                else {
                    delivery_time_panel.setVisibility(View.GONE);
                }
            }
            else {
                order_no_panel.setVisibility(View.GONE);
                tv_order_no.setText("");
                tv_delivery_boy_name.setText("");
                tv_delivery_boy_phone.setText("");
            }
        }
    }

    /**
     * Second stage of createTrace: parses the Directions JSON with DirectionsJSONParser off the UI
     * thread, then builds and draws the polyline on the UI thread.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {



        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            // Stays null if building the JSONObject or parsing throws, which onPostExecute treats
            // as no route.
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();
            // Each route gets fresh points and options, but only the last route's lineOptions is
            // drawn after the loop.
            if (result != null && result.size() > 0) {

                // Traversing through all the routes
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<LatLng>();
                    lineOptions = new PolylineOptions();

                    // Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 2; j < path.size(); j++) {
                        // Points come as maps holding lat and lng strings; the loop starts at
                        // index 2, so the first two entries of each path aren't drawn.
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));

                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }
                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    // Width 12 screen pixels, red, drawn along the earth's curve.
                    lineOptions.width(12);
                    lineOptions.color(Color.RED);
                    lineOptions.geodesic(true);
                }
                // AddPolyline stores the line in polylineFinal so the next createTrace removes it.
                AddPolyline(lineOptions);
            }
        }
    }

    /**
     * A class to download data from Google Directions URL
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            // Returns the empty string when the download fails, which ParserTask cannot parse, so
            // no route is drawn.
            try {
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Started from the UI thread here, chaining the parse after the download.
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }

    /**
     * Resumes following and recenters on the driver right away through forceCamera; with no
     * location polled yet, nothing moves.
     */
    public void followDeliveryBoyClicked(View v) {
        followDeliveryBoy = true;
        updateItemLocation(true);
    }
    /**
     * Stops following so the next poll doesn't pull the camera back, then animates to the pickup
     * address at the current zoom.
     */
    public void storeLocationClicked(View v) {
        followDeliveryBoy = false;
        if(orderRequest  != null && orderRequest.pickupAddress != null && orderRequest.pickupAddress.location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(orderRequest.pickupAddress.location.getLatitude()), Double.valueOf(orderRequest.pickupAddress.location.getLongitude())), zoom));
        }
    }
    /**
     * Same as storeLocationClicked but for the drop-off address.
     */
    public void clientLocationClicked(View v) {
        followDeliveryBoy = false;
        if(orderRequest  != null && orderRequest.deliveryAddress != null && orderRequest.deliveryAddress.location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(orderRequest.deliveryAddress.location.getLatitude()), Double.valueOf(orderRequest.deliveryAddress.location.getLongitude())), zoom));
        }
    }
    /**
     * Returning false keeps the map's default marker behaviour of showing the title and centering
     * on the marker.
     */
    @Override
    public boolean onMarkerClick(final Marker loadedMarker) {
        return false;
    }

    /**
     * Tapping the my-location dot stops following, sets a minimum zoom of 10 that stays set,
     * centers on the device position at the saved zoom and adds a circle there.
     */
    private GoogleMap.OnMyLocationClickListener onMyLocationClickListener = new GoogleMap.OnMyLocationClickListener() {
        @Override
        public void onMyLocationClick(@NonNull Location location) {
            followDeliveryBoy = false;
            map.setMinZoomPreference(10);
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(location.getLatitude(), location.getLongitude()));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));
            map.addCircle(circleOptions);
        }
    };
}
