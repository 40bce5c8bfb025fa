/*
 * Shows the signed-in user's saved addresses of one address type in a pull-to-refresh list and
 * hands the chosen one back to the calling screen. onCreate reads the address type, an optional
 * preselected address and an optional JSON location from the launching intent, wires the adapter
 * and refresh gesture, then starts the first fetch; onResume fetches again, so opening the screen
 * sends two requests. getUserAddresses refills addressList in place and notifies mAdapter, which
 * holds that same list instance. A row tap or confirm wraps the address in a binder, sets it as
 * the result and finishes.
 */
package com.braralin.www.begourmet.ui.user.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.UserAddressAdapter;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.AddressAdding;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.MapSearch;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAddressList extends BaseActivity {
    /**
     * Kept so the dialog code can check that this activity is still alive before showing anything.
     */
    private Context cxt = this;

    private Resources res;

    protected ApplicationContext applicationContext;

    RelativeLayout btn_close;
    private UserAddressAdapter mAdapter;
    /**
     * Handed to the adapter once and only changed with clear/addAll, so the adapter keeps seeing
     * the current data; assigning a new list here would leave the adapter on the old one.
     */
    private ArrayList<UserAddress> addressList = new ArrayList<>();

    private TextView tv_title;
    private UserAddress userAddress;
    /**
     * Starts as a clone of the incoming address, so confirm can return it even when no row is
     * tapped; it stays null when no address was passed in.
     */
    private UserAddress selectedUserAddress;
    /**
     * Stays null when the intent has neither a non-zero type extra nor an address carrying a type;
     * it is then sent as-is to the server and the title keeps its layout text.
     */
    private Integer addressTypeID;

    private AlertDialog alertDialog;
    private SwipeRefreshLayout swipe_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) getApplicationContext();

        setContentView(R.layout.activity_user_address_list);

        res = getResources();
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);

        tv_title = (TextView) findViewById(R.id.tv_title);

        // 0 is read as "not supplied", so a type with value 0 cannot be requested through this
        // extra.
        if (getIntent().getIntExtra("addressTypeID", 0) != 0) {
            addressTypeID = getIntent().getIntExtra("addressTypeID", 0);
        }
        // The address comes as an in-process binder wrapper rather than a parcel, and its own type
        // overrides the plain extra read above.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("userAddress") instanceof ObjectWrapperForBinder) {
            userAddress = ((UserAddress) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("userAddress")).getData());
            selectedUserAddress = userAddress != null ? userAddress.cloneObject() : null;
            if (userAddress != null && userAddress.addressTypeID != null) {
                addressTypeID = userAddress.addressTypeID;
            }
        }

        // A missing or empty string leaves latitude and longitude untouched; otherwise it must be
        // JSON of a Location.
        String location = getIntent().getStringExtra("location");
        if (location != null && !location.equals("")) {
            Location loc = new Gson().fromJson(location, Location.class);
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }

        // The billing type gets the billing title; every other non-null type gets the delivery
        // title.
        if (addressTypeID != null) {
            if (addressTypeID.equals(AddressTypeEnum.BillingAddress.getAddressType()))
                tv_title.setText(res.getString(R.string.billing_addresses_title));
            else
                tv_title.setText(res.getString(R.string.delivery_addresses_title));
        }

        btn_close.setOnClickListener((View) -> {
            finish();
        });

        // The adapter must pass UserAddress objects, because the click object is cast without a
        // check.
        OnObjectClickListener onObjectClickListener = (Object o) -> onAdressSelected((UserAddress) o);

        mAdapter = new UserAddressAdapter(this, addressList, onObjectClickListener);

        final MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(this);
        layoutManager.isAutoMeasureEnabled();

        final RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rvUserAddress);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setNestedScrollingEnabled(false);
        // With clipToPadding off, rows scroll through the Dim10 top and bottom padding instead of
        // being cut at it.
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setPadding(0, (int) res.getDimension(R.dimen.Dim10), 0, (int) res.getDimension(R.dimen.Dim10));
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.setNestedScrollingEnabled(false);

        // A location of exactly (0, 0) is treated as "no location", and the adapter then gets
        // none.
        if (latitude != 0 || longitude != 0)
            mAdapter.location = new Location(latitude, longitude);

        mAdapter.notifyDataSetChanged();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first laid-out child's top is negative once the list is scrolled down; e.g.
                // after scrolling 30px it is -30, refresh is disabled and a downward pull scrolls
                // the list instead of refreshing.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                boolean enabled = topRowVerticalPosition >= 0;
                // The listener is added before swipe_container is assigned below, so an early
                // scroll event must not touch it.
                if (swipe_container != null)
                    swipe_container.setEnabled(enabled);
            }
        });

        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipe_container.setOnRefreshListener(() -> {
            getUserAddresses();
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The trigger distance is the smaller of 60% of the screen height and 120dp; for a
        // 1920px-high screen at density 3 that is min(1152, 360) = 360px.
        Float max = Math.min(metrics.heightPixels * 0.6f, 120 * metrics.density);
        swipe_container.setDistanceToTriggerSync(Math.round(max));

        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Shows the spinner for the first load; both network callbacks turn it off.
        swipe_container.setRefreshing(true);

        getUserAddresses();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as current so clearReferences can later recognise it.
        applicationContext.setCurrentActivity(this);
        getUserAddresses();
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Clears the application's current activity only while it still points to this screen, so a
     * newer screen that already registered itself is not unset.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * Layout click handler; the address types other than billing open the map search, and the list
     * is reloaded by onResume on return.
     */
    public void addNewAddress(View view) {
        // A billing address is typed in a form (AddressAdding); the others are placed on the map.
        Intent intent = new Intent(this, addressTypeID != null && addressTypeID == AddressTypeEnum.BillingAddress.getAddressType() ? AddressAdding.class : MapSearch.class);
        intent.putExtra("addressTypeID", addressTypeID);
        showProgress("", "Loading...");
        startActivity(intent);
    }

    /**
     * The launching intent is reused as result data, with the address under "userAddress"; the
     * result code comes from ActivityRequestCode rather than RESULT_OK, so callers must check that
     * code.
     */
    public void onAdressSelected(UserAddress _selectedUserAddress) {
        selectedUserAddress = _selectedUserAddress;
        Intent intent = getIntent();
        Bundle bextras = new Bundle();
        bextras.putBinder("userAddress", new ObjectWrapperForBinder(this.selectedUserAddress));
        intent.putExtras(bextras);
        intent.putExtra("adressTypeID", this.addressTypeID);
        setResult(ActivityRequestCode.UserAddressList.getActivityRequestCode(), intent);

        finish();
    }

    public void close(View v) {
        finish();
    }

    /**
     * Returns the held selection, which here is still the clone made in onCreate (a row tap
     * finishes the screen), possibly null.
     */
    public void confirm(View v) {
        onAdressSelected(selectedUserAddress);
    }

    /**
     * Each call builds a new client and enqueues asynchronously; Retrofit delivers the callbacks
     * on the main thread, and overlapping calls each replace the list when they arrive.
     */
    public void getUserAddresses() {

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retroFitClient = new RetrofitClient();
        UserClient userClient = retroFitClient.getClient(this).create(UserClient.class);

        Callback<List<UserAddress>> addressCallback = new Callback<List<UserAddress>>() {
            @Override
            public void onResponse(Call<List<UserAddress>> call, Response<List<UserAddress>> response) {
                // The spinner is stopped for every outcome, including errors that show nothing.
                swipe_container.setRefreshing(false);
                // Only a successful reply with a body replaces the list; an empty body list
                // empties the screen.
                if (response.body() != null && response.isSuccessful()) {
                    UserAddressList.this.addressList.clear();
                    UserAddressList.this.addressList.addAll(response.body());
                    UserAddressList.this.mAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    JSONObject json_error = ApiHandler.getJsonObject(response.errorBody());
                    // The retry dialog appears only when ApiHandler.isAuthenticated accepts the
                    // error; otherwise nothing more is shown.
                    if (ApiHandler.isAuthenticated(json_error, UserAddressList.this)) {
                        // Cancelling the previous dialog keeps at most one retry dialog on screen.
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(UserAddressList.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(json_error.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (DialogInterface dialog, int which) -> {
                                    dialog.cancel();
                                    // "Try again" reruns the whole fetch, with the same type
                                    // filter.
                                    getUserAddresses();
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // Showing a dialog on a finishing or destroyed activity fails, so the
                        // dialog is built but shown only while the screen is alive.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !((Activity) cxt).isFinishing() && !activity.isDestroyed()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<UserAddress>> call, Throwable t) {
                swipe_container.setRefreshing(false);
                // Only IOException failures, such as lost connectivity, get a retry dialog; other
                // throwables just stop the spinner.
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(UserAddressList.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (DialogInterface dialog, int which) -> {
                                dialog.cancel();
                                getUserAddresses();
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !((Activity) cxt).isFinishing() && !activity.isDestroyed()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        };

        // The type filter is passed as-is and may be null.
        userClient.GetUserAddresses(headers, addressTypeID).enqueue(addressCallback);
    }

}
