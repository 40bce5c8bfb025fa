/*
 * Edits one user address in a form with a small map preview. On creation it takes an address
 * passed in a binder extra, or starts a blank one with the address type from the intent. It fills
 * the text fields and a tag list from the session, then waits for the map to be ready before
 * placing a marker at the stored location. Submitting checks the required fields and copies the
 * form and marker position back into the address. Depending on the user's type, it either returns
 * the address to the caller straight away or first saves it on the server, offering a retry dialog
 * on failure. The MapView only works because each lifecycle callback here forwards to it.
 */
package com.braralin.www.begourmet.ui.user.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.adapters.TagAdapter;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserAddress extends BaseActivity implements OnMapReadyCallback {
    /**
     * Always this activity; the dialog code later casts it back to check isFinishing before
     * showing anything.
     */
    private Context cxt = this;


    /**
     * Written with its full name because this activity class has the same simple name,
     * UserAddress.
     */
    private com.braralin.www.begourmet.api.entities.UserAddress userAddress;

    /**
     * Tags shown in the recycler, filled only from the session's smart contract address tags.
     */
    private List<String> tagList = new ArrayList<>();

    private EditText
            street,
            streetNo,
            city,
            postCode,
            et_country,
            et_tag,
            et_detail;
    private Resources res;

    /**
     * Stays null unless a stored location produced one, and confirmSaveAddress only overwrites the
     * location when this is set.
     */
    Marker marker;
    /**
     * Taken from the address's stored location so that onMapReady can place the marker once the
     * map arrives.
     */
    private LatLng latLng;
    /**
     * Taken from the intent extra, then replaced by the passed address's own type when that is
     * non-null.
     */
    private Integer addressTypeID;

    private User user;
    private GoogleMap map;
    private MapView mapView;

    private AlertDialog alertDialog;
    private RecyclerView rv_tags;
    private TagAdapter tagAdapter;


    protected ApplicationContext applicationContext;

    ArrayAdapter<Country> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) getApplicationContext();

        setContentView(R.layout.activity_user_address);


        Session session = new Session(this);
        user = session.getUser();

        res = getResources();


        // A default of 0 means the extra was not supplied, so the ID stays null; for example, an
        // extra of 2 gives 2, and a missing extra leaves null.
        if (getIntent().getIntExtra("addressTypeID", 0) != 0)
            this.addressTypeID = getIntent().getIntExtra("addressTypeID", 0);

        if (this.getIntent() != null && this.getIntent().getExtras() != null) {

            // Class.isInstance returns false for null, so a missing "userAddress" binder is
            // skipped without a cast error.
            if (ObjectWrapperForBinder.class.isInstance(this.getIntent().getExtras().getBinder("userAddress"))) {
                ObjectWrapperForBinder objectWrapperForBinder = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("userAddress");
                userAddress = (com.braralin.www.begourmet.api.entities.UserAddress) objectWrapperForBinder.getData();

                if (userAddress != null && userAddress.addressTypeID != null) {

                    addressTypeID = userAddress.addressTypeID;
                }
            }


        }


        city = (EditText) findViewById(R.id.et_city);
        postCode = (EditText) findViewById(R.id.et_postalCode);
        street = (EditText) findViewById(R.id.et_street);
        streetNo = (EditText) findViewById(R.id.et_streetNo);
        et_country = (EditText) findViewById(R.id.et_country);
        et_detail = (EditText) findViewById(R.id.et_detail);


        et_tag = (EditText) findViewById(R.id.et_tag);
        rv_tags = (RecyclerView) findViewById(R.id.rv_tags);


        // With no passed address, a blank one is created carrying the intent's type, which may be
        // null.
        if (userAddress == null) {
            userAddress = new com.braralin.www.begourmet.api.entities.UserAddress();
            userAddress.addressTypeID = addressTypeID;

        }


        // Each field falls back to an empty string so that setText never gets null; country shows
        // only its title.
        if (userAddress != null) {

            city.setText(userAddress.city != null ? userAddress.city : "");
            postCode.setText(userAddress.postalCode != null ? userAddress.postalCode : "");
            street.setText(userAddress.street != null ? userAddress.street : "");
            streetNo.setText(userAddress.streetNo != null ? userAddress.streetNo : "");
            et_country.setText(userAddress.country != null && userAddress.country.title != null ? userAddress.country.title : "");
            et_detail.setText(userAddress.detail != null ? userAddress.detail : "");
            et_tag.setText(userAddress.tag != null ? userAddress.tag : "");
        }


        // Only the one-argument callback acts: picking a tag copies it into et_tag, and that field
        // is what gets saved.
        OnSelectedValueChangeListener tagSelectedListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selectedValue, View v) {

            }

            @Override
            public void onSelectedValueChange(Object selectedValue) {

                if (selectedValue != null) {

                    String tag = (String) selectedValue;
                    if (tag != null) {

                        et_tag.setText(tag);
                    }


                }
            }
        };


        SmartContract smartContract = session.getSmartContract();

        // Every link in the chain is checked, so if any part is missing the tag list simply stays
        // empty.
        if (smartContract != null && smartContract.tags != null && smartContract.tags.address != null)
            tagList.addAll(smartContract.tags.address);

        tagAdapter = new TagAdapter(this, tagList, tagSelectedListener);
        // Pre-selects the address's current tag in the adapter, or none for a blank address.
        tagAdapter.selectedItem = userAddress != null ? userAddress.tag : null;
        rv_tags.setAdapter(tagAdapter);


        mapView = findViewById(R.id.mapview);
        // The MapView must get onCreate with the saved state before getMapAsync and the other
        // forwarded lifecycle calls.
        mapView.onCreate(savedInstanceState);

        if (userAddress != null && userAddress.location != null) {
            latLng = new LatLng(userAddress.location.getLatitude(), userAddress.location.getLongitude());
            if (map != null) {


                marker = map.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                        .draggable(true)
                        .visible(true));
                marker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            }
        }

        // The map loads asynchronously; onMapReady is called later on this activity with the
        // GoogleMap.
        mapView.getMapAsync(this);


    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();

        // Registers this activity as current; clearReferences compares against this value on
        // destroy.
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
        // Clears the shared reference before the activity and its map view are torn down.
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
     * Resets the application-wide current activity only while it still points here, so an activity
     * registered later is not cleared.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored so that other code can tell when the map is ready; before this call it is null.
        map = googleMap;

        final UiSettings mapSettings;
        mapSettings = map.getUiSettings();
        // Turns the map into a fixed preview: the user cannot pan or zoom, so the marker stays at
        // the stored location.
        mapSettings.setAllGesturesEnabled(false);

        if (latLng != null) {

            marker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .draggable(true)
                    .visible(true));
            marker.showInfoWindow();
            // Zoom 17 frames the street, closer than the 13 used in the onCreate branch.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }


    }


    /**
     * Returns without touching the address when Util.checkFieldsRequired rejects the contact-info
     * layout.
     */
    public void confirmSaveAddress() {

        LinearLayout ll_contactInfo = (LinearLayout) findViewById(R.id.ll_contactInfo);
        if (!Util.checkFieldsRequired(ll_contactInfo))
            return;

        // Mirrors onCreate so that the method still works if the address was never set.
        if (userAddress == null) {
            userAddress = new com.braralin.www.begourmet.api.entities.UserAddress();
            userAddress.addressTypeID = addressTypeID;
        }

        // Empty fields are saved as empty strings rather than null.
        userAddress.city = city.getText().toString();
        userAddress.postalCode = postCode.getText().toString();
        userAddress.street = street.getText().toString();
        userAddress.streetNo = streetNo.getText().toString();
        userAddress.detail = et_detail.getText().toString();
        userAddress.tag = et_tag.getText().toString();

        // Without a marker the address keeps whatever location it already had.
        if (marker != null)
            userAddress.location = new Location(marker.getPosition().latitude, marker.getPosition().longitude);


        // Employees hand the address back to the caller instead of saving it on the server
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {


            // Reuses the launching intent with the address in a binder extra; the result code is
            // the enum's value, not RESULT_OK.
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putBinder("userAddress", new ObjectWrapperForBinder(userAddress));
            intent.putExtras(bundle);
            this.setResult(ActivityRequestCode.UserAddress.getActivityRequestCode(), intent);
            finish();
        } else {
            saveAddress();
        }


    }

    /**
     * Shows progress, builds a UserClient from the Retrofit client and sends the address with the
     * authorization header; both callbacks dismiss the progress first.
     */
    public void saveAddress() {


        showProgress("", "Loading...");

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);

        UserClient userClient = retrofit.create(UserClient.class);

        Call<UserResponse> call = userClient.SaveUserAddress(ApiHandler.getAuthorizeHeader(this), userAddress);

        call.enqueue(new retrofit2.Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();
                // Counts as success only when the response is 2xx and has a body; the caller then
                // gets the same result as in the other branch.
                if (response.body() != null && response.isSuccessful()) {
                    Intent intent = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putBinder("userAddress", new ObjectWrapperForBinder(userAddress));
                    intent.putExtras(bundle);
                    setResult(ActivityRequestCode.UserAddress.getActivityRequestCode(), intent);
                    finish();
                } else if (response.errorBody() != null) {

                    // The error body is parsed as JSON, and a dialog appears only when
                    // ApiHandler.isAuthenticated accepts it.
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, UserAddress.this)) {

                        // Cancels any earlier dialog so that only one shows and the field holds
                        // the newest one.
                        if (alertDialog != null)
                            alertDialog.cancel();

                        // Uses the server's "message" field, falling back to the connection-lost
                        // text when that field is absent.
                        alertDialog = new AlertDialog.Builder(UserAddress.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    // Retries by sending the same address object again as a new
                                    // call.
                                    saveAddress();
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The isFinishing check keeps the dialog from opening on an activity that
                        // is already closing.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {

                dismissProgress();
                // Lost connectivity gets only a short toast, with no retry dialog.
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(UserAddress.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (alertDialog != null)
                    alertDialog.cancel();

                // Any other failure gets the retry dialog with a fixed message.
                alertDialog = new AlertDialog.Builder(UserAddress.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("Error on saving address!")
                        .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                            dialog.cancel();
                            saveAddress();
                        })
                        .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }


    /**
     * Closes without setting a result, so the caller receives no address.
     */
    public void goBack(View view) {

        finish();
    }

    /**
     * Click handler for the submit button, so all validation and saving runs through
     * confirmSaveAddress.
     */
    public void submit(View view) {

        confirmSaveAddress();
    }


}
