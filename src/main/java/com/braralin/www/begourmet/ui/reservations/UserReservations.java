/*
 * Shows the session user's reservations in a paged, pull-to-refresh list loaded from the API.
 * Every load goes through getReservations, which sends the current date window, sort order and
 * take/skip paging values, then replaces or appends to the shared items list that the adapter
 * displays. Scrolling past half of the rows requested so far fetches the next page.
 * Pull-to-refresh, the upcoming/past toggles and a matching activity result reset paging and
 * replace the list. Lost connectivity shows a toast; other failures show an alert dialog whose
 * retry repeats the same request.
 */
package com.braralin.www.begourmet.ui.reservations;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ReservationAdapter;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.UserClient;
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

public class UserReservations extends BaseActivity {
    private RecyclerView rv_reservations;
    private Resources res;
    private User user;
    private Session session;
    /**
     * Paging state: take is the page size, took is the running total of rows requested, and skip
     * is the offset sent with the next request.
     */
    public Integer take = 25;
    public Integer took = 25;
    public Integer skip = 0;
    /**
     * Always this activity; the callbacks check it before showing a dialog.
     */
    private Context cxt = this;
    private AlertDialog alertDialog;
    private TextView tvNoReservation;
    private ReservationAdapter mAdapter;
    private SwipeRefreshLayout swipe_container;

    private ArrayList<Reservation> items = new ArrayList<>();
    /**
     * Defaults to now, so the first load lists upcoming reservations, matching the ASC default
     * below.
     */
    private Date startDate = Calendar.getInstance().getTime();
    private Date endDate;
    /**
     * Joined with commas into the status filter; when null or empty, no status filter is sent.
     */
    private ArrayList<Integer> statusIDs;
    /**
     * ASC for the upcoming view and DESC for the past view.
     */
    private String sort = "ASC";

