/*
 * Shared base for the app's screens: location tracking, server calls with timed retries, dialogs,
 * the side menu and push-notification handling. GPS updates, the fused last location and the
 * server's getLocation answer pass one filter that moves latitude, longitude and targetLocation,
 * and reverse-geocodes into the session and tvLocation. Some Retrofit calls are kept by name in
 * calls and their retry runnables in runnableMap, so a newer request cancels the older one and
 * onDestroy drops what is left. Retry delays derive from attemptInterval, which
 * onBandwidthStateChange sets. onCreate must run first, since the helpers read res, prefs and
 * session.
 */
package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.LocationVariable;
import com.braralin.www.begourmet.api.LogoutResponse;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.PayloadEvent;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QrCodeConfirm;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ImageSize;
import com.braralin.www.begourmet.api.entities.LocationApi;
import com.braralin.www.begourmet.api.entities.LocationParameters;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.DialogCodeEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.ui.components.NotificationBannerList;
import com.braralin.www.begourmet.ui.components.NotificationDialog;
import com.braralin.www.begourmet.ui.orders.OrderHistory;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.tickets.TicketHistory;
import com.braralin.www.begourmet.ui.tickets.TicketUpsert;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.LocationAddress;
import com.braralin.www.begourmet.utils.Util;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses get empty defaults for most OnCustomActivityListener hooks and override the ones they
 * need. The bandwidth callback retunes the delay used by the retries scheduled in this class.
 */
public abstract class BaseActivity extends AppCompatActivity implements ConnectionClassManager.ConnectionClassStateChangeListener, OnCustomActivityListener {
    /**
     * Request code passed to requestPermissions; the platform hands it back to
     * onRequestPermissionsResult so the answer can be matched to this location request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Receives LocationParameters with code 0 when the GPS listener accepts a new fix, or when
     * checkLocationPermission finds location already usable. It stays null when no screen listens,
     * and both callers check for that.
     */
    public LocationVariable locationVariableListener;
    public RelativeLayout rl_menu_home, rl_menu_account, rl_menu_reservation, rl_menu_order_history, rl_menu_logout, rl_menu_notifications;
    /**
     * Base retry delay in milliseconds. It is 5000 until onBandwidthStateChange replaces it with a
     * resource value. Counted retries wait (attemptNo + 1) times this value, and the
     * getSmartContract retry waits exactly this value.
     */
    public int attemptInterval = 5000;
    /**
     * Created while the activity is built on the main thread, so retries posted here run on the
     * main thread.
     */
    public android.os.Handler handler = new Handler();
    /**
     * Latest retry runnable per name, filled through Util.setRunnable; removeAllCallbacks walks
     * its values to unschedule them.
     */
    public Map<String, Runnable> runnableMap = new ArrayMap<String, Runnable>();
    public TextView notificationsCount;
    /**
     * Last accepted fix; a new fix must lie more than minDistanceUpdateLocation meters from it. It
     * starts at latitude 0, longitude 0, so any first fix more than 1000 m from that point passes.
     */
    public Location targetLocation = new Location("");
    /**
     * True until the first onResume finishes, which lets that first resume keep a progress dialog
     * opened during creation.
     */
    public boolean resumeOnCreation = true;
    /**
     * In-flight calls by name. A new call is stored under a used name only after the old one has
     * been cancelled, and onDestroy cancels whatever is still here.
     */
    public Map<String, Call> calls = new ArrayMap<String, Call>();
    /**
     * Parsed in onCreate from the mainOrganizationID string resource and sent with the supplier
     * lookup in createTicket.
     */
    public Integer appOrganizationID;
    /**
     * Last known location. initializeLocation reassigns it, and getLocation updates it in place
     * before pushing it through locationListener.
     */
    public Location location = new Location("");
    /**
     * Minimum move in meters, compared with Location.distanceTo, before a fix replaces
     * targetLocation.
     */
    public int minDistanceUpdateLocation = 1000;
    public LocationManager locationManager;
    public NotificationBannerList notificationBannerList;
    /**
     * Set by scanQrCode: true when the scan result returns to the activity, false when a fragment
     * started the scan.
     */
    public boolean catchOnActivity = true;
    /**
     * Last accepted coordinates, 0.0 until a fix passes the filter. setDeviceAndLocation sends
     * them to the server, and getLocationAddress geocodes them.
     */
    public double latitude, longitude;
    public SharedPreferences prefs;
    private Resources res;
    /**
     * At most one call-error alert is kept. showError and showFailure cancel the previous alert
     * before building the next one.
     */
    private AlertDialog callErrorDialog;
    private Session session;
    /**
     * Single progress dialog. It is reused while showing and reset to null on dismiss.
     */
    private ProgressDialog mProgressDialog;
    private ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;
    /**
     * A NotificationDialog built while the app process was below STARTED. onResume shows it once
     * the app is visible again.
     */
    private NotificationDialog pendingDialog;
    private GoogleApiClient googleApiClient;
    /**
     * getLocation also calls this listener directly with the server's position, so both sources
     * follow the same acceptance rule.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // A fix is accepted only when its latitude and its longitude both differ from the
            // stored ones and it lies more than 1000 m from targetLocation. Example: with 45.0,
            // 7.0 stored, a fix at 45.01, 7.02 is about 1.9 km away and replaces them. A fix at
            // 45.001, 7.001 is about 140 m away and is dropped.
            if (latitude != location.getLatitude() && longitude != location.getLongitude() && location.distanceTo(targetLocation) > minDistanceUpdateLocation) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Keeps the Location object itself, so the next distance check measures from this
                // fix.
                targetLocation = location;
                // Reverse-geocodes the new coordinates; the answer arrives later in
                // GeocoderHandler.
                getLocationAddress();
                if (locationVariableListener != null) {
                    // Code 0 is the value used by both location pushes in this class.
                    locationVariableListener.setVariable(new LocationParameters(targetLocation, 0));
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Fetches the current Firebase instance ID token and hands it, with the given context, to
     * MyFirebaseService.deleteDeviceToken. A failed task is only logged and nothing is sent. A
     * task with no result sends an empty token.
     */
    public void updateFirebaseDeviceToken(final Context context){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("", "getInstanceId failed", task.getException());
                    return;
                }

