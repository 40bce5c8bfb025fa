/*
 * Lets the user build a list of contacts for a voucher and send invitations to them. onCreate
 * keeps cloneObject of the voucher passed in through a binder wrapper and starts with an empty
 * adapter. Rows come from two screens, both handled in onActivityResult: the upsert screen returns
 * one contact, and the phone-agenda screen returns a whole list as JSON. invite sets the adapter's
 * current rows as the voucher's contact list and posts the voucher, closing the screen on success
 * and showing a toast otherwise. Pull-to-refresh has nothing to reload and only stops its spinner.
 */
package com.braralin.www.begourmet.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.VoucherContactAdapter;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherContactList extends BaseActivity {
    RelativeLayout btn_close;
    protected ApplicationContext applicationContext;
    private Button btn_confirm;
    private VoucherContactAdapter mAdapter;

    private Resources res;
    private SwipeRefreshLayout swipe_container;
    private AlertDialog alertDialog;

    /**
     * Voucher received from the caller after cloneObject; invite overwrites its contact list just
     * before sending.
     */
    private Voucher voucher;
    private Context cxt = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) this.getApplicationContext();

        setContentView(R.layout.activity_util_contact_list);

        res = getResources();

        //region Components

        btn_close = findViewById(R.id.btn_close);

        btn_confirm = findViewById(R.id.btn_confirm);

        swipe_container = findViewById(R.id.swipe_container);

        //endregion Components

        //region Actions

        btn_confirm.setOnClickListener(view -> {
            invite(view);
        });

        // There is no server list to reload here, so a pull only stops the spinner at once.
        swipe_container.setOnRefreshListener(() -> swipe_container.setRefreshing(false));

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Read once the first layout has run, so the parent's height is known.
        swipe_container.post(() -> {
            // Trigger distance is 60% of the parent's height, capped at 120 dp; for example, a
            // parent 1500 px tall at density 2 gives min(900, 240) = 240 px.
            Float distanceToTriggerSync = ((View) swipe_container.getParent()).getHeight() * .6f;

            distanceToTriggerSync = Math.min(distanceToTriggerSync, metrics.density * 120);

            swipe_container.setDistanceToTriggerSync(java.lang.Math.round(distanceToTriggerSync));
        });

        swipe_container.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);

        btn_close.setOnClickListener(view -> finish());

        //endregion Actions

        if (null != getIntent().getExtras() &&
                getIntent().getExtras().getBinder("voucher") instanceof ObjectWrapperForBinder) {
            // The voucher is optional: without the extras, without a binder of the wrapper type,
            // or with null wrapped data, the field stays null.
            Voucher tempVoucher = (Voucher) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("voucher")).getData();

            if (null != tempVoucher) {
                this.voucher = tempVoucher.cloneObject();
            }
        }

        // Starts empty with a null row listener; rows arrive only through onActivityResult.
        mAdapter = new VoucherContactAdapter(this, new ArrayList<>(), null);

        MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(this);
        layoutManager.isAutoMeasureEnabled();

        final RecyclerView recyclerViewEvents = findViewById(R.id.rvUserContact);
        recyclerViewEvents.setLayoutManager(layoutManager);
        recyclerViewEvents.setHasFixedSize(true);
        recyclerViewEvents.setItemAnimator(new DefaultItemAnimator());
        recyclerViewEvents.setAdapter(mAdapter);
        recyclerViewEvents.setNestedScrollingEnabled(false);
        recyclerViewEvents.setClipToPadding(false);
        recyclerViewEvents.setPadding(0, (int) res.getDimension(R.dimen.Dim10), 0, (int) res.getDimension(R.dimen.Dim10));

        ((SimpleItemAnimator) recyclerViewEvents.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerViewEvents.setNestedScrollingEnabled(false);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();

        applicationContext.setCurrentActivity(this);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returning screen sets its own request code as the result code: UpsertContact brings
        // one contact in a binder wrapper, and PhoneContact brings a JSON string of contacts.
        if (resultCode == ActivityRequestCode.UpsertContact.getActivityRequestCode()) {

            UserContact newContact = (UserContact) ((ObjectWrapperForBinder) data.getExtras().getBinder("userContact")).getData();

            if (null != newContact) {
                // A row with a matching uid is updated in place, copying both names, the email and
                // both phone forms, and the list is redrawn; a contact with an unknown uid is
                // appended instead.
                UserContact myContact = this.getUserContact(newContact);

                if (null != myContact) {
                    myContact.firstName = newContact.firstName;
                    myContact.lastName = newContact.lastName;
                    myContact.email = newContact.email;
                    myContact.phone = newContact.phone;
                    myContact.formattedPhone = newContact.formattedPhone;
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.addItem(newContact);
                }
            }
        } else if (resultCode == ActivityRequestCode.PhoneContact.getActivityRequestCode()) {
            if (null != data.getStringExtra("userContactList")) {
                // The agenda's list replaces every row; if the conversion returns null, the rows
                // stay as they were.
                ArrayList<UserContact> tempAgenda = new Convert<UserContact>().fromJsonToArray(data.getStringExtra("userContactList"), UserContact[].class);

                if(null!=tempAgenda){
                    mAdapter.onNewData(tempAgenda);
                }
            }
        }
    }

    //region Private Methods


    private UserContact getUserContact(UserContact userContact) {
        if (null != mAdapter && null != mAdapter.listItems) {
            for (UserContact uc : mAdapter.listItems) {
                if (uc.uid.equals(userContact.uid)) {
                    return uc;
                }
            }
        }

        return null;
    }

    private void clearReferences() {
        // Clears the application's current activity only while it is still this screen, so a newer
        // screen that registered itself is left alone.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    //endregion Private Methods

    //region Functional Methods

    public void addNewContact(View view) {

        // The result arrives in onActivityResult under the UpsertContact code.
        Intent newIntent = new Intent(this, VoucherUpsertContact.class);

        Bundle bundle = new Bundle();

        showProgress("", "Loading...");

        startActivityForResult(newIntent, ActivityRequestCode.UpsertContact.getActivityRequestCode());
    }

    public void addPhoneContact(View view) {

        Intent phoneContactIntent = new Intent(this, VoucherPhoneAgenda.class);

        // Sends the rows already chosen as JSON under userContactList, the same key the agenda
        // uses to send its list back.
        if(null!=mAdapter && null!=mAdapter.listItems) {
            phoneContactIntent.putExtra("userContactList", new Convert().toJSONElement(mAdapter.listItems));
        }

        showProgress("", "Loading...");

        startActivityForResult(phoneContactIntent, ActivityRequestCode.PhoneContact.getActivityRequestCode());
    }

    public void close(View view) {
        finish();
    }

    /**
     * Sends the voucher and its contacts in one request; the progress shown first is dismissed in
     * both callbacks.
     */
    public void invite(View view) {

        showProgress("", "Loading...");

        UserClient userClient = new RetrofitClient().getClient(this).create(UserClient.class);

        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);

        // The voucher now refers to the adapter's own list object, so it holds every row present
        // when invite runs.
        voucher.contactList = mAdapter.listItems;

        Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> responseCall = userClient.InviteByContacts(authorizeHeader, voucher);

        responseCall.enqueue(new Callback<BaseDialogResponse<QRCodeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Response<BaseDialogResponse<QRCodeResponse, CustomDialog>> response) {
                dismissProgress();

                if (null != response.body() && response.isSuccessful()) {

                    // On success the server's message is shown and the screen closes without
                    // setting a result.
                    Toast.makeText(VoucherContactList.this, response.body().message, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (null != response.errorBody()) {

                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                    // Shows an error only when ApiHandler.isAuthenticated accepts the error body,
                    // preferring the server's message over the connection-lost text.
                    if (ApiHandler.isAuthenticated(errorObject, VoucherContactList.this)) {
                        Toast.makeText(VoucherContactList.this, errorObject.optString("message", res.getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                // Every failure, whatever the throwable, shows the connection-lost text and leaves
                // the screen open.
                Toast.makeText(VoucherContactList.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //endregion Functional Methods
}
