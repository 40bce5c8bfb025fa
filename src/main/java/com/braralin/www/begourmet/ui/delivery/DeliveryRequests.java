package com.braralin.www.begourmet.ui.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braralin.www.begourmet.CustomMap;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.DirectionsJSONParser;
import com.braralin.www.begourmet.api.LocationVariable;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.LocationParameters;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.StatusDependency;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.delivery.components.DeliveryActiveOrderListPopup;
import com.braralin.www.begourmet.ui.delivery.components.DeliveryPendingOrderListPopup;
import com.braralin.www.begourmet.ui.delivery.components.DeliveryPendingOrderPopup;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryRequests extends BaseActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer; any other code falls through the switch and is ignored.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Application object cast to ApplicationContext. It records the current activity, which
     * onResume sets to this screen and clearReferences releases.
     */
    protected ApplicationContext applicationContext;
    /**
     * Action buttons in the active order panel. populateOrder rebinds their click handlers and
     * shows at most one of them, chosen by the order's status.
     */
    public LinearLayout btnPickup;
    public LinearLayout btnCommit;
    /**
     * Delay in milliseconds before a failed active or pending order fetch is retried: 2 * 1000 =
     * 2000 ms.
     */
    public int attemptInterval = 2 * 1000;

    /**
     * Points at this activity and serves as the Context for dialogs, toasts and Retrofit clients,
     * so the instanceof Activity checks before each dialog pass and only isFinishing decides
     * whether it shows.
     */
    private Context context = this;
    private TextView tv_status;
    /**
     * Online switch. updateStatusText reads its checked state, onStatusChanged sends it, and the
     * status callbacks set it back when the server rejects the change.
     */
    private Switch sw_status;
    private RelativeLayout btn_menu;
    /**
     * Session stores the logged-in user; user is read once in onCreate and written back after a
     * status change or a supplier fetch.
     */
    private Session session;
    private User user;
    private Resources res;
    /**
     * Single slot for the error dialog. Every code path that builds a new dialog cancels the one
     * held here first, so the dialogs built in this class never stack.
     */
    private AlertDialog alertDialog;
    private RelativeLayout rl_delivery_panel;
    /**
     * Set in onMapReady; until then the marker, route and camera code skips drawing wherever it
     * checks for null.
     */
    private GoogleMap map;
    private CustomMap mapView;
    /**
     * Markers for the car, the drop-off (client) and the pickup (supplier) points. Each is created
     * on first use and moved afterwards; the client and supplier markers are removed and nulled
     * when no order is active so the next order recreates them.
     */
    private Marker deliveryBoyMarker;
    private Marker clientMarker;
    private Marker supplierMarker;
    /**
     * Travel mode for directions; createTrace lowercases it, so "Driving" becomes mode=driving in
     * the URL.
     */
    private String mySelectedTag = "Driving";
    /**
     * Zoom used for every camera move. The camera idle listener overwrites it after a move that
     * the custom map view flagged, so a zoom the driver chose persists.
     */
    private float zoom = 17;
    /**
     * Replaced by each successful active order fetch and shared by reference with the active order
     * list popup.
     */
    private List<OrderRequest> activeOrders = new ArrayList<>();
    /**
     * Pending orders from the latest fetch. checkFlashList compares a new response against this
     * previous value to find orders not seen before.
     */
    private List<OrderRequest> pendingOrders = new ArrayList<>();
    /**
     * Queue of newly seen pending orders in arrival order. Index 0 is the one on offer while
     * activeFlash is set.
     */
    private List<OrderRequest> flashList = new ArrayList<>();
    /**
     * True while the camera tracks the car. A map gesture and the store and client buttons clear
     * it; the follow button sets it again.
     */
    private boolean followDeliveryBoy = true;
    /**
     * Current and previous car positions; updateItemLocation computes the marker's heading from
     * the pair.
     */
    private LatLng deliveryBoyPosition;
    private LatLng previousPosition;
    private RelativeLayout rl_active_order;
    /**
     * Handle of the drawn route; clearPolyline removes it before another route is requested.
     */
    private Polyline polylineFinal;
    private TextView tv_orderNo;
    private TextView tv_deliveryAddress_line;
    private TextView tv_pickupAddress_line;
    private TextView tv_contactPerson;
    private TextView tv_phoneNo;
    private TextView tv_extraInfo;
    private TextView tv_status_time;
    public LinearLayout rl_payment_panel;
    private TextView tv_payment_type;
    private TextView tv_total;
    private Supplier supplier;
    private int delay = 10000;   // delay for 10 sec.
    /**
     * Popup that offers activeFlash for accept or decline; reused and refreshed while it is still
     * shown.
     */
    private DeliveryPendingOrderPopup deliveryPendingOrderPopup;
    private SwipeLayout item_delivery_active_order_parent;
    private RelativeLayout rl_pending_orders_button;
    private TextView activeOrdersCount;
    private TextView pendingOrdersCount;
    private RelativeLayout rl_details_panel;
    private DeliveryActiveOrderListPopup deliveryActiveOrderListPopup;
    private DeliveryPendingOrderListPopup deliveryPendingOrderListPopup;
    /**
     * Pending order currently on offer. While it is set playFlashList leaves the popup alone; null
     * lets the next queued order be shown.
     */
    private OrderRequest activeFlash;
    /**
     * Order whose details, markers and route are shown. Chosen from activeOrders by
     * getActiveOrders or by the driver in the list popup, and null when none is active.
     */
    private OrderRequest activeOrderRequest;

    /**
     * Binds the views, restores the online state from the stored user, obtains the supplier
     * settings, starts both order fetches and the map request, then subscribes to location
     * changes. The order fetches and the map are asynchronous, so either may finish first and each
     * part copes with the other still missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = ((ApplicationContext) getApplicationContext());
        setContentView(R.layout.activity_delivery_requests);
        // Inherited threshold for location updates, set to 100 before the location listener below
        // is attached.
        minDistanceUpdateLocation = 100;

        Activity _activity = ((ApplicationContext) getApplicationContext()).getCurrentActivity();
        CustomActivityListener mCustomListener = new CustomActivityListener();
        mCustomListener.setOnActivityListener((OnCustomActivityListener) _activity);

        // Ended by populateOrder after the first active order response or by onMapReady, whichever
        // runs first.
        showProgress("","Loading...");

        tv_status = findViewById(R.id.tv_status);
        sw_status = findViewById(R.id.sw_status);
        btn_menu = findViewById(R.id.btn_menu);
        rl_active_order = findViewById(R.id.rl_active_order);
        item_delivery_active_order_parent = findViewById(R.id.item_delivery_active_order_parent);
        tv_orderNo = findViewById(R.id.tv_orderNo);
        tv_deliveryAddress_line = findViewById(R.id.tv_deliveryAddress_line);
        tv_pickupAddress_line = findViewById(R.id.tv_pickupAddress_line);
        tv_contactPerson = findViewById(R.id.tv_contactPerson);
        tv_phoneNo = findViewById(R.id.tv_phoneNo);
        tv_extraInfo = findViewById(R.id.tv_extraInfo);
        rl_details_panel = findViewById(R.id.rl_details_panel);
        tv_status_time = findViewById(R.id.tv_status_time);
        btnPickup = findViewById(R.id.btnPickup);
        btnCommit = findViewById(R.id.btnCommit);
        rl_pending_orders_button = findViewById(R.id.rl_pending_orders_button);
        activeOrdersCount = findViewById(R.id.activeOrdersCount);
        pendingOrdersCount = findViewById(R.id.pendingOrdersCount);
        rl_payment_panel = findViewById(R.id.rl_payment_panel);
        tv_payment_type = findViewById(R.id.tv_payment_type);
        tv_total = findViewById(R.id.tv_total);
        rl_delivery_panel = findViewById(R.id.rl_delivery_panel);
        // Tapping the delivery panel loads the full active order and opens it in
        // DeliveryOrderView.
        rl_delivery_panel.setOnClickListener(view -> viewActiveOrder(view));
        item_delivery_active_order_parent.setOnClickListener(view -> toggleActiveOrder(view));

        session = new Session(context);
        user = session.getUser();
        res = getResources();
        mapView = findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);

        // The switch starts on only when the stored status is online; every other or missing
        // status leaves it off, and updateStatusText then sets the label and colour from it.
        if (user != null && user.status != null && user.status.statusID == StatusEnum.online){
            sw_status.setChecked(true);
        }
        updateStatusText();

        // The menu button opens the PopupLogin activity.
        btn_menu.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), PopupLogin.class);
            startActivity(i);
        });

        // populateOrder chooses action buttons from the supplier's status dependencies. A supplier
        // already in the stored user is used directly; otherwise it is fetched by organizationID
        // and stays null until the response arrives.
        if (user != null) {
            if (user.supplier == null){
                getSupplierDetails(user.organizationID);
            }
            else {
                this.supplier = user.supplier.cloneObject();
            }
        }

        // Both fetches usually finish before the map exists; markers skip drawing while map is
        // null, and onMapReady draws them once it arrives.
        getActiveOrders();
        getPendingOrders();
        mapInit();

        locationVariableListener = new LocationVariable();
        // Every location change creates or moves the car marker and then uploads the position.
        // The marker is created lazily because the map may become ready after the first fix.
        locationVariableListener.setValueChangeListener(new LocationVariable.onValueChangeListener() {
            @Override
            public void onChange(LocationParameters locationParameters) {
                // Stores the fix in the inherited location field that the marker and camera
                // methods read.
                location = locationParameters.location;
                if(deliveryBoyMarker == null)
                    createLocationMarker();
                else
                    updateItemLocation(false);
                // Runs on every fix, whether or not an order is active; the upload then carries no
                // order ID.
                updateDeliveryBoyLocation();
            }
        });

    }

    /**
     * Runs the inherited permission check, then, only when fine location is granted and the map
     * exists, turns the map's built-in my-location layer off; the car marker drawn by this class
     * stands for the position.
     */
    public void enableMyLocationIfPermitted() {

        checkLocationPermission();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            if (this.map == null) return;
            this.map.setMyLocationEnabled(false);
        }
    }

    /**
     * When the location request screen returns with any result other than cancel, the map's
     * location setting is applied again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityRequestCode.REQUEST_LOCATION.getActivityRequestCode()){
            if(resultCode != Activity.RESULT_CANCELED) {
                enableMyLocationIfPermitted();
            }
        }
    }

    /**
     * Answer to the location permission request. With a grant and a ready map the built-in
     * my-location layer is set off; an empty result array, a denial or a null map leave everything
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // setMyLocationEnabled requires a location permission at call time, so this
                    // returns when neither fine nor coarse location is held.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (this.map == null) return;
                    this.map.setMyLocationEnabled(false);

                }
                return;
            }
        }
    }

    /**
     * Gives the custom map view the screen size in pixels, then requests the GoogleMap; onMapReady
     * receives it later on the main thread.
     */
    private void mapInit() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mapView.mapHeight = displayMetrics.heightPixels;
        mapView.mapWidth = displayMetrics.widthPixels;

        mapView.getMapAsync(this);
    }

    /**
     * Draws the drop-off, pickup and car markers for the current state and points the camera. In
     * this class it is called from onMapReady only when the fix is not exactly 0,0.
     */
    public void populateMap(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // map is used without a null check here, so this method needs onMapReady to have set
            // it.
            this.map.setMyLocationEnabled(false);
        }

        createCustomerMarker();
        createSupplierMarker();
        createLocationMarker();
    }

    /**
     * Adds or moves the drop-off marker at the active order's delivery location, titled with the
     * contact name or empty. It returns without change when no order is active, the delivery
     * address or its location is missing, or the map is not ready, so callers may call it at any
     * time.
     */
    private void createCustomerMarker() {
        if (activeOrderRequest == null)
            return;
        if (activeOrderRequest.deliveryAddress == null || activeOrderRequest.deliveryAddress.location == null) return;
        if (map == null || mapView == null) return;
        if(clientMarker == null){
            MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(
                                                    activeOrderRequest.deliveryAddress.location.getLatitude(),
                                                    activeOrderRequest.deliveryAddress.location.getLongitude()))
                                            .title(activeOrderRequest.contactInfo != null ?  activeOrderRequest.contactInfo.getName() : "")
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dropoff_bmp))
                                            .draggable(false)
                                            .visible(true);
            clientMarker = map.addMarker(markerOptions);
        }
        else{
            clientMarker.setPosition(new LatLng(
                    activeOrderRequest.deliveryAddress.location.getLatitude(),
                    activeOrderRequest.deliveryAddress.location.getLongitude()));
            clientMarker.setTitle(activeOrderRequest.contactInfo != null ?  activeOrderRequest.contactInfo.getName() : "");
        }
    }

    /**
     * Same steps as createCustomerMarker but for the pickup location, with the pickup icon and an
     * empty title.
     */
    private void createSupplierMarker() {
        if (activeOrderRequest == null)
            return;
        if (activeOrderRequest.pickupAddress == null || activeOrderRequest.pickupAddress.location == null) return;
        if (map == null || mapView == null) return;
        if(supplierMarker == null){
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(
                            activeOrderRequest.pickupAddress.location.getLatitude(),
                            activeOrderRequest.pickupAddress.location.getLongitude()))
                    .title("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_location_bmp))
                    .draggable(false)
                    .visible(true);
            supplierMarker = map.addMarker(markerOptions);
        }
        else{
            supplierMarker.setPosition(new LatLng(
                    activeOrderRequest.pickupAddress.location.getLatitude(),
                    activeOrderRequest.pickupAddress.location.getLongitude()));
            supplierMarker.setTitle("");
        }
    }

    /**
     * Adds or moves the car marker at the last fix, then points the camera at the current zoom.
     * With a fix it centres on the car; without one it uses the pickup point for employee
     * accounts, else the delivery point for user-mode accounts, and leaves the camera alone when
     * neither applies.
     */
    private void createLocationMarker() {
        if (location != null && map != null && mapView != null) {
            if(deliveryBoyMarker == null){
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .title(user != null ? user.getFullName() : "")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_top_view_bmp))
                        .draggable(false)
                        .visible(true);
                deliveryBoyMarker = map.addMarker(markerOptions);
            }
            else{
                deliveryBoyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                deliveryBoyMarker.setTitle(user != null ? user.getFullName() : "");
            }
        }
        if (this.map != null && mapView != null) {
            if (location != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));
            else {
                if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                    if(activeOrderRequest != null) {
                        if (activeOrderRequest.pickupAddress != null && activeOrderRequest.pickupAddress.location != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activeOrderRequest.pickupAddress.location.getLatitude(), activeOrderRequest.pickupAddress.location.getLongitude()), zoom));
                            // Returns so the user-mode branch below cannot move the camera a
                            // second time.
                            return;
                        }
                    }
                }
                if(user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                    if(activeOrderRequest != null) {
                        if (activeOrderRequest.deliveryAddress != null && activeOrderRequest.deliveryAddress.location != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activeOrderRequest.deliveryAddress.location.getLatitude(), activeOrderRequest.deliveryAddress.location.getLongitude()), zoom));
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the inherited latitude and longitude, with the active order's ID when there is one, to
     * the delivery location endpoint. Only the newest upload matters: one still running under the
     * same key is cancelled, and neither the response nor a failure changes any state.
     */
    private void updateDeliveryBoyLocation() {

        // Each request builds its own Retrofit client and service and sends the authorization
        // header map from ApiHandler.
        Map<String, String> queries = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(this).create(DeliveryClient.class);
        DeliveryProcessorRequest model = new DeliveryProcessorRequest();
        if(activeOrderRequest != null)
            model.articleOrderRequestID = activeOrderRequest.articleOrderRequestID;
        model.latitude = latitude;
        model.longitude = longitude;
        String json = new Gson().toJson(model);

        Call<BaseResponse> call = deliveryClient.UpdateLocation(queries, model);

        // Retrofit reports a cancelled call through its onFailure, which for this upload does
        // nothing.
        if (calls != null && calls.containsKey("updateUserLocation")) {
            Call prevCall = calls.get("updateUserLocation");
            if (!prevCall.isCanceled())
                prevCall.cancel();
        }
        // Registered after the cancel, so the key names the newest upload.
        calls.put("updateUserLocation", call);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() == null || !response.isSuccessful()) {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {

            }

        });
    }

    /**
     * Configures the map once it exists. Markers are drawn only when a fix has a non-zero latitude
     * or longitude. A fix at exactly 0,0 is not drawn here, and the location listener draws it
     * instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored first so the marker and camera methods, which all test map for null, can draw
        // from here on.
        this.map = googleMap;

        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setCompassEnabled(true);

        // Applies the JSON map style kept in the raw resources.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.delivery_boy_style_map));

        enableMyLocationIfPermitted();

        // A position of exactly 0,0 is treated as no fix and skips the initial population.
        if(longitude != 0 || latitude != 0)
            populateMap();

        // onMarkerClick returns false, so the map's default marker tap handling still runs.
        this.map.setOnMarkerClickListener(this);

        // Keeps the zoom the camera settled at. The custom view's cameraIsMoving flag gates this,
        // and it is reset here so a single move is recorded once.
        this.map.setOnCameraIdleListener(() -> {
            if (!mapView.cameraIsMoving)
                return;
            mapView.cameraIsMoving = false;
            zoom = this.map.getCameraPosition().zoom;
        });

        // Only a camera move started by a user gesture turns off following. The follow button
        // turns it back on.
        this.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                    followDeliveryBoy = false;
            }
        });

        // Ends the loading indicator started in onCreate.
        dismissProgress();
    }

    /**
     * Requests a route from the car through the pickup point to the drop-off, only when all three
     * markers exist. The old line is removed first, so with any marker missing the map shows no
     * route; otherwise the download and parse run as AsyncTasks and end in AddPolyline.
     */
    public void createTrace() {

        clearPolyline();
        LatLng source = null;
        LatLng destination = null;

        if(deliveryBoyMarker != null && clientMarker != null && supplierMarker != null) {

            source = deliveryBoyMarker.getPosition();
            destination = clientMarker.getPosition();

            List<LatLng> wayPoints = new ArrayList<>();

            if (supplierMarker != null)
                wayPoints.add(supplierMarker.getPosition());
            // The pickup point is passed as a via waypoint, so the route passes it without
            // splitting into separate legs.
            String url = getDirectionsUrl(source, destination, wayPoints, mySelectedTag.toLowerCase());
            if (url != null) {
                DownloadTask downloadTask = new DownloadTask();
                // Start downloading json data from Google Directions API
                downloadTask.execute(url);
            }
        }
    }

    /**
     * Records this screen as the current activity, then forwards the lifecycle to the MapView,
     * which needs each lifecycle call to render and release resources.
     */
    @Override
    public void onResume() {
        applicationContext.setCurrentActivity(this);
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
        mapView.onPause();
    }

    /**
     * Releases the current-activity slot before the super call, then destroys the map view.
     */
    @Override
    public void onDestroy() {

        clearReferences();

        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Clears the application's current activity and finishes only when that activity is this
     * screen, so a newer activity that registered itself is kept.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * Forwards low memory to the MapView, which must receive it like the other lifecycle calls.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Returning false lets the map do its default marker tap handling, showing the title and
     * centring on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Downloads the directions JSON off the main thread and hands the text to a ParserTask. When
     * the download throws, the text is empty, JSONObject rejects it, and no route is drawn.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Adds the route line and keeps its handle for clearPolyline; createTrace clears the previous
     * line before each new download starts.
     */
    public void AddPolyline(PolylineOptions polylineOptions) {
        polylineFinal = map.addPolyline(polylineOptions);
    }

    /**
     * Removes the drawn route and forgets its handle; with no route it does nothing.
     */
    private void clearPolyline() {
        if (polylineFinal != null) {
            polylineFinal.remove();
            polylineFinal = null;
        }
    }

    /**
     * Parses the directions JSON in the background with DirectionsJSONParser into routes, each a
     * list of maps holding "lat" and "lng" strings, then on the main thread builds a red,
     * 12-pixel, geodesic polyline from them.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                routes = parser.parse(jObject);

            } catch (Exception e) {
                // A parse failure leaves routes null, which onPostExecute treats as nothing to
                // draw.
                e.printStackTrace();
            }

            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {

            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();

            // A null or empty result draws nothing, leaving the map without a route since
            // createTrace already cleared it.
            if (result != null && result.size() > 0) {

                // Options are rebuilt for each route, so only those built from the last route
                // reach AddPolyline.
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    List<HashMap<String, String>> path = result.get(i);

                    // Each path's entries from index 2 onward become points.
                    for (int j = 2; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    lineOptions.addAll(points);
                    lineOptions.width(12);
                    lineOptions.color(Color.RED);
                    lineOptions.geodesic(true);

                }

                AddPolyline(lineOptions);
            }

        }
    }

    /**
     * Click handler for the status switch; sends the state the switch has just been set to.
     */
    public void onStatusChanged(View view) {
        updateUserStatus(sw_status.isChecked());
    }

    /**
     * Sends the Online or Offline statusID to the user status endpoint and cancels a status call
     * still running. On success the switch is set to orig and the returned status is stored in the
     * session user; on an error the switch returns to !orig and a dialog may offer a retry.
     */
    public void updateUserStatus(final boolean orig) {

        Map<String, String> queries = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        UserClient userClient = mRetrofitClient.getClient(this).create(UserClient.class);
        // The status sent comes from orig, not from the switch as it is now, so a retry sends
        // the originally requested status.
        Integer statusID = orig ? StatusEnum.Online.getStatusID() : StatusEnum.Offline.getStatusID();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("statusID", statusID);

        Call<BaseResponse<Status>> call = userClient.updateStatus(queries, jsonObject);

        // Only one status change runs at a time; a quick second toggle cancels the first.
        if (calls != null && calls.containsKey("updateUserStatus")) {
            Call prevCall = calls.get("updateUserStatus");
            if (!prevCall.isCanceled())
                prevCall.cancel();
        }

        calls.put("updateUserStatus", call);

        call.enqueue(new Callback<BaseResponse<Status>>() {
            @Override
            public void onResponse(Call<BaseResponse<Status>> call, Response<BaseResponse<Status>> response) {

                // Any response, even an error response, shows the network is reachable.
                setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful()) {
                    // The label is refreshed only on success, so a failed change leaves the old
                    // text in place while the switch reverts. After a retry the switch is set back
                    // to orig.
                    sw_status.setChecked(orig);
                    updateStatusText();
                    if (user != null) {
                        // The returned Status replaces the user's status and is saved to the
                        // session, so onCreate restores the switch from it next time.
                        user.status = response.body().payload;
                        session.setUser(user);

                    }
                } else {

                    if (response.errorBody() != null) {
                        // Puts the switch back to its state before the toggle.
                        sw_status.setChecked(!orig);
                        JSONObject jObjError =  ApiHandler.getJsonObject(response.errorBody());
                        // The dialog is built only when ApiHandler.isAuthenticated returns true
                        // for the error body.
                        if(ApiHandler.isAuthenticated(jObjError, DeliveryRequests.this)) {
                            if (alertDialog != null)
                                alertDialog.cancel();

                            // The message comes from the error body's message field, falling back
                            // to the connection_lost string.
                            alertDialog = new AlertDialog.Builder(DeliveryRequests.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            updateUserStatus(orig);
                                        }
                                    })
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();

                            // The dialog is shown only while the activity is not finishing.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Status>> call, Throwable t) {

                // Reverts even when the call was cancelled by a newer status request. Example:
                // switching on then off quickly cancels the first call (orig true), which sets the
                // switch to false, matching the second request still running.
                if(sw_status != null)
                    sw_status.setChecked(!orig);

                if(call.isCanceled())
                    return;

                // Marks the app offline; the dialog below is still built when t is an IOException.
                if (t instanceof NoConnectivityException) {

                    setNetworkConnectivity(false);

                }

                if (t instanceof IOException) {

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryRequests.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("Your status could not be changed!")
                            .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // The retry sends orig again rather than reading the switch,
                                    // which has just been reverted.
                                    updateUserStatus(orig);
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the active orders and reconciles activeOrderRequest with them. A kept selection is
     * swapped for the fresh copy with the same ID; if it is gone or none was chosen, the first
     * order becomes active; an empty or null list clears it. The route is rebuilt only when the
     * selection changes, and errors retry after attemptInterval.
     */
    public void getActiveOrders() {

        Map<String, String> queries = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(this).create(DeliveryClient.class);
        Call<OrderRequestGrouped> call = deliveryClient.DeliveryActiveOrders(queries, null, null,null, null,null,true);

        if (calls != null && calls.containsKey("getActiveOrders")) {
            Call prevCall = calls.get("getActiveOrders");
            if (!prevCall.isCanceled())
                prevCall.cancel();
        }
        // Cancelling the older fetch makes its onFailure see a cancelled call, which returns
        // without scheduling a retry.
        calls.put("getActiveOrders", call);

        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {

                setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful()) {
                    // Replaces the list; an open active list popup is given the new list as well.
                    activeOrders = response.body().data;
                    if(deliveryActiveOrderListPopup != null)
                        deliveryActiveOrderListPopup.refreshList(activeOrders);
                    if(activeOrders != null && activeOrders.size() > 0) {
                        // Looks up the selected order by articleOrderRequestID, giving the fresh
                        // copy or null when the server no longer lists it.
                        if (activeOrderRequest != null)
                            activeOrderRequest = Util.getOrderRequest(activeOrders, activeOrderRequest.articleOrderRequestID);
                        // When the same order is still present only the panel and markers refresh;
                        // the route is left as it was.
                        if (activeOrderRequest != null)
                            populateOrder();
                        else {
                            // Example: a selected order 12 missing from a new list [15, 18] makes
                            // 15 active, fills the panel and redraws the route.
                            activeOrderRequest = activeOrders.get(0);
                            populateOrder();
                            activeOrderRequestChanged();
                        }
                    }
                    else {
                        // Cleared before activeOrderRequestChanged so the pickup and drop-off
                        // markers are removed, and before populateOrder so the panel hides.
                        activeOrderRequest = null;
                        activeOrderRequestChanged();
                        populateOrder();
                    }
                    if (activeOrders != null && activeOrders.size() > 0) {
                        // The badge shows the count of active orders and is hidden when there are
                        // none.
                        activeOrdersCount.setText(String.valueOf(activeOrders.size()));
                        activeOrdersCount.setVisibility(View.VISIBLE);
                    } else {
                        clearPolyline();
                        activeOrdersCount.setVisibility(View.GONE);
                    }
                } else {

                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if(ApiHandler.isAuthenticated(jObjError, DeliveryRequests.this)) {
                            // A call cancelled by a newer fetch does not schedule a retry.
                            if (call.isCanceled())
                                return;
                            // The retry is registered under a fixed key in runnableMap, so
                            // repeated failures reuse one named runnable rather than stacking
                            // unnamed ones.
                            handler.postDelayed(Util.setRunnable(runnableMap, "getActiveOrdersRunnable", new Runnable() {
                                public void run() {
                                    getActiveOrders();
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
                if (call.isCanceled())
                    return;

                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                }

                // Only I/O failures such as a lost connection schedule a retry; other throwables
                // end the attempt.
                if (t instanceof IOException){

                    handler.postDelayed(Util.setRunnable(runnableMap, "getActiveOrdersRunnable", new Runnable() {
                        public void run() {
                            getActiveOrders();
                        }
                    }), attemptInterval);
                }
            }

        });
    }

    /**
     * Fetches the pending orders, queues newly seen ones for the offer popup, then updates the
     * list, any open list popup and the badge. Errors retry after attemptInterval under their own
     * runnable key, separate from the active order retry.
     */
    public void getPendingOrders() {

        Map<String, String> queries = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(this).create(DeliveryClient.class);
        Call<OrderRequestGrouped> call = deliveryClient.DeliveryPendingOrders(queries, null, null,null, null,null, true);

        if (calls != null && calls.containsKey("getPendingOrders")) {
            Call prevCall = calls.get("getPendingOrders");
            if (!prevCall.isCanceled())
                prevCall.cancel();
        }
        calls.put("getPendingOrders", call);

        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {

                setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful()) {
                    // Must run before the assignment below, because it compares the response with
                    // the previous pendingOrders; once replaced, every order would count as known
                    // and nothing would be queued.
                    checkFlashList(response.body().data);
                    pendingOrders = response.body().data;
                    if(deliveryPendingOrderListPopup != null)
                        deliveryPendingOrderListPopup.refreshList(pendingOrders);
                    // The badge shows the count of pending orders and is hidden when the list is
                    // empty or null.
                    if (pendingOrders != null && pendingOrders.size() > 0) {
                        pendingOrdersCount.setVisibility(View.VISIBLE);
                        pendingOrdersCount.setText(String.valueOf(pendingOrders.size()));
                    } else {
                        pendingOrdersCount.setVisibility(View.GONE);
                    }
                } else {

                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if(ApiHandler.isAuthenticated(jObjError, DeliveryRequests.this)) {
                            if (call.isCanceled())
                                return;
                            handler.postDelayed(Util.setRunnable(runnableMap, "getPendingOrdersRunnable", new Runnable() {
                                public void run() {
                                    getPendingOrders();
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
                if (call.isCanceled())
                    return;

                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                }

                if (t instanceof IOException){

                    handler.postDelayed(Util.setRunnable(runnableMap, "getPendingOrdersRunnable", new Runnable() {
                        public void run() {
                            getPendingOrders();
                        }
                    }), attemptInterval);
                }
            }

        });
    }

    /**
     * Syncs the offer queue with a new pending list. Queued orders the server no longer lists are
     * dropped, clearing activeFlash if it was one of them; then orders absent from the previous
     * pendingOrders are appended. On the first fetch the previous list is empty, so every pending
     * order is queued; a null list changes nothing, yet the popup is still updated.
     */
    private void checkFlashList(List<OrderRequest> newPendingOrders) {
        List<OrderRequest> toBeRemoved = new ArrayList<>();
        if(newPendingOrders != null) {
            if(this.flashList != null) {
                for (OrderRequest order : this.flashList) {
                    // Example: previous list [1, 2], queue [2], new list [2, 3]: order 2 is still
                    // listed and stays; order 3 is new and is appended, giving [2, 3].
                    OrderRequest serverOrder = Util.getOrderRequest(newPendingOrders, order.articleOrderRequestID);
                    if (serverOrder == null)
                        toBeRemoved.add(order);
                }
            }
            if(toBeRemoved.size() > 0){
                for (OrderRequest order:toBeRemoved) {
                    // Clearing activeFlash lets playFlashList offer the next queued order instead
                    // of the one withdrawn.
                    if(activeFlash != null && activeFlash.articleOrderRequestID.equals(order.articleOrderRequestID))
                        activeFlash = null;
                    this.flashList.remove(order);
                }
            }

            for (OrderRequest order:newPendingOrders) {
                OrderRequest localOrder = Util.getOrderRequest(this.pendingOrders, order.articleOrderRequestID);
                if (localOrder == null)
                    this.flashList.add(order);
            }
        }

        playFlashList();
    }

    /**
     * Offers the head of flashList when nothing is on offer. A popup still on screen is refreshed
     * with the new order instead of reopened, and an empty queue dismisses it. While activeFlash
     * is set nothing happens, so the current offer stays until answered or withdrawn by the
     * server.
     */
    private void playFlashList() {

        if(this.activeFlash == null) {
            if(this.flashList != null && this.flashList.size() > 0){
                this.activeFlash = flashList.get(0);
                // A new popup is built only when none is showing; otherwise the visible one
                // switches to the new offer.
                if(deliveryPendingOrderPopup == null || !deliveryPendingOrderPopup.isShown()) {
                    deliveryPendingOrderPopup = new DeliveryPendingOrderPopup();
                    deliveryPendingOrderPopup.cancelable=false;
                    deliveryPendingOrderPopup.activeOrder=this.activeFlash;
                    deliveryPendingOrderPopup.supplier=this.supplier;
                    // After the popup closes, a non-null choice refreshes both lists and null
                    // refreshes only the pending list.
                    deliveryPendingOrderPopup.mListener = new OnSelectedValueChangeListener<OrderRequest>() {
                        @Override
                        public void onSelectedValueChange(Object obj) {
                            deliveryPendingOrderPopup.dismiss();
                            if(obj != null) {
                                getActiveOrders();
                                getPendingOrders();
                            }
                            else {
                                getPendingOrders();
                            }
                        }

                        @Override
                        public void onSelectedValueChange(Object object, View view) {

                        }
                    };

                    // Anchored to the pending orders button.
                    deliveryPendingOrderPopup.showPopupWindow(rl_pending_orders_button);
                }
                else {
                    deliveryPendingOrderPopup.refresh(this.activeFlash);
                }
            }
            else {
                if(deliveryPendingOrderPopup != null && deliveryPendingOrderPopup.isShown()) {
                    deliveryPendingOrderPopup.dismiss();
                }
            }
        }
    }

    /**
     * Moves past the offer just answered: removes index 0, which playFlashList took as
     * activeFlash, then offers the next. It relies on activeFlash still being the queue's first
     * element.
     */
    private void playNextFlashList() {
        if (this.activeFlash != null) {
            this.flashList.remove(0);
        }
        this.activeFlash = null;
        playFlashList();
    }

    /**
     * The label and colour follow the switch, not the server, so callers set the switch before
     * calling this.
     */
    private void updateStatusText() {

        StatusEnum statusEnum = sw_status.isChecked() ? StatusEnum.Online : StatusEnum.Offline;
        tv_status.setText(statusEnum.getStatus());
        tv_status.setTextColor(ContextCompat.getColor(this, sw_status.isChecked() ? R.color.online : R.color.offline) );
    }

    /**
     * Moves the car marker to the last fix and turns it toward the direction of travel. The camera
     * follows when following is on and either the car has left the visible area or repeat is true.
     * Without a fix it does nothing; without a map only the positions are recorded.
     */
    private void updateItemLocation(boolean repeat) {

        if (location != null) {
            deliveryBoyPosition = new LatLng(location.getLatitude(), location.getLongitude());
            if (this.map != null && mapView != null) {
                if (deliveryBoyMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(deliveryBoyPosition)
                            .title(user != null ? user.getFullName() : "")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_top_view_bmp))
                            .draggable(false)
                            .visible(true);
                    deliveryBoyMarker = map.addMarker(markerOptions);
                }

                // The first fix has no previous one, so no heading is set. Example: an angle of 90
                // from calculateAngle with a camera bearing of 30 gives a rotation of 60, keeping
                // the icon aligned on a rotated map.
                if (previousPosition != null) {
                    deliveryBoyMarker.setRotation((float)(Util.calculateAngle(deliveryBoyPosition, previousPosition) - map.getCameraPosition().bearing));
                    // Anchoring at the icon centre makes the rotation turn the car about its
                    // middle.
                    deliveryBoyMarker.setAnchor(0.5F, 0.5F);
                }
                deliveryBoyMarker.setPosition(deliveryBoyPosition);
                // Example: with following on and the car still on screen, a normal fix only moves
                // the marker; a fix off screen, or the follow button with repeat true, animates
                // the camera to the car.
                if ((!map.getProjection()
                        .getVisibleRegion().latLngBounds.contains(deliveryBoyPosition) && followDeliveryBoy) || (followDeliveryBoy && repeat == true)) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(deliveryBoyPosition, zoom));
                }
            }

            // Stored even when the map is missing, so the next heading is measured from the latest
            // fix.
            previousPosition = deliveryBoyPosition;
        }
    }

    /**
     * Builds a Directions request URL, or returns null when origin or destination is null.
     * Example: origin 1.5,2.5, destination 3.0,4.0, one waypoint 5.0,6.0 and mode driving give
     * origin=1.5,2.5&destination=3.0,4.0&sensor=false&mode=driving&waypoints=via:5.0,6.0, followed
     * by the key parameter.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, List<LatLng> wayPoints, String mode) {

        String str_origin = null;
        String str_dest = null;
        String str_wayPoints = null;
        String str_mode = null;
        String parameters = null;
        String output = "json";
        String url = null;

        // Origin of route
        if (origin != null && dest != null) {
            str_origin = "origin=" + origin.latitude + "," + origin.longitude;

            // Destination of route
            str_dest = "destination=" + dest.latitude + "," + dest.longitude;

            // Waypoints
            if (wayPoints != null && wayPoints.size() > 0) {
                List<String> strings = new ArrayList<String>();
                for (LatLng point : wayPoints) {
                    strings.add(point.latitude + "," + point.longitude);
                }
                // Two points a and b become waypoints=via:a|via: b.
                str_wayPoints = "waypoints=via:" + TextUtils.join("|via: ", strings);
            }

            // Mode
            str_mode = "mode=" + mode;
            // Building the parameters to the web service
            parameters = str_origin + "&" + str_dest + "&sensor=false&" + str_mode;

            // The waypoints parameter is appended only when at least one waypoint was given.
            if (str_wayPoints != null && !str_wayPoints.equals(""))
                parameters = parameters + "&" + str_wayPoints;

            // Building the url to the web service
            url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        }

        return url;
    }

    /**
     * Reads the whole response body into one string; readLine strips line breaks, so the lines are
     * joined without them. An error inside the try is logged and leaves the result empty.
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
     * Fills the active order panel from activeOrderRequest, or hides it when null. Action buttons
     * are hidden first and then at most one is shown, chosen by the supplier's status dependency
     * for the order's operation mode. Ends by placing the pickup and drop-off markers.
     */
    private void populateOrder(){

        // Also ends the loading indicator left by onCreate or an order action.
        dismissProgress();

        if (activeOrderRequest != null) {
            rl_active_order.setVisibility(View.VISIBLE);
            tv_deliveryAddress_line.setText(activeOrderRequest.deliveryAddress.getAddressLine1());
            // Without a pickup address the organization title stands in for the pickup line.
            tv_pickupAddress_line.setText(activeOrderRequest.pickupAddress != null ? activeOrderRequest.pickupAddress.getAddressLine1() : activeOrderRequest.organization.title);
            tv_contactPerson.setText(activeOrderRequest.contactInfo != null ? activeOrderRequest.contactInfo.getName() : "");
            tv_phoneNo.setText(activeOrderRequest.contactInfo != null && activeOrderRequest.contactInfo.phone != null ? activeOrderRequest.contactInfo.phone : "");
            tv_orderNo.setText(activeOrderRequest.articleOrderRequestID != null ? activeOrderRequest.articleOrderRequestID.toString() : "");
            // The time shows the pickup time until the order is picked up, then the delivery time,
            // else the due date. Example: a pickup at 14:30 seen at 14:00 shows 14:30; seen at
            // 14:45 it shows ASAP.
            if (activeOrderRequest.status.statusID != StatusEnum.pickedUp && activeOrderRequest.deliveryInfo != null && activeOrderRequest.deliveryInfo.assignOrder != null && activeOrderRequest.deliveryInfo.assignOrder.pickupTime != null){
                tv_status_time.setText(activeOrderRequest.deliveryInfo.assignOrder.pickupTime.getTime() >= new Date().getTime() ? Util.formatDate(activeOrderRequest.deliveryInfo.assignOrder.pickupTime, "HH:mm") : "ASAP");
            }
            else if (activeOrderRequest.deliveryInfo != null && activeOrderRequest.deliveryInfo.assignOrder != null && activeOrderRequest.deliveryInfo.assignOrder.deliveryTime != null){
                tv_status_time.setText(activeOrderRequest.deliveryInfo.assignOrder.deliveryTime.getTime() >= new Date().getTime() ? Util.formatDate(activeOrderRequest.deliveryInfo.assignOrder.deliveryTime, "HH:mm") : "ASAP");
            }
            else {
                tv_status_time.setText(activeOrderRequest.dueDate != null ? (activeOrderRequest.dueDate.getTime() >= new Date().getTime() ? Util.formatDate(activeOrderRequest.dueDate, "HH:mm") : "ASAP") : "");
            }
            if (activeOrderRequest.extraInfo != null) {
                tv_extraInfo.setText(activeOrderRequest.extraInfo);
                tv_extraInfo.setVisibility(View.VISIBLE);
            }
            else {
                tv_extraInfo.setVisibility(View.GONE);
            }

            // The lambdas read the field when clicked, so a click acts on whichever order is
            // active at that moment.
            btnPickup.setOnClickListener(view -> pickupOrder(activeOrderRequest));
            btnCommit.setOnClickListener(view -> commitOrder(activeOrderRequest));

            // Hidden first so an order whose status maps to no case shows neither button.
            btnCommit.setVisibility(View.GONE);
            btnPickup.setVisibility(View.GONE);

            // Status, supplier, its properties, operation mode and dependency list must all be
            // present; otherwise no button shows.
            if(activeOrderRequest.status != null && this.supplier != null && this.supplier.properties != null && this.supplier.properties.operationMode != null && this.supplier.properties.operationMode.statusDependencies != null) {
                StatusDependency statusDependency = Util.getStatusDependency(this.supplier.properties.operationMode.statusDependencies, activeOrderRequest.operationMode);
                if(statusDependency != null && statusDependency.statuses != null) {
                    // Maps the order's status code through the dependency to a related status
                    // name, which selects the button below.
                    String relatedStatus = Util.getRelatedStatus(statusDependency.statuses, activeOrderRequest.status.code);

                    if(relatedStatus != null) {
                        switch (relatedStatus) {
                            case "Committed": {
                                btnCommit.setVisibility(View.VISIBLE);
                                break;
                            }
                            case "PickedUp": {
                                btnPickup.setVisibility(View.VISIBLE);
                                // While pickup is the next action, the contact shown is the pickup
                                // contact instead of the customer.
                                if (activeOrderRequest.pickupAddress != null && activeOrderRequest.pickupAddress.contactInfo != null) {
                                    tv_contactPerson.setText(activeOrderRequest.pickupAddress.contactInfo.getName());
                                    tv_phoneNo.setText(activeOrderRequest.pickupAddress.contactInfo.phone != null ? activeOrderRequest.pickupAddress.contactInfo.phone : "");
                                }
                                break;
                            }
                            case "Delivered": {
                                btnCommit.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }

            }

            // The payment panel appears only when something is due. Example: dueAmount 12.5 with
            // currency code EUR shows "12.5 EUR"; a missing type or code shows as empty text.
            if(activeOrderRequest.dueAmount > 0.0F){
                rl_payment_panel.setVisibility(View.VISIBLE);
                tv_payment_type.setText(String.format("%s ", activeOrderRequest.paymentType != null && activeOrderRequest.paymentType.type != null ? activeOrderRequest.paymentType.type : ""));
                tv_total.setText(String.format("%s %s", activeOrderRequest.dueAmount, activeOrderRequest.currency != null && activeOrderRequest.currency.code != null ? activeOrderRequest.currency.code : ""));
            }
            else {
                rl_payment_panel.setVisibility(View.GONE);
            }

            createCustomerMarker();
            createSupplierMarker();
        }
        else {
            rl_active_order.setVisibility(View.GONE);
        }
    }

    /**
     * Accept button of the offer popup; acts on the order in activeFlash.
     */
    public void acceptOrderClicked(View view) {
        assignOrder(this.activeFlash);
    }

    /**
     * Decline button of the offer popup; acts on the order in activeFlash.
     */
    public void declineOrderClicked(View view) {
        rejectAssignOrder(this.activeFlash);
    }

    /**
     * Turns following back on and moves the camera to the car even when it is on screen, by
     * passing repeat true.
     */
    public void followDeliveryBoyClicked(View view) {
        followDeliveryBoy = true;
        updateItemLocation(true);
    }

    /**
     * Stops following and animates to the pickup point; without an active order or pickup location
     * only following stops.
     */
    public void storeLocationClicked(View view) {
        followDeliveryBoy = false;
        if (activeOrderRequest == null)
            return;
        if (activeOrderRequest.pickupAddress == null || activeOrderRequest.pickupAddress.location == null) return;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activeOrderRequest.pickupAddress.location.getLatitude(), activeOrderRequest.pickupAddress.location.getLongitude()), zoom));
    }

    /**
     * Opens the active order list unless it is already shown. Picking an order makes it active,
     * refreshes the panel and route, then refetches active orders, which keep the choice because
     * it is found again by ID.
     */
    public void activeOrderListClicked(View view) {

        if(deliveryActiveOrderListPopup == null || !deliveryActiveOrderListPopup.isShown()) {
            deliveryActiveOrderListPopup = new DeliveryActiveOrderListPopup();
            // The popup receives the current list object; later fetches replace the field and pass
            // the new list through refreshList.
            deliveryActiveOrderListPopup.activeOrders=this.activeOrders;
            deliveryActiveOrderListPopup.mListener = new OnSelectedValueChangeListener<OrderRequest>() {
                @Override
                public void onSelectedValueChange(Object obj) {
                    deliveryActiveOrderListPopup.dismiss();
                    activeOrderRequest = (OrderRequest)obj;
                    populateOrder();
                    activeOrderRequestChanged();
                    getActiveOrders();
                }

                @Override
                public void onSelectedValueChange(Object object, View view) {

                }
            };

            deliveryActiveOrderListPopup.showPopupWindow(view);
        }

    }

    /**
     * Opens the pending order list unless it is already shown. After the popup closes, a non-null
     * choice refetches active orders and null refetches pending orders.
     */
    public void pendingOrderListClicked(View view) {

        if(deliveryPendingOrderListPopup == null || !deliveryPendingOrderListPopup.isShown()) {
            deliveryPendingOrderListPopup = new DeliveryPendingOrderListPopup();
            deliveryPendingOrderListPopup.pendingOrders=this.pendingOrders;
            deliveryPendingOrderListPopup.mListener = new OnSelectedValueChangeListener<OrderRequest>() {
                @Override
                public void onSelectedValueChange(Object obj) {
                    deliveryPendingOrderListPopup.dismiss();
                    if(obj != null) {
                        getActiveOrders();
                    }
                    else {
                        getPendingOrders();
                    }
                }

                @Override
                public void onSelectedValueChange(Object object, View view) {

                }
            };

            deliveryPendingOrderListPopup.showPopupWindow(view);
        }

    }

    /**
     * Stops following and animates to the drop-off point; without an active order or delivery
     * location only following stops.
     */
    public void clientLocationClicked(View view) {
        followDeliveryBoy = false;
        if (activeOrderRequest == null)
            return;
        if (activeOrderRequest.deliveryAddress == null || activeOrderRequest.deliveryAddress.location == null) return;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activeOrderRequest.deliveryAddress.location.getLatitude(), activeOrderRequest.deliveryAddress.location.getLongitude()), zoom));
    }

    /**
     * Refetches both lists on the UI thread, since the callbacks update views and the notification
     * may arrive on another thread.
     */
    @Override
    public void onSilentRefresh(UserNotification userNotification) {

        runOnUiThread(() -> {
            getPendingOrders();
            getActiveOrders();
        });

    }

    /**
     * Same refetch of both lists as a silent refresh, posted to the UI thread.
     */
    @Override
    public void onHardReload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPendingOrders();
                getActiveOrders();
            }
        });
    }

    /**
     * Called after activeOrderRequest is replaced. With no order the pickup and drop-off markers
     * are removed and nulled so the next order recreates them; createTrace then rebuilds the
     * route, or just clears it when a marker is missing.
     */
    private void activeOrderRequestChanged(){
        if(activeOrderRequest == null){
            if(clientMarker != null)
                clientMarker.remove();
            if(supplierMarker != null)
                supplierMarker.remove();
            clientMarker = null;
            supplierMarker = null;
        }
        createTrace();
    }

    /**
     * Reports the order as picked up, sending only its ID. On success the returned order becomes
     * active and the panel and route are rebuilt from it. A failing error body that passes
     * isAuthenticated, or any failure except lost connectivity, shows a dialog whose retry repeats
     * the call with the same order; lost connectivity shows a toast only.
     */
    public void pickupOrder(OrderRequest orderRequest){
        showProgress("","Loading...");
        Map<String, String> queries = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(this).create(DeliveryClient.class);
        OrderRequest model = new OrderRequest();
        model.articleOrderRequestID = orderRequest.articleOrderRequestID;

        Call<BaseResponse<OrderRequest>> call = deliveryClient.PickupOrder(queries, model);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    // The server's copy replaces the local one, so the status the buttons depend
                    // on comes from the response.
                    activeOrderRequest = response.body().payload;
                    populateOrder();
                    activeOrderRequestChanged();

                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null)
                                alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            pickupOrder(orderRequest);
                                        }
                                    })
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null)
                    alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order!")
                        .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                pickupOrder(orderRequest);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Posts the order's ID to the commit endpoint. On success the active order and route are
     * cleared and active orders refetched. Errors are handled as in pickupOrder, with the retry
     * calling commitOrder.
     */
    public void commitOrder(OrderRequest orderRequest){
        showProgress("","Loading...");
        Map<String, String> queries = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(context).create(DeliveryClient.class);
        OrderRequest model = new OrderRequest();
        model.articleOrderRequestID = orderRequest.articleOrderRequestID;

        Call<BaseResponse<OrderRequest>> call = deliveryClient.CommitOrder(queries, model);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    // Nulling first makes the following fetch pick activeOrders.get(0) and rebuild
                    // markers and route through activeOrderRequestChanged.
                    activeOrderRequest = null;
                    clearPolyline();
                    populateOrder();
                    getActiveOrders();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null)
                                alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            commitOrder(orderRequest);
                                        }
                                    })
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null)
                    alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order!")
                        .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                commitOrder(orderRequest);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Accepts the offered order, sending its ID and the inherited coordinates. On success the
     * offer queue advances and both lists refetch; errors show the same retry dialog as the other
     * order actions.
     */
    public void assignOrder(OrderRequest orderRequest){
        showProgress("","Loading...");
        Map<String, String> queries = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(context).create(DeliveryClient.class);
        DeliveryProcessorRequest model = new DeliveryProcessorRequest();
        model.articleOrderRequestID = orderRequest.articleOrderRequestID;
        model.latitude = latitude;
        model.longitude = longitude;

        Call<BaseResponse> call = deliveryClient.AcceptRequest(queries, model);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    // Advances the queue before the refetch, so the accepted order is no longer
                    // treated as the current offer.
                    playNextFlashList();
                    getActiveOrders();
                    getPendingOrders();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null)
                                alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            assignOrder(orderRequest);
                                        }
                                    })
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null)
                    alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order!")
                        .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                assignOrder(orderRequest);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Declines the offered order by ID. On success the queue advances and only the pending list
     * refetches, since the active list is unchanged.
     */
    public void rejectAssignOrder(OrderRequest orderRequest){
        showProgress("","Loading...");
        Map<String, String> queries = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        DeliveryClient deliveryClient = mRetrofitClient.getClient(context).create(DeliveryClient.class);
        DeliveryProcessorRequest model = new DeliveryProcessorRequest();
        model.articleOrderRequestID = orderRequest.articleOrderRequestID;

        Call<BaseResponse> call = deliveryClient.RejectRequest(queries, model);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    playNextFlashList();
                    getPendingOrders();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if(ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null)
                                alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            rejectAssignOrder(orderRequest);
                                        }
                                    })
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null)
                    alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order!")
                        .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                rejectAssignOrder(orderRequest);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Loads the full active order and opens DeliveryOrderView with it wrapped in an
     * ObjectWrapperForBinder under the key orderRequest. Does nothing without an active order;
     * errors that pass isAuthenticated, and failures, show a toast.
     */
    public void viewActiveOrder(View v) {
        if (activeOrderRequest != null) {
            showProgress("","Loading...");
            Map<String, String> queries = ApiHandler.getAuthorizeHeader(context);
            RetrofitClient mRetrofitClient = new RetrofitClient();
            ProductClient productClient = mRetrofitClient.getClient(context).create(ProductClient.class);
            Call<OrderRequest> call = productClient.GetOrder(queries, activeOrderRequest.articleOrderRequestID);

            call.enqueue(new Callback<OrderRequest>() {
                @Override
                public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {
                    dismissProgress();
                    if (response.body() != null && response.isSuccessful()) {
                        Intent deliveryOrderIntent = new Intent(DeliveryRequests.this, DeliveryOrderView.class);
                        Bundle extras = new Bundle();
                        extras.putBinder("orderRequest", new ObjectWrapperForBinder(response.body()));
                        deliveryOrderIntent.putExtras(extras);
                        startActivityForResult(deliveryOrderIntent, ActivityRequestCode.DeliveryOrderView.getActivityRequestCode());
                    } else {
                        if (response.errorBody() != null) {
                            JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                            if(ApiHandler.isAuthenticated(jObjError, DeliveryRequests.this)) {
                                Toast.makeText(DeliveryRequests.this, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderRequest> call, Throwable t) {
                    dismissProgress();
                    Toast.makeText(DeliveryRequests.this, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    /**
     * Fetches the supplier by organization ID with the base header, stores it in the session user
     * and keeps supplier for populateOrder's button choice. Orders rendered before it arrives show
     * no action button; a failure leaves supplier null.
     */
    private void getSupplierDetails(final int id){
        RetrofitClient mRetrofitClient = new RetrofitClient();
        SupplierClient supplierClient = mRetrofitClient.getClient(this).create(SupplierClient.class);
        Call<Supplier> call = supplierClient.GetSupplierDetails(ApiHandler.getBaseHeader(this), id);

        call.enqueue(new Callback<Supplier>() {

            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                if (response.isSuccessful()) {
                    user.supplier = response.body();
                    session.setUser(user);
                    // The field takes a cloneObject result rather than the instance held by the
                    // session user.
                    supplier = user.supplier.cloneObject();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    }
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
            }

        });
    }

    private void toggleActiveOrder(View v) {
    }
}
