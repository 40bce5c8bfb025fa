/*
 * Lists the user's reservations in pages, filtered by status, a search key and a start date, with
 * pull-to-refresh and loading of further pages as the user scrolls. onCreate wires the list, the
 * scroll listener, the refresh gesture, a debounced search box and a date picker; each of these,
 * like onResume and onStatusChanged, sets the shared filter and paging fields and then calls
 * getReservations. getReservations keeps only one request in flight by cancelling the previous one
 * it stored in calls. Each response either replaces the list when clear is set or appends to it.
 * Network failures are retried after a delay.
 */
package com.braralin.www.begourmet.ui.reservations;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ReservationAdapter;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReservationHistory extends BaseActivity {

    private EditText searchKey;
    private RecyclerView rvReservations;
    private TextView  tvNoReservation, tvStatus;
    private ReservationAdapter mAdapter;
    private Session session;
    private final ArrayList<String> itemsStatus = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * take is the page size sent to the server, skip is the offset of the next page, and took
     * counts the items asked for so far, which the scroll listener uses as its threshold; every
     * new query resets all three to 50, 50 and 0.
     */
    public Integer take = 50, took = 50, skip = 0;
    private ArrayList<Reservation> listItems = new ArrayList<>();
    private ArrayList<Items> items = new ArrayList<>();
    /**
     * Reservations with the Requested status are shown until the user picks another status button.
     */
    private Integer selectedStatusID = StatusEnum.Requested.getStatusID();
    private String searchKeyValue = "";
    /**
     * startDate is sent to the server as whole seconds since the epoch, and the picker later
     * replaces it.
     */
    private Date startDate = new Date();
    private Date selectedDate = Calendar.getInstance().getTime();
    private Map<Integer, Items> itemList = new HashMap<>();
    private Resources res;
    private View vMasker;
    private MyOptionsPickerView statusPicker;
    private TextView btnSelectDate;
    private SingleDateAndTimePickerDialog.Builder dateTimePicker;
    private User user;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_history);
        session = new Session(this);
        user = session.getUser();
        res = getResources();
        tvNoReservation = findViewById(R.id.tvNoReservation);
        rvReservations = findViewById(R.id.rvReservations);
        btnSelectDate = findViewById(R.id.btnSelectDate);
        btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate));

        ((LinearLayout)findViewById(R.id.btnBack)).setOnClickListener(v -> finish());

        listItems = new ArrayList<>();
        mAdapter = new ReservationAdapter(this, listItems);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.isAutoMeasureEnabled();
        rvReservations.setLayoutManager(mLayoutManager);
        rvReservations.setHasFixedSize(true);
        rvReservations.setItemAnimator(new DefaultItemAnimator());
        rvReservations.setAdapter(mAdapter);
        rvReservations.setNestedScrollingEnabled(false);
        rvReservations.setClipToPadding(false);
        rvReservations.setItemAnimator(null);

        RecyclerView.ItemAnimator animator = rvReservations.getItemAnimator();
        if (animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }

        // The pool for view type 0 is first capped at the list size, which is zero here; the
        // posted runnable then sets the cap to 1 after the current main-thread work.
        rvReservations.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());
        new Handler().post(() -> rvReservations.getRecycledViewPool().setMaxRecycledViews(0, 1));
        rvReservations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int current = getCurrentItem(recyclerView);
                // Another page is fetched only once scrolling has stopped and the first visible
                // position has reached half of what was requested. For example, with took 50 the
                // threshold is 25: reaching row 25 sets skip to 50 and took to 100, so the next
                // load waits for row 50.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && took / 2 <= current){
                    skip += take;
                    took += take;
                    getReservations(false);
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive or zero top for the first child means the list is scrolled to its
                // top, and only then may a pull start a refresh, so that pulling down inside the
                // list scrolls it instead.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                // This listener is added before mSwipeRefreshLayout is assigned below, so the null
                // check covers scroll events that come first.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A pull-to-refresh starts again from the first page and replaces the list.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            take = 50;
            took = 50;
            skip = 0;
            getReservations(true);
        });

        // pull distance needed to trigger a refresh
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Float threshold = 0.6f; // fraction of the parent height
        Float maxDistanceToTrigger = 120f; // upper limit in dp
        // Posted so that the parent has been laid out and reports its real height. For example, a
        // parent 1000 px tall at density 3 gives min(600, 360), so 360 px must be pulled.
        mSwipeRefreshLayout.post(() -> {
            Float thresholdInPixels = Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * threshold, maxDistanceToTrigger * displayMetrics.density);
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(thresholdInPixels));
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        searchKey = findViewById(R.id.etSearch);
        searchKey.addTextChangedListener(new TextWatcher() {
            // searchHandler and workRunnable belong to this watcher, and workRunnable holds the
            // search waiting to run.
            Handler searchHandler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;

            public void afterTextChanged(final Editable editable) {
                // Removing the pending runnable before posting a new one means only the last edit
                // inside a 500 ms pause runs a search.
                searchHandler.removeCallbacks(workRunnable);
                workRunnable = () -> populateBySearch(editable.toString());
                final int typingDelay = 500;
                searchHandler.postDelayed(workRunnable, typingDelay);
            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Paging goes back to the first page as soon as the text changes, even before the
            // delayed search runs.
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                take = 50;
                took = 50;
                skip = 0;
            }

            // Stores the key for getReservations and requests the first page with the spinner
            // showing, and the result replaces the current list.
            private void populateBySearch(String key) {
                ReservationHistory.this.searchKeyValue = key;
                take = 50;
                took = 50;
                skip = 0;
                ReservationHistory.this.mSwipeRefreshLayout.setRefreshing(true);
                getReservations(true);
            }

        });

        dateTimePicker = new SingleDateAndTimePickerDialog.Builder(ReservationHistory.this)
                .bottomSheet()
                .bottomSheetHeight(500)
                .curved()
                .title("Select Date")
                .defaultDate(startDate)
                .listener(o -> {
                    // A picked date becomes the new start date and the label shows it. The query
                    // then restarts from the first page and replaces the list.
                    selectedDate = o;
                    btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(selectedDate));
                    DateTime dt = new DateTime(selectedDate);
                    startDate = dt.toDate();
                    take = 50;
                    took = 50;
                    skip = 0;
                    ReservationHistory.this.mSwipeRefreshLayout.setRefreshing(true);
                    getReservations(true);
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        take = 50;
        took = 50;
        skip = 0;
        getReservations(true);
        session = new Session(this);
    }

    /**
     * clear chooses between replacing the adapter's rows, used for a new query, and appending them
     * as the next page. The request carries the current status, search key, start date in seconds,
     * ascending order, take and skip.
     */
    private void getReservations(boolean clear) {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient restApi = retrofitClient.getClient(this).create(OrganizationClient.class);
        Call<List<Reservation>> call = restApi.getReservations(headers, null,
                selectedStatusID, searchKeyValue, String.valueOf(startDate.getTime() / 1000), null, "ASC", take, skip);
        // Only the latest request may deliver results: an earlier one still pending under the same
        // key is cancelled, so a slow old page cannot land after a new query.
        if (calls != null && calls.containsKey("getReservations")) {
            Call _call = calls.get("getReservations");
            if (!_call.isCanceled())
                _call.cancel();
        }
        calls.put("getReservations", call);
        call.enqueue(new Callback<List<Reservation>>() {
            @Override
            public void onResponse(final Call<List<Reservation>> call, Response<List<Reservation>> response) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    // With clear set, the old rows are dropped before the new page is added.
                    if (clear)
                        mAdapter.clearAll();
                    mAdapter.onNewData(response.body());
                    // The empty message appears only for an empty first page; an empty later page
                    // leaves the rows already shown.
                    if (clear && response.body().size() <= 0) {
                        tvNoReservation.setVisibility(View.VISIBLE);
                        rvReservations.setVisibility(View.GONE);
                    } else {
                        tvNoReservation.setVisibility(View.GONE);
                        rvReservations.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(final Call<List<Reservation>> call, final Throwable t) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A call cancelled by a newer request also ends here and is ignored, so it neither
                // changes the connectivity state nor schedules a retry.
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        ReservationHistory.this.setNetworkConnectivity(false);
                    }
                    // For I/O failures the same request with the same clear flag is posted again
                    // after attemptInterval. The runnable is passed through Util.setRunnable under
                    // the "getReservationsRunnable" key, and the retry uses the filter and paging
                    // values current when it runs.
                    if (t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getReservationsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                ReservationHistory.this.getReservations(clear);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });

    }

    /**
     * Used as the click handler of the status buttons: it sets the matching status and search
     * hint, then reloads and replaces the list with the spinner showing. An unknown view id keeps
     * the current status but still reloads.
     */
    public void onStatusChanged(View view) {
        switch(view.getId()) {
            case R.id.rbRequested:
                searchKey.setHint("Search Requested");
                selectedStatusID = StatusEnum.Requested.getStatusID();
                break;
            case R.id.rbAccepted:
                searchKey.setHint("Search Accepted");
                selectedStatusID = StatusEnum.Accepted.getStatusID();
                break;
            case R.id.rbCanceled:
                searchKey.setHint("Search Canceled");
                selectedStatusID = StatusEnum.Canceled.getStatusID();
                break;
            case R.id.rbRejected:
                searchKey.setHint("Search rejected");
                selectedStatusID = StatusEnum.Rejected.getStatusID();
                break;
            case R.id.rbPending:
                searchKey.setHint("Search Pending");
                selectedStatusID = StatusEnum.Pending.getStatusID();
                break;
            case R.id.rbCommitted:
                searchKey.setHint("Search Committed");
                selectedStatusID = StatusEnum.Committed.getStatusID();
                break;
        }
        mSwipeRefreshLayout.setRefreshing(true);
        getReservations(true);
    }

    /**
     * Pairs an integer id with a display name.
     */
    private class Items {
        private int id;
        private String name;

        private Items(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The cast relies on the LinearLayoutManager set in onCreate; the result is -1 when no item is
     * visible.
     */
    private int getCurrentItem(RecyclerView rv){
        final LinearLayoutManager layout = (LinearLayoutManager)rv.getLayoutManager();
        return layout.findFirstVisibleItemPosition();
    }

    public void showDatePickerDialog(View view) {
        dateTimePicker.display();
    }

    /**
     * Opens ReservationDepartments and passes the user's supplier under the "supplier" key when
     * there is one; otherwise the bundle is sent empty.
     */
    public void addNewReservation(View view) {
        Intent myIntent = new Intent(getApplicationContext(), ReservationDepartments.class);
        Bundle bundle = new Bundle();
        if (user != null && user.supplier != null) {
            bundle.putBinder("supplier", new ObjectWrapperForBinder(user.supplier));
        }
        myIntent.putExtras(bundle);
        ReservationHistory.this.startActivity(myIntent);
    }
}
