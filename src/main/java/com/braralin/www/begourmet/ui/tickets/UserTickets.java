/*
 * Shows the signed-in user's tickets in a paged, pull-to-refresh list that can switch between
 * upcoming and past tickets. Every load goes through getTickets, which builds a request from the
 * current date range, status filter and take/skip fields, cancels any pending request and records
 * the new one in currentCall. Its callbacks drop replies from calls that are no longer current,
 * then either replace or extend items and refresh the adapter, or report the error. Refresh, both
 * toggles and a TicketUpsert result reset paging to the first 25 rows before loading, while
 * scrolling advances skip instead.
 */
package com.braralin.www.begourmet.ui.tickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.TicketAdapter;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserTickets extends BaseActivity {
    /**
     * take is the page size sent to the server, took counts rows requested so far and drives the
     * scroll threshold, and skip is the offset of the next page; every reload from the top resets
     * all three together.
     */
    public Integer take = 25;
    public Integer took = take;
    public Integer skip = 0;
    protected ApplicationContext applicationContext;
    private Context cxt = this;
    private ArrayList<Ticket> items = new ArrayList<>();
    private TicketAdapter mAdapter;
    private RecyclerView rv_tickets;
    private SwipeRefreshLayout swipe_container;
    private User user;
    private Session session;
    private AlertDialog alertDialog;
    private Resources res;
    private TextView tvNoTicket;
    private ArrayList<Integer> statusIDs;
    /**
     * startDate defaults to now and endDate starts null, so the first load asks for tickets from
     * now on with no end value sent.
     */
    private Date startDate = Calendar.getInstance().getTime();
    private Date endDate;
    /**
     * Holds the request whose reply is still wanted; null means nothing is pending, which the
     * scroll listener and both callbacks rely on.
     */
    private Call<List<Ticket>> currentCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_user_tickets);

        init();

        mAdapter = new TicketAdapter(UserTickets.this, items);
        rv_tickets.setAdapter(mAdapter);
        // items is still empty here, so the pool for view type 0 is set to 0; the posted runnable
        // raises it to 1 once the main looper reaches it after onCreate.
        rv_tickets.getRecycledViewPool().setMaxRecycledViews(0, items.size());

        new Handler().post(() -> rv_tickets.getRecycledViewPool().setMaxRecycledViews(0, 1));

        rv_tickets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                final int pos = getCurrentItem(recyclerView);
                // Loads the next page once the first visible row reaches half of what was
                // requested. With took = 50, reaching row 25 sets skip = 50 and took = 75. This
                // runs on every scroll-state change, but only while no request is pending.
                if (took / 2 <= pos && currentCall == null) {
                    skip += take;
                    took += take;
                    getTickets(false, startDate, endDate, statusIDs);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first child's top goes negative once the list is scrolled past it, so
                // pull-to-refresh is enabled only when that top is at 0 or below the edge;
                // mid-list, a downward drag scrolls instead of refreshing.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                if (swipe_container != null)
                    swipe_container.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        swipe_container = findViewById(R.id.swipe_container);
        swipe_container.setOnRefreshListener(() -> {
            // Chained assignment sets both take and took to 25, restarting paging at the first
            // page.
            took = take = 25;
            skip = 0;
            getTickets(true, startDate, endDate, statusIDs);

        });


        // The pull distance is the smaller of 60% of the screen height and 120 dp; on a 1920-pixel
        // screen at density 3 that is min(1152, 360), so 360 pixels.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Float distanceToTrigger = Math.min(metrics.heightPixels * 0.6f,
                metrics.density * 120);


        swipe_container.setDistanceToTriggerSync(Math.round(distanceToTrigger));
        swipe_container.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // The spinner is shown before the first load; only the request callbacks turn it off.
        swipe_container.setRefreshing(true);

        getTickets(true, startDate, endDate, statusIDs);
    }

    @Override
    public void onResume() {
        // Registers this screen as the current activity and rebuilds the session so changes made
        // on other screens are picked up.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        session = new Session(this);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Compares resultCode, not requestCode, so any child that finishes with the TicketUpsert
        // code causes a reload from the first page.
        if (resultCode == ActivityRequestCode.TicketUpsert.getActivityRequestCode()) {
            swipe_container.setRefreshing(true);
            took = take = 25;
            skip = 0;
            getTickets(true, startDate, endDate, statusIDs);
        }
    }

    /**
     * Clears the current activity only while it is still this one, so an activity that has already
     * registered itself is not unset.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity))
            applicationContext.setCurrentActivity(null);
    }

    private void init() {
        res = getResources();
        session = new Session(this);
        user = session.getUser();
        tvNoTicket = findViewById(R.id.tvNoTicket);
        rv_tickets = findViewById(R.id.rv_tickets);
        swipe_container = findViewById(R.id.swipe_container);

    }

    /**
     * clear true replaces the list and false appends to it. Dates go out as whole seconds, so
     * 90,500 ms becomes 90; statuses [1, 4] become "1,4", and a null or empty list sends null.
     * Results are requested in "DESC" order using the current take and skip.
     */
    private void getTickets(final boolean clear, Date start, Date end, ArrayList<Integer> statuses) {

        Map<String, String> authHeader = ApiHandler.getAuthorizeHeader(UserTickets.this);

        Call<List<Ticket>> call =
                new RetrofitClient().getClient(UserTickets.this).create(TicketClient.class).GetUserTickets(authHeader,
                        null,
                        null,
                        start == null ? null : start.getTime() / 1000,
                        end == null ? null : end.getTime() / 1000,
                        statuses == null || statuses.size() <= 0 ? null : TextUtils.join(",", statuses),
                        "DESC",
                        take,
                        skip);
        // Cancelling the old call and storing the new one before enqueueing means a late reply for
        // an earlier filter or page cannot overwrite the list.
        if (currentCall != null)
            currentCall.cancel();
        currentCall = call;
        call.enqueue(new Callback<List<Ticket>>() {

            @Override
            public void onResponse(Call<List<Ticket>> call, Response<List<Ticket>> response) {

                // Replies from a call that has since been replaced are ignored, leaving the
                // spinner and currentCall to the newer request.
                if (call != currentCall)
                    return;
                currentCall = null;
                swipe_container.setRefreshing(false);
                if (response.body() != null && response.isSuccessful()) {
                    if (clear)
                        items.clear();

                    items.addAll(response.body());
                    mAdapter.notifyDataSetChanged();

                    // The empty-state text and the list are swapped so that exactly one of them is
                    // visible.
                    if (items.size() > 0) {
                        tvNoTicket.setVisibility(View.GONE);
                        rv_tickets.setVisibility(View.VISIBLE);
                    } else {
                        tvNoTicket.setVisibility(View.VISIBLE);
                        rv_tickets.setVisibility(View.GONE);
                    }
                } else {
                    // A dialog appears only when the error body exists and isAuthenticated returns
                    // true; any previous dialog is cancelled first so at most one stays open.
                    if (response.errorBody() != null) {
                        JSONObject errorMessage = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(errorMessage, UserTickets.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(UserTickets.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(errorMessage.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            // cxt is this activity, so the dialog is shown only while the screen
                            // is not finishing.
                            if (cxt instanceof Activity) {
                                Activity a = (Activity) cxt;
                                if (a != null && !a.isFinishing())
                                    alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Ticket>> call, Throwable t) {
                if (call != currentCall)
                    return;
                currentCall = null;
                swipe_container.setRefreshing(false);
                // A missing connection gets a short toast; any other failure gets a non-cancelable
                // dialog whose retry repeats the same arguments with the current take and skip.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(UserTickets.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(UserTickets.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getTickets(clear, start, end, statuses);
                            }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity) {
                        Activity a = (Activity) cxt;
                        if (a != null && !a.isFinishing())
                            alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Assumes a LinearLayoutManager; with no visible rows it returns -1, which never reaches the
     * paging threshold.
     */
    private int getCurrentItem(RecyclerView r) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) r.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Shows tickets from now on with no end date, reloading from the first page.
     */
    public void toggleToUpcoming(View view) {
        swipe_container.setRefreshing(true);
        took = take = 25;
        skip = 0;
        startDate = Calendar.getInstance().getTime();
        endDate = null;
        getTickets(true, startDate, endDate, statusIDs);
    }

    /**
     * Shows tickets up to now with no start date, reloading from the first page.
     */
    public void toggleToPast(View view) {
        swipe_container.setRefreshing(true);
        took = take = 25;
        skip = 0;
        startDate = null;
        endDate = Calendar.getInstance().getTime();
        getTickets(true, startDate, endDate, statusIDs);
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Finishes directly rather than deferring to the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
