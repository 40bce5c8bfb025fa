/*
 * Shows the user's contacts, fetched from the server, in a pull-to-refresh list and returns the
 * one the user picks to the screen that opened it. onCreate reads an optional contact passed in
 * through a binder wrapper, wires the adapter and swipe container, turns the spinner on and calls
 * getUserContacts. That method's Retrofit callback either fills the adapter or shows a retry
 * dialog. A row tap, or confirm, goes through onContactSelected, which puts the contact into the
 * result intent and finishes. When the add-contact screen returns the UserContact code as its
 * result, the list is fetched again.
 */
package com.braralin.www.begourmet.ui.user.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.UserContactAdapter;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserContactList extends BaseActivity {
    RelativeLayout btn_close;
    private UserContactAdapter mAdapter;
    private TextView tv_title;
    private AlertDialog alertDialog;

    private Resources res;
    private SwipeRefreshLayout swipe_container;

    /**
     * List handed to the adapter when it is built; it starts empty, so the screen shows no rows
     * until the first fetch answers.
     */
    private ArrayList<com.braralin.www.begourmet.api.entities.UserContact> contactList = new ArrayList<>();

    /**
     * Contact that confirm returns; it starts as cloneObject of the contact passed in, or null
     * when none was passed, and is replaced by whichever row is tapped.
     */
    private com.braralin.www.begourmet.api.entities.UserContact selectedUserContact;
    /**
     * Contact received from the caller as it came, kept apart from the cloned one in
     * selectedUserContact.
     */
    private com.braralin.www.begourmet.api.entities.UserContact userContact;

    protected ApplicationContext applicationContext;

    /**
     * Held so the response callbacks can check that this screen is an Activity that is not
     * finishing before they show a dialog.
     */
    private Context cxt = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) this.getApplicationContext();

        setContentView(R.layout.activity_user_contact_list);

        res = getResources();

        btn_close = findViewById(R.id.btn_close);
        tv_title = findViewById(R.id.tv_title);

        // The contact is optional: the extras and a binder of the wrapper type must both be
        // present, otherwise both contact fields stay null.
        if (null != getIntent().getExtras() &&
                getIntent().getExtras().getBinder("userContact") instanceof ObjectWrapperForBinder) {
            userContact = (com.braralin.www.begourmet.api.entities.UserContact) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("userContact")).getData();
            selectedUserContact = null != userContact ? userContact.cloneObject() : null;
        }

        btn_close.setOnClickListener(view -> finish());

        // Row taps go straight to onContactSelected, so a single tap both picks a contact and
        // closes the screen.
        OnObjectClickListener<com.braralin.www.begourmet.api.entities.UserContact> myAdapterListener = (contact) -> onContactSelected(contact);

        mAdapter = new UserContactAdapter(this, contactList, myAdapterListener);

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

        recyclerViewEvents.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int scrollState) {
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {

                // Pull-to-refresh is only allowed while the first child is fully at the top
                int topRowVerticalPosition =
                        (null != rv && 0 != rv.getChildCount()) ? rv.getChildAt(0).getTop() : 0;

                // A top of 0 or more means the first child is not scrolled past the top edge, and
                // an empty list counts as top; the null check is needed because swipe_container is
                // only assigned after this listener is registered.
                if (null != swipe_container)
                    swipe_container.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        swipe_container = findViewById(R.id.swipe_container);
        swipe_container.setOnRefreshListener(() -> getUserContacts());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Trigger distance is 60% of the screen height, capped at 120 dp; for example, 1920 px
        // tall at density 3 gives min(1152, 360) = 360 px.
        Float distanceToTriggerSync = metrics.heightPixels * .6f;

        distanceToTriggerSync = Math.min(distanceToTriggerSync, metrics.density * 120);

        swipe_container.setDistanceToTriggerSync(java.lang.Math.round(distanceToTriggerSync));

        swipe_container.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        // The spinner is turned on before the first fetch and turned off in either callback.
        swipe_container.setRefreshing(true);

        getUserContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as the application's current activity; clearReferences later
        // compares against it.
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

        // The child screen signals a change by using the UserContact request code as its result
        // code; any other result leaves the list as it is.
        if (resultCode == ActivityRequestCode.UserContact.getActivityRequestCode()) {

            swipe_container.setRefreshing(true);
            getUserContacts();
        }
    }

    //region Private Methods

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

        // UserContact here is the screen class of this package, not the entity, which this file
        // always writes with its full name.
        Intent newIntent = new Intent(this, UserContact.class);

        showProgress("", "Loading...");

        // The result comes back through onActivityResult, which reloads the list.
        startActivityForResult(newIntent, ActivityRequestCode.UserContact.getActivityRequestCode());
    }

    /**
     * Reuses the launching intent as the result, wrapping the contact under the same userContact
     * key it was read from, and finishes with the UserContactList code as result code; a null
     * contact is wrapped as it is.
     */
    public void onContactSelected(com.braralin.www.begourmet.api.entities.UserContact contact) {
        selectedUserContact = contact;

        Intent intent = getIntent();
        final Bundle extras = new Bundle();
        extras.putBinder("userContact", new ObjectWrapperForBinder(selectedUserContact));
        intent.putExtras(extras);

        setResult(ActivityRequestCode.UserContactList.getActivityRequestCode(), intent);

        // Go back to previous activity
        finish();
    }

    public void close(View view) {
        finish();
    }

    /**
     * Because a row tap already closes the screen, this returns the contact cloned in onCreate, or
     * null when none was passed.
     */
    public void confirm(View view) {
        this.onContactSelected(selectedUserContact);
    }

    /**
     * Sends the request with the stored auth header and handles the answer asynchronously; both
     * retry buttons call back into this method, so a retry is a full new request.
     */
    public void getUserContacts() {

        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);

        Call<List<com.braralin.www.begourmet.api.entities.UserContact>> responseCall =
                new RetrofitClient().getClient(this).create(UserClient.class).GetUserContacts(authorizeHeader);

        responseCall.enqueue(new Callback<List<com.braralin.www.begourmet.api.entities.UserContact>>() {
            @Override
            public void onResponse(Call<List<com.braralin.www.begourmet.api.entities.UserContact>> call, Response<List<com.braralin.www.begourmet.api.entities.UserContact>> response) {

                // Stops the spinner whatever the outcome.
                swipe_container.setRefreshing(false);

                // A successful response with a body replaces the adapter's rows; otherwise an
                // error body, if present, is parsed as JSON.
                if (null != response.body() && response.isSuccessful()) {

                    mAdapter.onNewData(response.body());
                } else if (null != response.errorBody()) {

                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    Context context = UserContactList.this;

                    // The dialog is built only when ApiHandler.isAuthenticated accepts the error,
                    // and any older dialog is cancelled first so at most one stays open.
                    if (ApiHandler.isAuthenticated(errorObject, context)) {
                        if (null != alertDialog) alertDialog.cancel();

                        // Uses the server's message field when present, otherwise the
                        // connection-lost text.
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    getUserContacts();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                }).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The dialog is shown only while the activity is not finishing.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (!(activity == null || activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<com.braralin.www.begourmet.api.entities.UserContact>> call, Throwable t) {

                swipe_container.setRefreshing(false);

                // Only I/O failures, such as a lost connection, get a retry dialog; any other
                // throwable just stops the spinner.
                if (t instanceof IOException) {

                    if (null != alertDialog) alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(UserContactList.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getUserContacts();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (!(activity == null || activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    //endregion Functional Methods

    //region Utils

    private int getCurrentItem(RecyclerView recyclerVie) {
        // Index of the first row that is at least partly visible; the cast throws
        // ClassCastException if the layout manager is not a LinearLayoutManager.
        return ((LinearLayoutManager) recyclerVie.getLayoutManager()).findFirstVisibleItemPosition();
    }

    //endregion Utils
}