    protected ApplicationContext applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_user_reservations);

        // Must run before the adapter is attached, because it assigns rv_reservations.
        init();
        mAdapter = new ReservationAdapter(this, items);
        rv_reservations.setAdapter(mAdapter);

        // The list is still empty here, so this sets the pool limit for view type 0 to zero. The
        // posted call runs after onCreate returns and raises the limit to one.
        rv_reservations.getRecycledViewPool().setMaxRecycledViews(0, items.size());
        new Handler().post(() -> rv_reservations.getRecycledViewPool().setMaxRecycledViews(0, 1));

        rv_reservations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs on each scroll state change, not on every pixel. With took 25 the threshold
                // is 25/2 = 12, so first visible position 12 requests skip 25 and raises took to
                // 50, which moves the next threshold to 25.
                int currentItem = getCurrentItem(recyclerView);
                if (took / 2 <= currentItem) {
                    skip += take;
                    took += take;
                    getReservations(false, startDate, endDate, statusIDs);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Top of the first attached child; it is negative once the list is scrolled down,
                // so pull-to-refresh works only when the list is at its top.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                if (swipe_container != null) {
                    swipe_container.setEnabled(topRowVerticalPosition >= 0);
                }
            }
        });

        swipe_container = findViewById(R.id.swipe_container);
        swipe_container.setOnRefreshListener(() -> {
            // Back to the first page; doClear true makes the response replace the list instead of
            // appending to it.
            took = take = 25;
            skip = 0;
            getReservations(true, startDate, endDate, statusIDs);
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        swipe_container.post(() -> {
            // Posted so that the parent has been measured. The trigger distance is the smaller of
            // 60% of the parent height and 120dp. For example, a 1000px parent at density 3 gives
            // min(600, 360) = 360px.
            Float maxDistance = Math.min(((View) swipe_container.getParent()).getHeight() * 0.6f, metrics.density * 120);
            swipe_container.setDistanceToTriggerSync(Math.round(maxDistance));
        });
        swipe_container.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );

        getReservations(true, startDate, endDate, statusIDs);
    }

    @Override
    public void onResume() {
        // Registers this activity as the current one in the application context; onPause registers
        // it again rather than clearing it.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        // A fresh Session on every resume.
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

    private void clearReferences() {
        // Clears the shared reference only if it still points to this activity, so a different
        // activity registered since then stays current.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity))
            applicationContext.setCurrentActivity(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code, not the request code, is compared with the upsert code. When they
        // match, the list reloads from the first page.
        if(resultCode == ActivityRequestCode.ReservationUpsert.getActivityRequestCode()) {
            swipe_container.setRefreshing(true);
            took = take = 25;
            skip = 0;
            getReservations(true, startDate, endDate, statusIDs);
        }
    }

    private void init() {
        // Uses findViewById, so it must run after setContentView.
        res = getResources();
        session = new Session(this);
        user = session.getUser();
        tvNoReservation = findViewById(R.id.tvNoReservation);
        rv_reservations = findViewById(R.id.rv_reservations);
        swipe_container = findViewById(R.id.swipe_container);
    }

    /**
     * The date parameters shadow the fields of the same names, while take, skip and sort are read
     * from the fields at call time.
     */
    private void getReservations(boolean doClear, Date startDate, Date endDate, ArrayList<Integer> statusIDs) {
        Map<String, String> authHeader = ApiHandler.getAuthorizeHeader(this);
        UserClient userClient = new RetrofitClient().getClient(this).create(UserClient.class);
        userClient.getReservations(
                authHeader,
                null,
                null,
                startDate != null ? startDate.getTime() / 1000 : null,
                endDate != null ? endDate.getTime() / 1000 : null,
                statusIDs != null && statusIDs.size() > 0 ? TextUtils.join(",", statusIDs) : null,
                sort,
                take,
                skip
            ).enqueue(new Callback<List<Reservation>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Reservation>> call, @NonNull Response<List<Reservation>> response) {
                        // Stops the refresh spinner before any other handling, on both success and
                        // error responses.
                        swipe_container.setRefreshing(false);
                        if (response.body() != null && response.isSuccessful()) {
                            // true replaces the list (refresh, toggle, result); false appends the
                            // next page from the scroll listener.
                            if (doClear) {
                                items.clear();
                            }

                            items.addAll(response.body());
                            mAdapter.notifyDataSetChanged();
                            // Switches between the list and the empty-state text based on the
                            // total after merging, not on this page alone.
                            if (items.size() > 0) {
                                tvNoReservation.setVisibility(View.GONE);
                                rv_reservations.setVisibility(View.VISIBLE);
                            } else {
                                tvNoReservation.setVisibility(View.VISIBLE);
                                rv_reservations.setVisibility(View.GONE);
                            }
                        }

                        else if (response.errorBody() != null) {
                            // The dialog appears only when ApiHandler.isAuthenticated returns true
                            // for the parsed error. Its message is the error's message field,
                            // falling back to the connection-lost text.
                            JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                            if (ApiHandler.isAuthenticated(error, UserReservations.this)) {
                                // Cancels any earlier dialog so that only one is on screen.
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(UserReservations.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                                if (cxt instanceof Activity) {
                                    Activity activity = (Activity) cxt;
                                    // Skips showing the dialog once the activity is finishing.
                                    if (activity != null && !activity.isFinishing()) {
                                        alertDialog.show();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Reservation>> call, @NonNull Throwable t) {
                        swipe_container.setRefreshing(false);
                        // Loss of connectivity gets only a short toast; any other failure gets the
                        // retry dialog.
                        if (t instanceof NoConnectivityException) {
                            Toast.makeText(UserReservations.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(UserReservations.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, wh) -> {
                                        dialog.cancel();
                                        // The retry repeats the call with the same doClear and
                                        // filters, so a failed page load is appended again rather
                                        // than replacing the list.
                                        getReservations(doClear, startDate, endDate, statusIDs);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
            }
        );
    }

    private int getCurrentItem(@NonNull RecyclerView recyclerView) {
        // Casts to LinearLayoutManager and returns the adapter position of the first visible row,
        // or -1 when no row is visible.
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Click handler for the upcoming tab: reservations from now onward, oldest first, reloaded
     * from the first page.
     */
    public void toggleToUpcoming(View v)
    {
        swipe_container.setRefreshing(true);
        took = take = 25;
        skip = 0;
        startDate = Calendar.getInstance().getTime();
        endDate = null;
        sort = "ASC";
        getReservations(true, startDate, endDate, statusIDs);
    }

    /**
     * Click handler for the past tab: reservations up to now, newest first, reloaded from the
     * first page.
     */
    public void toggleToPast(View v)
    {
        swipe_container.setRefreshing(true);
        took = take = 25;
        skip = 0;
        startDate = null;
        endDate = Calendar.getInstance().getTime();
        sort = "DESC";
        getReservations(true, startDate, endDate, statusIDs);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of using the default back handling.
        finish();
    }

    public void goBack(View v) {
        finish();
    }
}