                String token = (task.getResult() != null) ? task.getResult().getToken() : "";

                MyFirebaseService deviceToken = new MyFirebaseService();
                deviceToken.deleteDeviceToken(context, token);
            }
        });
    }

    /**
     * Same token lookup as above, but the token goes to setDeviceAndLocation as attempt 0,
     * together with whatever latitude and longitude hold at that moment.
     */
    public void setFirebaseDeviceToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("", "getInstanceId failed", task.getException());
                    return;
                }

                String token = (task.getResult() != null) ? task.getResult().getToken() : "";

                setDeviceAndLocation(BaseActivity.this, token, 0);
            }
        });
    }

    /**
     * Sends the platform name "Android", the push token and the coordinates to the server. A retry
     * follows only an error body for which ApiHandler.isAuthenticated returns true, or an
     * IOException from a call that was not cancelled. Retries stop once attemptNo reaches the
     * attemptNo integer resource.
     */
    public void setDeviceAndLocation(final Context context, final String token, final int attemptNo) {
        RetrofitClient client = new RetrofitClient();
        // Coordinates are read on each attempt, so a retry sends the fields as they are when it
        // runs, not the values of the first attempt.
        Call<LocationApi> call = client.getClient(context).create(UserClient.class).getLocationByLatLong(ApiHandler.getAuthorizeHeader(context), "Android", token, latitude, longitude);
        // Cancelling the earlier request under this name keeps only the newest one alive; the
        // cancelled call's onFailure then sees isCanceled and schedules nothing.
        if (this.calls != null) {
            if (this.calls.containsKey("setDeviceAndLocation")) {
                Call prevCall = this.calls.get("setDeviceAndLocation");
                if (!prevCall.isCanceled()) {
                    prevCall.cancel();
                }
            }
        }
        this.calls.put("setDeviceAndLocation", call);
        call.enqueue(new Callback<LocationApi>() {
            @Override
            public void onResponse(Call<LocationApi> call, Response<LocationApi> response) {
                if ((response.body() != null && response.isSuccessful()) && response != null) {
                } else {
                    if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(error, context);
                        if (authenticated) {
                            // The delay grows linearly. With attemptInterval at 5000, attempt 0
                            // waits 5000 ms before retrying, attempt 1 waits 10000 ms and attempt
                            // 2 waits 15000 ms.
                            if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                                // Stored by name in runnableMap so removeAllCallbacks can drop a
                                // pending retry; a later retry with the same name takes the slot
                                // of the earlier one.
                                handler.postDelayed(Util.setRunnable(runnableMap, "setDeviceAndLocationRunnable", new Runnable() {
                                    @Override
                                    public void run() {
                                        setDeviceAndLocation(context, token, attemptNo + 1);
                                    }
                                }), ((attemptNo + 1) * attemptInterval));
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LocationApi> call, Throwable t) {
                // A cancelled call also reports here. Skipping it stops a replaced request from
                // starting its own retry chain.
                if (!call.isCanceled()) {
                    // Only IOException failures, such as network errors, are retried; any other
                    // throwable ends the chain.
                    if (t instanceof IOException) {
                        if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "setDeviceAndLocationRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    setDeviceAndLocation(context, token, attemptNo + 1);
                                }
                            }), ((attemptNo + 1) * attemptInterval));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested on every API level except 26 (Android O), and the request is made
        // before super.onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // prefs, res and session are assigned before initializeLocation and before anything that
        // can schedule retries, because those callbacks and GeocoderHandler read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        res = getResources();
        session = new Session(BaseActivity.this);
        // Starts GPS updates only when the GPS provider is on and a location permission is already
        // held; otherwise no listener is registered.
        initializeLocation();
        FirebaseAnalyticsUtil.setCurrentScreen(this);
        if (res.getString(R.string.mainOrganizationID) != null) {
            // Integer.valueOf throws NumberFormatException unless the resource text is a decimal
            // integer.
            appOrganizationID = Integer.valueOf(res.getString(R.string.mainOrganizationID));
        }
        else
        {
            appOrganizationID = null;
        }

    }

    @Override
    protected void onResume() {
        // Skipped on the first resume after creation. Later resumes close a progress dialog left
        // over from before the pause.
        if (!resumeOnCreation) {
            dismissProgress();
        }
        super.onResume();
        // Geocodes the stored coordinates again on every resume, refreshing tvLocation and the
        // session's locality.
        getLocationAddress();
        resumeOnCreation = false;
        // Views are looked up only while their field is still null; afterwards only the visibility
        // of the notifications entry is refreshed.
        if (rl_menu_notifications == null) {
            rl_menu_notifications = findViewById(R.id.rl_menu_notifications);
            if (rl_menu_notifications != null) {
                // The notifications entry is visible only while Util.isAuthenticated reports a
                // signed-in user; otherwise it takes no space.
                if (Util.isAuthenticated(getBaseContext(), null)) {
                    rl_menu_notifications.setVisibility(View.VISIBLE);
                } else {
                    rl_menu_notifications.setVisibility(View.GONE);
                }
                rl_menu_notifications.setOnClickListener(this::showNotificationsClicked);
            }
        } else {
            if (Util.isAuthenticated(getBaseContext(), null)) {
                rl_menu_notifications.setVisibility(View.VISIBLE);
            } else {
                rl_menu_notifications.setVisibility(View.GONE);
            }
        }
        if (notificationBannerList == null) {
            notificationBannerList = findViewById(R.id.notification_banner_list);
        }
        if (rl_menu_home == null) {
            rl_menu_home = findViewById(R.id.rl_menu_home);
        }
        if (rl_menu_account == null) {
            rl_menu_account = findViewById(R.id.rl_menu_account);
        }
        if (rl_menu_reservation == null) {
            rl_menu_reservation = findViewById(R.id.rl_menu_reservation);
        }
        if (rl_menu_order_history == null) {
            rl_menu_order_history = findViewById(R.id.rl_menu_order_history);
        }
        if (rl_menu_logout == null) {
            rl_menu_logout = findViewById(R.id.rl_menu_logout);
        }
        // Click listeners are set again on every resume. Setting a listener replaces the previous
        // one, so handlers do not pile up.
        if (rl_menu_home != null) {
            rl_menu_home.setOnClickListener(this::onHomeClick);
        }
        if (rl_menu_account != null) {
            rl_menu_account.setOnClickListener(this::onAccountClick);
        }
        if (rl_menu_reservation != null) {
            rl_menu_reservation.setOnClickListener(this::onReservationClick);
        }

        if (rl_menu_order_history != null) {
            rl_menu_order_history.setOnClickListener(this::onOrderHistoryClick);
        }
        if (rl_menu_logout != null) {
            rl_menu_logout.setOnClickListener(this::onLogoutClick);
        }
        // The unread-notification badge is refetched on each resume.
        this.getActiveNotificationCount();
        // A dialog held back while the process was in the background is shown once the process is
        // STARTED again and the dialog has not yet been shown.
        if (pendingDialog != null && !pendingDialog.shown && ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
        {
            pendingDialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    /**
     * Restarts the screen with its own intent. Both overridePendingTransition(0, 0) calls suppress
     * the closing and opening animations.
     */
    public void onRecreateActivity() {
        if (this instanceof Activity) {
            overridePendingTransition(0, 0);
            finish();
            startActivity(this.getIntent());
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Clears every retry scheduled through runnableMap. Only the latest runnable stored under
     * each name is removed.
     */
    protected void removeAllCallbacks() {

        if (runnableMap != null && runnableMap.size() > 0) {
            for (Runnable runnable : runnableMap.values()) {
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: progress dialog, posted retries, calls still held in calls, then
        // GPS updates, all before super.onDestroy.
        this.dismissProgress();
        this.removeAllCallbacks();
        if (calls != null) {
            if (calls.size() > 0) {
                for (Call call : calls.values()) {
                    if (!call.isCanceled()) {
                        call.cancel();
                    }
                }
            }
        }
        // locationManager is set in initializeLocation even when no updates were requested, so it
        // is usually non-null here.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        mConnectionClass = bandwidthState;
        switch (mConnectionClass) {
            case POOR:
                attemptInterval = res.getInteger(R.integer.poor_connectivity_attempt_interval);
                break;
            case GOOD:
                attemptInterval = res.getInteger(R.integer.good_connectivity_attempt_interval);
                break;
            case MODERATE:
                attemptInterval = res.getInteger(R.integer.moderate_connectivity_attempt_interval);
                break;
            default:
                attemptInterval = res.getInteger(R.integer.connectivity_default_attempt_interval);
                break;
        }
    }

    /**
     * A second call while the dialog is showing is ignored, including its title and message.
     * Otherwise ProgressDialog.show builds and displays a new dialog.
     */
    public void showProgress(String title, String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        } else if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(this, title, message);
        }
    }

    /**
     * Nulling the field lets the next showProgress build a fresh dialog.
     */
    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /** A call's error answer in a dialog (unless ApiHandler takes it as a lost sign-in). */
    protected void showError(JSONObject errorMessage) {
        if (ApiHandler.isAuthenticated(errorMessage, this)) {
            if (callErrorDialog != null)
                callErrorDialog.cancel();
            // optString falls back to the connection_lost text when the error JSON has no message
            // field.
            callErrorDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(getResources().getString(R.string.something_went_wrong))
                    .setMessage(errorMessage.optString("message", getResources().getString(R.string.connection_lost)))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            // The alert is built in any case but shown only while the activity is not finishing.
            if (!isFinishing())
                callErrorDialog.show();
        }
    }

    /** A call that failed: a toast when offline, else a dialog whose Try again runs retry. */
    protected void showFailure(Throwable t, Runnable retry) {
        // NoConnectivityException gets a short toast and no retry offer; any other throwable gets
        // the modal dialog.
        if (t instanceof NoConnectivityException) {
            Toast.makeText(this, getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
        } else {
            if (callErrorDialog != null)
                callErrorDialog.cancel();
            callErrorDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(getResources().getString(R.string.something_went_wrong))
                    .setMessage(getResources().getString(R.string.connection_lost))
                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        retry.run();
                    }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (!isFinishing())
                callErrorDialog.show();
        }
    }

    /**
     * Connected hides the offline banner, disconnected shows it. In both cases a tap on the banner
     * calls onRefreshConnectivity. Layouts without offline_working are left untouched.
     */
    public void setNetworkConnectivity(Boolean connected)   {
        RelativeLayout offline = (RelativeLayout) findViewById(R.id.offline_working);
        if (offline != null) {
            if (connected) {
                offline.setVisibility(View.GONE);
            } else {
                offline.setVisibility(View.VISIBLE);
            }
            offline.setOnClickListener(v-> onRefreshConnectivity());
        }
    }

    /**
     * Empty hook for subclasses; runs when the offline banner is tapped.
     */
    public void onRefreshConnectivity()
    {

    }

    /**
     * Public entry point that delegates to onRecreateActivity, which subclasses can override.
     */
    public void recreateActivity()
    {
        onRecreateActivity();
    }

    /**
     * Geocoding runs inside LocationAddress. The result reaches this activity as a Message on a
     * GeocoderHandler created here on the calling thread.
     */
    private void getLocationAddress() {
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.getAddressFromLocation(latitude, longitude, getApplicationContext(), new GeocoderHandler());
    }

    /*This allows us to select the better provider available based on the accuracy */
    private void initializeLocation() {
        // Everything below needs the GPS provider to be enabled and either fine or coarse
        // permission to be granted; otherwise nothing is registered and location keeps its earlier
        // value.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = String.valueOf(locationManager.getBestProvider(criteria, true));
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if ((ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // GPS updates arrive at most every 1000 ms and after at least 50 m of movement;
                // locationListener then applies its own 1000 m rule.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, locationListener);
                location = locationManager.getLastKnownLocation(provider);
                // After these assignments the field holds the most accurate cached fix among the
                // enabled providers, which can be null.
                location = getLastKnownLocation();
                // The fused provider's last location passes the same filter as locationListener,
                // but it does not notify locationVariableListener.
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                mFusedLocationClient.getLastLocation().addOnSuccessListener(BaseActivity.this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // GPS location can be null if GPS is switched off
                        if (location == null) {
                            return;
                        }
                        if (latitude != location.getLatitude() && longitude != location.getLongitude() && location.distanceTo(targetLocation) > minDistanceUpdateLocation) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            targetLocation = location;
                            getLocationAddress();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("MapDemoActivity", "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Scans the cached fix of every enabled provider and keeps the one with the smallest accuracy
     * radius. Returns null when the GPS provider is off, when neither location permission is held,
     * or when no provider has a cached fix.
     */
    public Location getLastKnownLocation() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if ((ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Reassigns the shared locationManager field with the system service.
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                List<String> providers = locationManager.getProviders(true);
                Location bestLocation = null;
                for (String provider : providers) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    // A smaller getAccuracy value means a tighter radius in meters. Example:
                    // network at 30 m and GPS at 8 m returns the GPS fix; a provider with no
                    // cached fix is skipped.
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
                return bestLocation;
            }
        }
        return null;
    }

    /**
     * Opens the Notifications screen from the menu entry wired in onResume.
     */
    public void showNotificationsClicked(View view) {
        startActivity(new Intent(getBaseContext(), Notifications.class));
    }

    /**
     * Authorized call for the unread count. It is not stored in calls, so onDestroy does not
     * cancel it, and a failure is ignored. It runs on resume, on a silent refresh and on a hard
     * reload.
     */
    public void getActiveNotificationCount() {
        RetrofitClient client = new RetrofitClient();
        Call<Integer> call = client.getClient(BaseActivity.this).create(UserClient.class).GetActiveNotificationsCount(ApiHandler.getAuthorizeHeader(BaseActivity.this));
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.body() != null)  {
                    // The badge view is looked up on each answer; if the current layout has none,
                    // nothing changes.
                    notificationsCount = findViewById(R.id.notificationsCount);
                    if (notificationsCount != null)  {
                        notificationsCount.setVisibility(View.GONE);
                        // A positive count shows its number, so 3 shows "3". Zero or a negative
                        // count leaves the badge hidden with empty text.
                        if (response.body() > 0) {
                            notificationsCount.setVisibility(View.VISIBLE);
                            notificationsCount.setText(response.body().toString());
                        }
                        else {
                            notificationsCount.setText("");
                        }
                    }
                }
                else
                {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
            }
        });
    }

    @Override
    public void onIntentClose(JSONObject payload) {

    }

    /**
     * A silent push only refreshes the badge count here.
     */
    @Override
    public void onSilentRefresh(UserNotification payload) {
        getActiveNotificationCount();
    }

    @Override
    public void onRefreshQrCode(QRCode payload) {

    }

    @Override
    public void orderClosed(int articleOrderID) {

    }

    /**
     * A hard reload only refreshes the badge count in this base class.
     */
    @Override
    public void onHardReload() {
        getActiveNotificationCount();
    }

    @Override
    public void onPushBannerNotification(UserNotification payload) {
        // A banner push is dropped when the current layout has no notification_banner_list.
        if (notificationBannerList != null)  {
            notificationBannerList.addItem(payload);
        }
    }

    @Override
    public void onPushPopupNotification(UserNotification payload) {
        this.popupNotificationHandler(payload);
    }

    @Override
    public void onPushSilentNotification(UserNotification payload) {

    }

    /**
     * A payload that carries a dialog is shown with no button listeners. Otherwise the event is
     * mapped to an activity class and opened with the payload as JSON in the payloadEvent extra.
     * An event with no mapped class does nothing.
     */
    public void popupNotificationHandler(UserNotification payload) {

        if (payload != null && payload.dialog != null) {
            this.showNotificationDialog(
                    payload.dialog.title,
                    payload.dialog.message,
                    payload.dialog.image,
                    payload.dialog.gallery,
                    payload.dialog.positiveButton,
                    payload.dialog.neutralButton,
                    payload.dialog.negativeButton,
                    null,
                    null,
                    null,
                    null
            );
        } else {
            Class cls = Util.getClassByEvent(payload.event);
            if (cls != null) {
                Intent intent = new Intent(getBaseContext(), cls);
                intent.putExtra("payloadEvent", new Convert().toJSONElement(payload.payload, PayloadEvent.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // SINGLE_TOP makes an instance already at the top of the stack receive this intent
                // instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, ActivityRequestCode.PopupNotification.getActivityRequestCode());
            }
        }
    }

    /**
     * Clears the whole task and restarts at the splash screen, passing EXIT=true.
     */
    public void onHomeClick(View view) {
        final Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    /**
     * The account entry opens PopupLogin.
     */
    public void onAccountClick(View view) {
        startActivity(new Intent(this, PopupLogin.class));
    }

    public void onReservationClick(View view) {
        final Intent intent = new Intent(getApplicationContext(), ReservationHistory.class);
        startActivity(intent);
    }

    public void onTicketClick(View view) {
        final Intent intent = new Intent(getApplicationContext(), TicketHistory.class);
        startActivity(intent);
    }

    public void onOrderHistoryClick(View view) {
        final Intent intent = new Intent(getApplicationContext(), OrderHistory.class);
        startActivity(intent);
    }

    /**
     * Signs out on the server first. Only after a successful answer are the Facebook, Google and
     * local sessions cleared and the task restarted at the main activity. The view is captured, so
     * Try again can call this method again with it.
     */
    public void onLogoutClick(View view) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(BaseActivity.this);
        RetrofitClient client = new RetrofitClient();
        Call<LogoutResponse> call = client.getClient(BaseActivity.this).create(UserClient.class).Logout(header,
                "Android");
        call.enqueue(new Callback<LogoutResponse>() {
            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                if ((response.body() != null && response.isSuccessful()) && response != null) {
                    // Logout from FB
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);
                    com.google.android.gms.auth.api.signin.GoogleSignInOptions signInOptions = new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.server_client_id))
                            .requestEmail()
                            .build();
                    // Logout from Google
                    com.google.android.gms.auth.api.signin.GoogleSignInClient mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(getApplicationContext(), signInOptions);
                    mGoogleSignInClient.signOut();
                    // Local session data is cleared only after the server sign-out has succeeded
                    // and the third-party sign-outs have been started.
                    session.clearAll();
                    // The target screen is named by the mainActivity string resource and resolved
                    // through Util.getMainActivityClass. CLEAR_TASK together with NEW_TASK removes
                    // every screen behind it, and finish closes this one as well.
                    String mainActivity = getApplicationContext().getResources().getString(R.string.mainActivity);
                    MainActivityClass mainActivityClass = Util.getMainActivityClass(mainActivity, getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), mainActivityClass.activity);
                    Util.setIntent(mainActivityClass, intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                        if (authenticated) {
                            // These alert dialogs are built on this activity and are shown only
                            // while it is not finishing.
                            AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(error.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                        // Try again repeats the whole logout, including a new
                                        // server call.
                                        onLogoutClick(view);
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (BaseActivity.this instanceof Activity) {
                                Activity activity = BaseActivity.this;
                                if (activity != null && !activity.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable t) {
                // Only IOException failures show this alert, and here Close also finishes the
                // activity. Other throwables show nothing.
                if (t instanceof IOException) {
                    AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                                onLogoutClick(view);
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                                finish();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (BaseActivity.this instanceof Activity) {
                        Activity activity = BaseActivity.this;
                        if (activity != null && !activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    public void enableLocationService() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if ((ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                requestPermission();
            }
        }
    }

    /**
     * Asks for coarse and fine location together under LOCATION_PERMISSION_REQUEST_CODE.
     */
    public void requestPermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * Chooses between asking to turn on GPS, asking for permission, using the server's location
     * and reporting the current fix. The prefs flags enableLocationActioned and
     * locationPermissionActioned record that the user already answered a prompt, so an answered
     * prompt is not shown again.
     */
    public void checkLocationPermission() {
        // Initializes lazily, so the checks below always have a manager to query.
        if (locationManager == null) {
            initializeLocation();
        }
        // The else branch runs only on a device with GPS hardware whose GPS is off and whose user
        // has not yet answered the enable-location prompt.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !hasGPSDevice(BaseActivity.this) || prefs.getBoolean("enableLocationActioned", false)) {
            // Entered when the permission prompt has not been answered, GPS is on, and at least
            // one of fine or coarse permission is missing.
            if (!prefs.getBoolean("locationPermissionActioned", false) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // If the enable-location prompt was already answered, permission is requested
                // straight away without another custom dialog.
                if (!prefs.getBoolean("enableLocationActioned", false)) {
                    this.showLocationPermissionRequestDialog((dialog, which) -> {
                        dialog.dismiss();
                        prefs.edit().putBoolean("locationPermissionActioned", true).apply();
                        requestPermission();
                    }, null, (dialog, which) -> {
                        dialog.dismiss();
                        prefs.edit().putBoolean("locationPermissionActioned", true).apply();
                        // Declining falls back to getLocation, which asks the server for a
                        // position instead of the device, starting at attempt 0.
                        getLocation(0);
                    });
                } else {
                    prefs.edit().putBoolean("locationPermissionActioned", true).apply();
                    requestPermission();
                }
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if ((ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    if (locationVariableListener != null && location != null) {
                        locationVariableListener.setVariable(new LocationParameters(location, 0));
                    }
                }
            }
        } else {
            this.showLocationPermissionRequestDialog((dialog, which) -> {
                dialog.dismiss();
                prefs.edit().putBoolean("enableLocationActioned", true).apply();
                // Accepting runs the Play services settings check, which can ask the user to turn
                // location on.
                enableLoc();
            }, null, (dialog, which) -> {
                dialog.dismiss();
                prefs.edit().putBoolean("enableLocationActioned", true).apply();
                getLocation(0);
            });
        }
    }

    /**
     * Looks for the GPS provider among all providers, enabled or not. Returns false when the
     * service or the provider list is missing.
     */
    public boolean hasGPSDevice(final Context context) {
        final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
        {
            return false;
        }
        final List<String> providers = mgr.getAllProviders();
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Only the first call does anything. The client is created once and the settings check runs
     * inside that same branch, so later calls return at once.
     */
    public void enableLoc() {

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // A suspended connection is simply reconnected.
                            googleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(connectionResult -> Log.d("Location error", "Location error " + connectionResult.getErrorCode())).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Both intervals are 60 × 1000 = 60000 ms, and high accuracy is requested.
            locationRequest.setInterval(60 * 1000);
            locationRequest.setFastestInterval(60 * 1000);
            locationRequest.setSmallestDisplacement(20);//20 m
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(settingsResult -> {

                final Status status = settingsResult.getStatus();
                // Only RESOLUTION_REQUIRED is handled. The system dialog opens, and its answer
                // returns to onActivityResult under the REQUEST_LOCATION request code; other
                // statuses are ignored here.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(BaseActivity.this, ActivityRequestCode.REQUEST_LOCATION.getActivityRequestCode());
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Starts a 1000 ms fade to alpha 0 for GONE, or to alpha 1 otherwise, then sets the visibility
     * at once instead of at the end of the fade.
     */
    public void setVisibility(View v, int visibility) {
        if (visibility == View.GONE) {
            v.animate().setDuration(1000)
                    .alpha(0.0f);
        } else {
            v.animate().setDuration(1000)
                    .alpha(1.0f);
        }
        v.setVisibility(visibility);
    }

    /**
     * Every button and a cancel just dismiss; a null payload shows nothing.
     */
    public void showNotificationDialog(CustomDialog payload) {
        if (payload != null) {
            showNotificationDialog(
                    payload.title,
                    payload.message,
                    payload.image,
                    payload.imageSize,
                    payload.gallery,
                    payload.gallerySize,
                    payload.positiveButton,
                    payload.neutralButton,
                    payload.negativeButton,
                    (dialog, which) -> dialog.dismiss(),
                    (dialog, which) -> dialog.dismiss(),
                    (dialog, which) -> dialog.dismiss(),
                    dialog ->
                    {
                        dialog.dismiss();
                    }
            );
        }
    }

    /**
     * This and the next two overloads fill in null image and gallery sizes and, where it is
     * absent, a null cancel listener, then call the full version.
     */
    public void showNotificationDialog(String title, String message, String image, List<String> gallery, String positiveButton, String neutralButton, String negativeButton, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        this.showNotificationDialog(title, message, image, null, gallery, null, positiveButton, neutralButton, negativeButton, positiveButtonClickListener, neutralButtonClickListener, negativeButtonClickListener, null);
    }

    public void showNotificationDialog(String title, String message, String image, List<String> gallery, String positiveButton, String neutralButton, String negativeButton, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        this.showNotificationDialog(title, message, image, null, gallery, null, positiveButton, neutralButton, negativeButton, positiveButtonClickListener, neutralButtonClickListener, negativeButtonClickListener, onCancelListener);
    }

    public void showNotificationDialog(String title, String message, String image, ImageSize imageSize, List<String> gallery, ImageSize gallerySize, String positiveButton, String neutralButton, String negativeButton, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        this.showNotificationDialog(title, message, image, imageSize, gallery, gallerySize, positiveButton, neutralButton, negativeButton, positiveButtonClickListener, neutralButtonClickListener, negativeButtonClickListener, null);
    }

    /**
     * Null sizes pass through as null width and height. If the app process is below STARTED, the
     * dialog is stored in pendingDialog, replacing any earlier one, and onResume shows it later;
     * otherwise it is shown now.
     */
    public void showNotificationDialog(String title, String message, String image, ImageSize imageSize, List<String> gallery, ImageSize gallerySize, String positiveButton, String neutralButton, String negativeButton, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
            NotificationDialog notificationDialog = new NotificationDialog(BaseActivity.this);
            notificationDialog.setTitle(title);
            notificationDialog.setMessage(message);
            notificationDialog.setImage(image,(imageSize != null) ? imageSize.width : null, (imageSize != null) ? imageSize.height : null);
            notificationDialog.setGallery(gallery, (gallerySize != null) ? gallerySize.width : null, (gallerySize != null) ? gallerySize.height : null);
            notificationDialog.setPositiveButton(positiveButton, positiveButtonClickListener);
            notificationDialog.setNeutralButton(neutralButton, neutralButtonClickListener);
            notificationDialog.setNegativeButton(negativeButton, negativeButtonClickListener);
            notificationDialog.setCancelable(false);
            if (onCancelListener != null) {
                notificationDialog.setOnCancelListener(onCancelListener);
            }
            if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            {
                pendingDialog = notificationDialog;
            }
            else
            {
                notificationDialog.show();
            }
    }

    /**
     * Uses the dialog text held in the stored smart contract. If the contract has not been loaded
     * yet, it is fetched and, when it has dialogs, this method runs again with the same
     * listeners. If the contract is loaded but has no dialog with this code, nothing is shown and
     * no listener runs.
     */
    public void showLocationPermissionRequestDialog(DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        // The contract is read from the session first. A fetched contract is stored there by
        // getSmartContract, so the recursive call below finds it.
        SmartContract smartContract = session.getSmartContract();
        if (smartContract != null && smartContract.dialogs != null) {
            CustomDialog customDialog = Util.getCustomDialog(smartContract.dialogs, DialogCodeEnum.LocationPermissionRequest.getDialogCode());
            if (customDialog != null) {
                showNotificationDialog(customDialog.title,
                        customDialog.message,
                        customDialog.image,
                        customDialog.imageSize,
                        customDialog.gallery,
                        customDialog.gallerySize,
                        customDialog.positiveButton,
                        customDialog.neutralButton,
                        customDialog.negativeButton,
                        positiveButtonClickListener,
                        neutralButtonClickListener,
                        negativeButtonClickListener,
                        null);
            }
        } else {
            // override true keeps this fetch out of calls, so it does not cancel a pending
            // getSmartContract, and it schedules no retry if it fails.
            getSmartContract(new OnSelectedValueChangeListener() {
                @Override
                public void onSelectedValueChange(Object o, View view) {

                }

                @Override
                public void onSelectedValueChange(Object o) {
                    // If the fetched contract also lacks dialogs, the chain stops here, so the
                    // recursion runs at most once more.
                    if (o instanceof SmartContract && ((SmartContract) o).dialogs != null) {
                        showLocationPermissionRequestDialog(positiveButtonClickListener,
                                neutralButtonClickListener,
                                negativeButtonClickListener);
                    }
                }
            }, true);
        }
    }

    /**
     * Plain fetch with no listener; it is registered in calls and retried on failure.
     */
    public void getSmartContract() {
        getSmartContract(null, false);
    }

    /**
     * With override false, the call is registered under getSmartContract, cancelling any earlier
     * one, and failures retry after one attemptInterval with no attempt counter. A retry calls the
     * no-argument version, so the listener is not invoked for it. Any answer, success or error,
     * marks the network as connected.
     */
    public void getSmartContract(OnSelectedValueChangeListener onSelectedValueChangeListener, boolean override) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(BaseActivity.this);
        RetrofitClient client = new RetrofitClient();
        Call<SmartContract> call = client.getClient(BaseActivity.this).create(UtilClient.class).GetSmartContract(header);
        if (!override) {
            if (calls != null) {
                if (calls.containsKey("getSmartContract")) {
                    Call cl = calls.get("getSmartContract");
                    if (!cl.isCanceled()) {
                        cl.cancel();
                    }
                }
            }
            this.calls.put("getSmartContract", call);
        }
        call.enqueue(new Callback<SmartContract>() {
            @Override
            public void onResponse(Call<SmartContract> call, Response<SmartContract> response) {
                setNetworkConnectivity(true);
                if ((response.isSuccessful() && response.body() != null)) {
                    // The contract is stored in the session before the listener runs, so the
                    // listener can read it back.
                    session.setSmartContract(response.body());
                    if (onSelectedValueChangeListener != null) {
                        onSelectedValueChangeListener.onSelectedValueChange(response.body());
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        // An error answer is retried only when it has a body, override is false
                        // and the call was not cancelled.
                        if (!override && !call.isCanceled()) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSmartContractRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    getSmartContract();
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SmartContract> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        // Shows the offline banner. Whether a retry follows depends only on the
                        // throwable being an IOException.
                        setNetworkConnectivity(false);
                    }
                    if (t instanceof IOException) {
                        if (!override) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSmartContractRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    getSmartContract();
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the server to let the user join order request articleOrderRequestID. The server's
     * message is toasted on success, and on an error for which ApiHandler.isAuthenticated returns
     * true. Any failure toasts connection_lost.
     */
    public void requestPermissionToJoin(Integer articleOrderRequestID) {
        RetrofitClient client = new RetrofitClient();
        UserClient userClient = client.getClient(BaseActivity.this).create(UserClient.class);
        OrderRequest request = new OrderRequest();
        request.articleOrderRequestID = articleOrderRequestID;
        Call<BaseResponse> call = userClient.RequestPersmissionToJoin(ApiHandler.getAuthorizeHeader(BaseActivity.this), request);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                } else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                    if (authenticated) {
                        Toast.makeText(getApplicationContext(), error.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same handling as requestPermissionToJoin, for accepting another user's join request taken
     * from a dialog payload.
     */
    public void acceptToJoin(OrderRequest request) {
        RetrofitClient client = new RetrofitClient();
        Call<BaseResponse> call = client.getClient(BaseActivity.this).create(UserClient.class).AcceptUserToJoin(ApiHandler.getAuthorizeHeader(BaseActivity.this), request);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                } else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                    if (authenticated) {
                        Toast.makeText(getApplicationContext(), error.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counterpart of acceptToJoin that rejects the request, with the same toast feedback.
     */
    public void rejectToJoin(OrderRequest request) {
        RetrofitClient client = new RetrofitClient();
        Call<BaseResponse> call = client.getClient(BaseActivity.this).create(UserClient.class).RejectUserToJoin(ApiHandler.getAuthorizeHeader(BaseActivity.this), request);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                } else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                    if (authenticated) {
                        Toast.makeText(getApplicationContext(), error.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Answers a voucher member invitation through the VoucherMemberConfirm endpoint, the same one
     * confirmVoucherMember uses, but gives only toast feedback.
     */
    public void acceptToJoinToVoucher(QrCodeConfirm confirm) {
        RetrofitClient client = new RetrofitClient();
        Call<BaseDialogResponse<Voucher, CustomDialog>> call = client.getClient(BaseActivity.this).create(UserClient.class).VoucherMemberConfirm(ApiHandler.getAuthorizeHeader(BaseActivity.this), confirm);
        call.enqueue(new Callback<BaseDialogResponse<Voucher, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Response<BaseDialogResponse<Voucher, CustomDialog>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                } else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                    if (authenticated) {
                        Toast.makeText(getApplicationContext(), error.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Throwable t) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Routes a server dialog by its code. Join requests get accept and reject actions, and voucher
     * invitations get an accept action. PaymentCommitted and CreateTicket show nothing here. Any
     * other code gets a plain dialog whose buttons only dismiss.
     */
    @Override
    public void showDialog(CustomDialog payload) {
        if (payload != null) {
            if (payload.code == DialogCodeEnum.OrderRequestPermissionToJoin.getDialogCode()) {
                this.showNotificationDialog(
                        payload.title,
                        payload.message,
                        payload.image,
                        payload.gallery,
                        payload.positiveButton,
                        payload.neutralButton,
                        payload.negativeButton,
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (payload.payload != null) {
                                // The dialog's payload is converted to an OrderRequest; if
                                // conversion yields null, nothing is sent.
                                OrderRequest request = new Convert<OrderRequest>().convertTo(payload.payload, OrderRequest.class);
                                if (request != null) {
                                    acceptToJoin(request);
                                }
                            }
                        },
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (payload.payload != null) {
                                OrderRequest request = new Convert<OrderRequest>().convertTo(payload.payload, OrderRequest.class);
                                if (request != null) {
                                    rejectToJoin(request);
                                }
                            }
                        },
                        null
                );
            } else if (payload.code == DialogCodeEnum.VoucherMemberInvitation.getDialogCode()) {
                this.showNotificationDialog(
                        payload.title,
                        payload.message,
                        payload.image,
                        payload.gallery,
                        payload.positiveButton,
                        payload.neutralButton,
                        payload.negativeButton,
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (payload.payload != null) {
                                // Converts the payload to QrCodeConfirm. The neutral and negative
                                // buttons only dismiss.
                                QrCodeConfirm request = new Convert<QrCodeConfirm>().convertTo(payload.payload, QrCodeConfirm.class);
                                if (request != null) {
                                    acceptToJoinToVoucher(request);
                                }
                            }
                        },
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> dialog.dismiss(),
                        null
                );
            } else if (payload.code == DialogCodeEnum.PaymentCommitted.getDialogCode() || payload.code == DialogCodeEnum.CreateTicket.getDialogCode()) {

            } else {
                showNotificationDialog(
                        payload.title,
                        payload.message,
                        payload.image,
                        payload.gallery,
                        payload.positiveButton,
                        payload.neutralButton,
                        payload.negativeButton,
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> dialog.dismiss(),
                        null);
            }
        }
    }

    /**
     * Asks the server for a position with the base header rather than the authorize header. A
     * success stores lat and lon in default preferences, writes them into location, and feeds
     * location to locationListener, which applies the 1000 m rule.
     */
    public void getLocation(int attemptNo) {
        RetrofitClient client = new RetrofitClient();
        Call<LocationApi> call = client.getClient(BaseActivity.this).create(UserClient.class).getLocation(ApiHandler.getBaseHeader(BaseActivity.this));
        if (this.calls != null) {
            if (this.calls.containsKey("getLocation")) {
                Call prevCall = this.calls.get("getLocation");
                if (!prevCall.isCanceled()) {
                    prevCall.cancel();
                }
            }
        }
        this.calls.put("getLocation", call);
        call.enqueue(new Callback<LocationApi>() {
            @Override
            public void onResponse(Call<LocationApi> call, Response<LocationApi> response) {
                if ((response.body() != null && response.isSuccessful()) && response != null) {
                    // Preferences keep the coordinates as strings, so 45.07 is stored as "45.07".
                    PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putString("latitude", String.valueOf(response.body().lat)).apply();
                    PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putString("longitude", String.valueOf(response.body().lon)).apply();
                    location.setLatitude(response.body().lat);
                    location.setLongitude(response.body().lon);
                    if (locationListener != null) {
                        locationListener.onLocationChanged(location);
                    }
                } else {
                    if (response.errorBody() != null) {
                        // An error answer is retried only if the call was not cancelled, using the
                        // same linear delay as setDeviceAndLocation.
                        if (!call.isCanceled()) {
                            if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                                handler.postDelayed(Util.setRunnable(runnableMap, "getLocationRunnable", new Runnable() {
                                    @Override
                                    public void run() {
                                        getLocation(attemptNo + 1);
                                    }
                                }), ((attemptNo + 1) * attemptInterval));
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LocationApi> call, Throwable t) {
                // No connectivity ends the chain with a toast; other failures are retried until
                // the attempt limit.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(BaseActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getLocationRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getLocation(attemptNo + 1);
                            }
                        }), ((attemptNo + 1) * attemptInterval));
                    }
                }
            }
        });
    }

    public void scanQrCode() {
        scanQrCode(null);
    }

    /**
     * forSupportFragment routes the scan result to the fragment, and catchOnActivity tells the
     * activity which case applies. The scan uses camera 0 and no beep, saves the barcode image,
     * leaves orientation free and runs in QrScanner.
     */
    public void scanQrCode(Fragment fragment) {
        IntentIntegrator integrator;
        if (fragment == null) {
            integrator = new IntentIntegrator(this);
            catchOnActivity = true;
        } else {
            integrator = IntentIntegrator.forSupportFragment(fragment);
            catchOnActivity = false;
        }
        integrator.setPrompt("Scan a qr code");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(QrScanner.class);
        integrator.initiateScan();
    }

    /**
     * Sends the scanned key to the VoucherAssign endpoint. The progress dialog is dismissed on
     * every outcome. Success needs a non-null payload, and the server's dialog is shown only if
     * one is present.
     */
    public void assignVoucher(String key) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(BaseActivity.this);
        QrCodeConfirm qrCodeConfirm = new QrCodeConfirm();
        qrCodeConfirm.key = key;

        RetrofitClient client = new RetrofitClient();
        Call<BaseDialogResponse<Voucher, CustomDialog>> call = client.getClient(BaseActivity.this).create(UserClient.class).VoucherAssign(header, qrCodeConfirm);
        call.enqueue(new Callback<BaseDialogResponse<Voucher, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Response<BaseDialogResponse<Voucher, CustomDialog>> response) {
                dismissProgress();
                if ((response.body() != null && response.isSuccessful()) && response != null && response.body().payload != null) {
                    if (response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                });
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                        if (authenticated) {
                            // The alert is built on this activity and shown only while it is not
                            // finishing.
                            AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (BaseActivity.this instanceof Activity) {
                                Activity activity = BaseActivity.this;
                                if (activity != null && !activity.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Throwable t) {
                dismissProgress();
                // Offline gets a toast; any other failure gets the alert.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (BaseActivity.this instanceof Activity) {
                        Activity activity = BaseActivity.this;
                        if (activity != null && !activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as assignVoucher, but the key goes to VoucherMemberConfirm.
     */
    public void confirmVoucherMember(String key) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(BaseActivity.this);
        QrCodeConfirm qrCodeConfirm = new QrCodeConfirm();
        qrCodeConfirm.key = key;

        RetrofitClient client = new RetrofitClient();
        Call<BaseDialogResponse<Voucher, CustomDialog>> call = client.getClient(BaseActivity.this).create(UserClient.class).VoucherMemberConfirm(header, qrCodeConfirm);
        call.enqueue(new Callback<BaseDialogResponse<Voucher, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Response<BaseDialogResponse<Voucher, CustomDialog>> response) {
                dismissProgress();
                if ((response.body() != null && response.isSuccessful()) && response != null && response.body().payload != null) {
                    if (response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                });
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(error, getApplicationContext());
                        if (authenticated) {
                            AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                        dialogInterface.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (BaseActivity.this instanceof Activity) {
                                Activity activity = BaseActivity.this;
                                if (activity != null && !activity.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, which) -> {
                                dialogInterface.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (BaseActivity.this instanceof Activity) {
                        Activity activity = BaseActivity.this;
                        if (activity != null && !activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads supplier details for organizationID, sending the current time in whole seconds (the
     * Util.dateAsUTC millisecond value divided by 1000) and appOrganizationID. It then opens
     * TicketUpsert with a new Ticket that carries that supplier as JSON.
     */
    public void createTicket(Integer organizationID, Supplier organization) {
        RetrofitClient client = new RetrofitClient();
        Call<Supplier> call = client.getClient(BaseActivity.this).create(SupplierClient.class).GetSupplierDetails(ApiHandler.getBaseHeader(BaseActivity.this), organizationID, Util.dateAsUTC(new Date()).getTime() / 1000, appOrganizationID);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Ticket ticket = new Ticket();
                    ticket.organization = response.body();
                    final Intent intent = new Intent(getApplicationContext(), TicketUpsert.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("ticket", new Convert().toJSONElement(ticket, Ticket.class));
                    // The editor's result returns under the TicketUpsert request code; CLEAR_TOP
                    // drops any screens above an existing TicketUpsert.
                    startActivityForResult(intent, ActivityRequestCode.TicketUpsert.getActivityRequestCode());
                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(getApplicationContext(), errorObject.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives the geocoding result from LocationAddress. The address list arrives as a binder
     * under the key addressList, wrapped in ObjectWrapperForBinder.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            ObjectWrapperForBinder wrapperForBinder = (ObjectWrapperForBinder) message.getData().getBinder("addressList");
            List<Address> result = (List<Address>) wrapperForBinder.getData();
            // Only the first address is used. Its locality and country code go to the session, and
            // the locality also goes to tvLocation when the layout has one. A null or empty list
            // changes nothing.
            if (result != null && result.size() > 0) {
                Address address = result.get(0);
                session.setLocationAddress(address.getLocality());
                session.setLocationCountry(address.getCountryCode());
                TextView tvLocation = findViewById(R.id.tvLocation);
                if (tvLocation != null) {
                    tvLocation.setText(address.getLocality());
                }
            }
        }
    }
}
