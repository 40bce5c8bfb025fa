/*
 * Shows delivery order requests for the signed-in supplier, filtered by status (pending, picked-up
 * or committed), by a time window and by search text. GetOrders loads the first `took` rows and
 * replaces fullListItems, while GetOrdersSilent fetches one page of `take` rows at `skip` and
 * appends it, so scrolling grows the list page by page. Filter then narrows fullListItems locally
 * and hands the result to the adapter. getPageInfo runs after each fetch and writes per-status
 * totals onto the radio buttons. Requests are kept in the `calls` map under one key per kind, so a
 * new request cancels the one still in flight. A 30-second loop, notifications, resume and
 * rotation all trigger a reload.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.DeliveryOrderRequestAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.OrderRequestPageInfo;
import com.braralin.www.begourmet.api.entities.StatusPageInfo;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.delivery.DeliverySummary;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShippingRequests extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private AlertDialog alertDialog;
    /**
     * Paging state shared by scrolling, search and reload: take is the page size, skip is the
     * offset of the next page to append, and took is how many rows GetOrders asks for at once.
     */
    public Integer take = 50, took = take, skip = 0;
    protected ApplicationContext applicationContext;
    private RecyclerView rvList;
    private DeliveryOrderRequestAdapter mAdapter;
    private Context cxt = this;
    private RelativeLayout rlSpinner;
    private ArrayList<OrderRequest> listItems = new ArrayList<>();
    private ArrayList<OrderRequest> fullListItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RadioButton rbPending, rbPickedup, rbCommitted;
    /**
     * Period of the auto-reload loop in reloadData, in milliseconds.
     */
    private int delay = 30000;
    private EditText searchKey;
    private String searchKeyValue = "";
    private Session session;
    private User user;
    /**
     * Status sent to the server; onStatusChanged changes it and resets paging.
     */
    private Integer selectedStatusID = StatusEnum.Pending.getStatusID();
    private MyOptionsPickerView intervalPicker;
    /**
     * Label-to-minutes entries backing the interval picker; they are filled after the picker is
     * created.
     */
    private ArrayList<Map.Entry<String, Integer>> itemsIntervals = new ArrayList<>();
    /**
     * Time window in minutes; 480 is the value of the "8 h" entry, and 0 means no lower date
     * bound.
     */
    private Integer interval = 480;
    private Supplier partner;
    private TextView tv_interval;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_shipping_requests);
        // Registers whatever activity the application currently holds as the activity listener.
        Activity cx = ((ApplicationContext) getApplicationContext()).getCurrentActivity();
        CustomActivityListener customActivityListener = new CustomActivityListener();
        customActivityListener.setOnActivityListener((OnCustomActivityListener)cx);
        res = getResources();
        session = new Session(this);
        user = session.getUser();
        // Without a stored user the screen logs out and returns before any view is bound, so every
        // later use of user in onCreate sees a non-null value.
        if (user == null) {
            onLogoutClick(null);
            return;
        }

        rbPending = findViewById(R.id.rbPending);
        rbPickedup = findViewById(R.id.rbPickedup);
        rbCommitted = findViewById(R.id.rbCommitted);
        tv_interval = findViewById(R.id.tv_interval);
        ((RelativeLayout)findViewById(R.id.btnTable)).setOnClickListener(l -> {
            switchToTable();
        });

        rlSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
        rlSpinner.setVisibility(View.VISIBLE);

        rvList = findViewById(R.id.rvList);
        listItems = new ArrayList<>();
        mAdapter = new DeliveryOrderRequestAdapter(listItems, user != null ? user.supplier : null, false, this);
        MyCustomLayoutManager linearLayoutManager = new MyCustomLayoutManager(this);
        linearLayoutManager.isAutoMeasureEnabled();
        rvList.setLayoutManager(linearLayoutManager);
        rvList.setHasFixedSize(true);
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setAdapter(mAdapter);
        rvList.setNestedScrollingEnabled(false);
        rvList.setClipToPadding(false);
        rvList.setPadding(0, (int) res.getDimension(R.dimen.Dim20), 0, (int) res.getDimension(R.dimen.Dim20));
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setNestedScrollingEnabled(false);
        // The recycled-view pool for view type 0 is capped at the current list size (0 here). The
        // posted task then sets it to one once the queued message runs.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());
        new Handler().post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Holds the position of the first visible item, because getCurrentItem calls
                // findFirstVisibleItemPosition.
                int lastCompletelyVisible = getCurrentItem(recyclerView);
                // This check runs only when the list settles, not on every scroll state change.
                // Each pass past the threshold moves skip and took on by one page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (took / 2) <= lastCompletelyVisible) {
                    // Example: with took 50 the threshold is 25; once the first visible row is 25
                    // or more, skip becomes 50 and took 100, and rows 50–99 are appended. The next
                    // threshold is then 50.
                    skip += take;
                    took += take;
                    GetOrdersSilent(0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh stays enabled only while the first child's top edge is not above
                // the list top, that is, when scrolled to the very top. An empty list leaves it
                // enabled.
                boolean enable = true;
                if (recyclerView != null && recyclerView.getChildCount() != 0) {
                    enable = recyclerView.getChildAt(0).getTop() >= 0;
                }
                if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setEnabled(enable);
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        // This lambda, not onRefresh, is the refresh listener: a pull resets paging to the first
        // 50 rows and reloads them with GetOrders.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            resetParameters();
            GetOrders(0);
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The pull distance is the smaller of 60% of the parent height and 120 dp, read once the
        // parent has been laid out.
        mSwipeRefreshLayout.post(() -> {
            // Example: a 300 px parent at density 3 gives min(180, 360) = 180 px to trigger.
            Float swipeProgressOffset = Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.6f, metrics.density * 120f);
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(swipeProgressOffset));
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        searchKey = (EditText) findViewById(R.id.etSearch);
        searchKey.addTextChangedListener(new TextWatcher() {
            Handler searchHandler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke resets paging, so the search result starts again from the first
                // page.
                resetParameters();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: the pending search is dropped and a new one is queued 500 ms after the
                // latest edit. Quick typing of "abc" therefore runs one search, for "abc".
                mSwipeRefreshLayout.setRefreshing(true);
                searchHandler.removeCallbacks(workRunnable);
                workRunnable = () -> populateBySearch(editable.toString());
                searchHandler.postDelayed(workRunnable, 500);
            }

            private void populateBySearch(String key) {
                // The stored key is read later by GetOrders, GetOrdersSilent and Filter.
                searchKeyValue = key;
                resetParameters();
                GetOrders(0);
            }
        });
        // && binds tighter than ||, so the supplier is fetched when the cached supplier belongs to
        // another organization, or when there is no user or no supplier.
        if (user != null && user.supplier != null && !user.supplier.organizationID.equals(user.organizationID)
                || user == null || user.supplier == null)
            getSupplierDetails(user.organizationID, 0);

        intervalPicker = new MyOptionsPickerView(this);
        intervalPicker.setPicker(itemsIntervals);
        intervalPicker.setTitle("Interval");
        intervalPicker.setCyclic(false);

        // Highlights the first entry, "All".
        intervalPicker.setSelectOptions(0);
        //监听确定选择按钮
        intervalPicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            interval = itemsIntervals.get(options1).getValue();
            tv_interval.setText(String.format("%s", itemsIntervals.get(options1).getKey()));
            mSwipeRefreshLayout.setRefreshing(true);
            GetOrders(0);
        });
        // Each entry pairs a label with minutes, for example "4 h" with 240; "All" maps to 0,
        // which GetOrders treats as no time bound.
        itemsIntervals.add(new AbstractMap.SimpleEntry("All", 0));
        itemsIntervals.add(new AbstractMap.SimpleEntry(String.format("%s h", 2), 120));
        itemsIntervals.add(new AbstractMap.SimpleEntry(String.format("%s h", 4), 240));
        itemsIntervals.add(new AbstractMap.SimpleEntry(String.format("%s h", 8), 480));
        itemsIntervals.add(new AbstractMap.SimpleEntry(String.format("%s h", 12), 720));
        itemsIntervals.add(new AbstractMap.SimpleEntry(String.format("%s h", 24), 1440));

        // onCreate only starts the timed loop; the first fetch comes from onResume, which runs
        // right after.
        reloadData();
    }

    @Override
    public void onRefresh() {
        // Appends the page at the current skip without resetting paging.
        GetOrdersSilent(0);
    }

    @Override
    protected void onResume() {
        applicationContext.setCurrentActivity(this);
        super.onResume();
        // The session and user are read again on each resume, so a supplier saved by
        // getSupplierDetails through session.setUser is picked up here.
        session = new Session(this);
        user = session.getUser();

        TextView tvAddress = (TextView) findViewById(R.id.tvLocation);
        // The location label keeps its layout text unless the session has a non-empty address.
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals(""))
            tvAddress.setText(session.getLocationAddress());
        GetOrders(0);
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity from the application only when it is still the current one.
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        // Both orientations show the spinner and reload the first `took` rows; any other
        // orientation value does nothing.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rlSpinner != null) rlSpinner.setVisibility(View.VISIBLE);
            GetOrders(0);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rlSpinner != null) rlSpinner.setVisibility(View.VISIBLE);
            GetOrders(0);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new delivery that the front desk assigned comes back unsent (a dispatcher's was sent on
        // the way, and an edit comes back with updateOrder): DeliverySummary sends it in its mode.
        if (resultCode == ActivityRequestCode.DeliveryInfo.getActivityRequestCode() && !data.getBooleanExtra("updateOrder", false)
                && data.getExtras().getBinder("assignRequest") != null && !Util.isDispatcher(user.userType.userTypeID)) {
            // The returned intent is reused with all its extras and retargeted at DeliverySummary.
            // This depends on data being non-null whenever resultCode matches.
            startActivity(data.setClass(this, DeliverySummary.class));
        }
    }

    @Override
    public void onIntentClose(JSONObject data) {

    }

    public void onStatusChanged(View view) {
        // Clearing the text also fires the search watcher, so a second GetOrders with an empty key
        // follows about 500 ms later.
        searchKey.getText().clear();
        // An id other than the three buttons keeps the previous status but still clears and
        // reloads.
        switch (view.getId()) {
            case R.id.rbPending:
                searchKey.setHint("Search Pending");
                selectedStatusID = StatusEnum.Pending.getStatusID();
                break;
            case R.id.rbPickedup:
                searchKey.setHint("Search Picked-up");
                selectedStatusID = StatusEnum.PickedUp.getStatusID();
                break;
            case R.id.rbCommitted:
                searchKey.setHint("Search Committed");
                selectedStatusID = StatusEnum.Committed.getStatusID();
                break;
        }

        mSwipeRefreshLayout.setRefreshing(true);
        // Both lists and the adapter are emptied before the fetch, so rows of the old status do
        // not linger while the new ones load.
        fullListItems.clear();
        listItems.clear();
        mAdapter.onNewData(listItems);
        resetParameters();
        GetOrders(0);
    }

    /**
     * Posts a reload every delay ms. Each run queues the next one until the activity is finishing
     * or destroyed. The runnable is stored under one key in runnableMap, which replaces the
     * previous entry.
     */
    private void reloadData() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Once the activity is finishing or destroyed nothing is queued again, which ends
                // the loop.
                if (ShippingRequests.this.isFinishing() || ShippingRequests.this.isDestroyed()) {
                    // Do nothing
                } else {
                    GetOrders(0);
                    reloadData();
                }
            }
        };

        Util.setRunnable(runnableMap, "reloadDataRunnable", runnable);

        // Each run is queued delay ms after the previous run started its fetch, so reloads come
        // about every 30 s.
        handler.postDelayed(runnable, delay);
    }

    public void addNewOrder(View view) {
        Intent intent = new Intent(ShippingRequests.this, DeliveryInfo.class);
        Bundle extras = new Bundle();
        // The supplier object is passed as a binder extra through ObjectWrapperForBinder rather
        // than being serialized into the bundle.
        ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(user.supplier);
        extras.putBinder("supplier", wrapper);
        intent.putExtras(extras);
        // Dispatchers open DeliveryInfo in "Create" mode and everyone else in "Request" mode; the
        // result comes back to onActivityResult.
        intent.putExtra("upsertDeliveryMode", Util.isDispatcher(user.userType.userTypeID) ? "Create" : "Request");
        startActivityForResult(intent, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
    }

    private void switchToTable() {
        Intent intent = new Intent(getApplicationContext(), Table.class);
        // CLEAR_TOP reuses an existing Table instance and drops activities above it. NEW_TASK is
        // needed because the intent is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    ///region Order

    private void ShowDefault() {
        // Shown when a fetch succeeds but returns no rows: both lists are emptied and the "no
        // orders" label appears.
        fullListItems.clear();
        listItems.clear();
        mAdapter.onNewData(listItems);
        TextView tv = findViewById(R.id.llNoOrders);
        tv.setVisibility(View.VISIBLE);
    }

    private void ShowData() {
        TextView tv = findViewById(R.id.llNoOrders);
        tv.setVisibility(View.GONE);
    }

    /**
     * Reloads everything paged in so far in one request: took rows from offset 0. For example,
     * after one extra page took is 100 and rows 0–99 come back, replacing fullListItems.
     */
    private void GetOrders(final int attemptNo) {

        Map<String, String> token = ApiHandler.getAuthorizeHeader(this);

        DeliveryClient client = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Calendar dateFrom = null, dateTo = null;
        // dateFrom is now minus interval minutes. Example: interval 120 at 14:00 gives 12:00,
        // which is converted by Util.dateAsUTC and sent as whole seconds since the epoch.
        if (!interval.equals(0)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * (-1));
            dateFrom = calendar;
            dateTo = Calendar.getInstance();
        }

        // When the selected status equals StatusEnum.pending, 0 is sent as the status instead.
        Call<OrderRequestGrouped> call = client.GetOrderRequests(token, took, 0, selectedStatusID.equals(StatusEnum.pending) ? 0 : selectedStatusID, searchKeyValue, null,
                dateFrom != null ? Util.dateAsUTC(dateFrom.getTime()).getTime() / 1000 : null, null);
        // Cancelling the older call makes Retrofit deliver it to onFailure with isCanceled() true,
        // so only the newest response fills the list.
        if (calls != null && calls.containsKey("GetOrders"))
            if (!calls.get("GetOrders").isCanceled())
                calls.get("GetOrders").cancel();
        calls.put("GetOrders", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {

                // The pull indicator stops on every response, success or error.
                mSwipeRefreshLayout.setRefreshing(false);

                // Non-empty data replaces fullListItems. With a search key, Filter chooses what
                // the adapter shows; otherwise the rows go to the adapter as they are.
                if (response.body() != null && response.isSuccessful() && response.body().data != null && response.body().data.size() > 0) {
                    ShowData();
                    fullListItems = new ArrayList<>(response.body().data);
                    if (searchKeyValue.length() > 0)
                        Filter();
                    else mAdapter.onNewData(response.body().data);
                    if (rlSpinner != null)
                        rlSpinner.setVisibility(View.GONE);
                } else {
                    if (response.errorBody() != null) {
                        // The spinner is hidden on this path only when the auth check passes, the
                        // call is live and attemptNo has reached the configured limit. Every call
                        // in this activity passes 0, so that needs a limit of 0 or less.
                        if (ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), ShippingRequests.this)
                                && !call.isCanceled() && attemptNo >= res.getInteger(R.integer.attemptNo)) {
                            if (rlSpinner != null)
                                rlSpinner.setVisibility(View.GONE);
                        }
                    } else {
                        // No error body means a successful call with no rows, which shows the
                        // empty state.
                        if (rlSpinner != null)
                            rlSpinner.setVisibility(View.GONE);
                        ShowDefault();

                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
                // Cancelled calls are ignored. An I/O failure hides the spinner only at or past
                // the attempt limit, and any other throwable hides it at once.
                if (!call.isCanceled()) {
                    if (t instanceof IOException) {
                        if (attemptNo >= res.getInteger(R.integer.attemptNo) && rlSpinner != null)
                            rlSpinner.setVisibility(View.GONE);
                    } else if (rlSpinner != null) rlSpinner.setVisibility(View.GONE);
                }
            }
        });
        // The counts request is queued alongside the list request, not after its response.
        getPageInfo(0);
    }

    private void getPageInfo(final int attemptNo) {
        Map<String, String> token = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient client = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Calendar dateFrom = null;
        if (!interval.equals(0)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * (-1));
            dateFrom = calendar;
        }
        // Asks for zero rows with no status or search filter, only the time window, and reads just
        // pageInfo for the per-status totals.
        Call<OrderRequestGrouped> call = client.GetOrderRequests(token, 0, 0, null, null, null,
                dateFrom != null ? Util.dateAsUTC(dateFrom.getTime()).getTime() / 1000 : null, null);
        // A newer counts request cancels the previous one; failures and error bodies are dropped.
        if (calls != null && calls.containsKey("GetPageInfo"))
            if (!calls.get("GetPageInfo").isCanceled())
                calls.get("GetPageInfo").cancel();
        calls.put("GetPageInfo", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {
                if (response.body() != null && response.isSuccessful()) {
                    populatePageInfo(response.body().pageInfo);
                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
            }
        });
    }

    public void populatePageInfo(OrderRequestPageInfo pageInfo) {
        // Labels are first reset without counts, so a status missing from pageInfo does not keep a
        // stale number.
        rbPending.setText(String.format("%s", res.getString(R.string.status_pending_label)));
        rbPickedup.setText(String.format("%s", res.getString(R.string.status_pickedup_label)));
        rbCommitted.setText(String.format("%s", res.getString(R.string.status_committed_label)));
        if (pageInfo.statuses != null && pageInfo.statuses.size() > 0) {
            for (StatusPageInfo status : pageInfo.statuses) {
                switch (status.statusID) {
                    case StatusEnum.pending:
                        // Example: a pending total of 12 renders as the pending label followed by
                        // " (12)".
                        rbPending.setText(String.format("%s (%s)", res.getString(R.string.status_pending_label), status.totalItems));
                        break;
                    case StatusEnum.committed:
                        rbCommitted.setText(String.format("%s (%s)", res.getString(R.string.status_committed_label), status.totalItems));
                        break;
                    case StatusEnum.pickedUp:
                        rbPickedup.setText(String.format("%s (%s)", res.getString(R.string.status_pickedup_label), status.totalItems));
                        break;
                }
            }
        }
    }

    /**
     * Fetches one page of take rows starting at skip and appends it. For example, skip 50 and take
     * 50 append rows 50–99. Unlike GetOrders, the status is sent unchanged, and neither the
     * spinner nor the pull indicator is touched.
     */
    public void GetOrdersSilent(final int attemptNo) {

        DeliveryClient client = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Map<String, String> token = ApiHandler.getAuthorizeHeader(this);
        Calendar dateFrom = null, dateTo = null;
        if (!interval.equals(0)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * (-1));
            dateFrom = calendar;
            dateTo = Calendar.getInstance();
        }
        Call<OrderRequestGrouped> call = client.GetOrderRequests(token, take, skip, selectedStatusID, searchKeyValue, null,
                dateFrom != null ? Util.dateAsUTC(dateFrom.getTime()).getTime() / 1000 : null, null);
        if (calls != null && calls.containsKey("GetOrdersSilent"))
            if (!calls.get("GetOrdersSilent").isCanceled())
                calls.get("GetOrdersSilent").cancel();
        calls.put("GetOrdersSilent", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {

                if (response.body() != null && response.isSuccessful() && response.body().data != null && response.body().data.size() > 0) {
                    // Appended rows reach the adapter through Filter, which passes the whole list
                    // when no key is set.
                    fullListItems.addAll(response.body().data);
                    Filter();
                } else {
                    if (response.errorBody() != null) {
                        // On an error body the "no restaurant" panel replaces the product list
                        // before any retry.
                        LinearLayout llNoRestaurant = findViewById(R.id.llNoRestaurant);
                        llNoRestaurant.setVisibility(View.VISIBLE);
                        RelativeLayout productScroll = findViewById(R.id.productScroll);
                        productScroll.setVisibility(View.GONE);
                        if (ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), ShippingRequests.this)
                                && !call.isCanceled() && attemptNo < res.getInteger(R.integer.attemptNo)) {
                            // Retries back off linearly: attempt 0 waits one attemptInterval,
                            // attempt 1 waits two, until attemptNo reaches the configured limit.
                            // The runnable is stored under one key, so a newer retry replaces the
                            // stored one.
                            handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersSilentRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    GetOrdersSilent(attemptNo + 1);
                                }
                            }), (attemptNo + 1) * attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (t instanceof IOException) {
                        // Only I/O failures are retried, with the same linear back-off; other
                        // failures end the chain.
                        if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersSilentRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    GetOrdersSilent(attemptNo + 1);
                                }
                            }), (attemptNo + 1) * attemptInterval);
                        }
                    }
                }
            }
        });
        getPageInfo(0);
    }


    ///endregion

    @Override
    public void onSilentRefresh(UserNotification obj) {
        // Notifications can arrive off the main thread, so handling is moved onto it before views
        // or the adapter are touched.
        runOnUiThread(() -> {
            HandleEvent(obj);
        });
    }


    private int getCurrentItem(RecyclerView recyclerView) {
        // The layout manager must be a LinearLayoutManager or a subclass, or this cast throws.
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onHardReload() {
        // Refreshes the notification count and reloads the first `took` rows on the main thread.
        runOnUiThread(() -> {
            getActiveNotificationCount();
            GetOrders(0);
        });
    }

    private void HandleEvent(UserNotification obj) {
        // Any non-null notification reloads the list; its content is not inspected.
        if (obj != null) {
            GetOrders(0);
        }
    }

    public void Filter() {
        // Every row is marked visible before filtering, so no flag set earlier carries over.
        for (OrderRequest r : fullListItems) {
            r.visible = true;
        }

        List<OrderRequest> filteredOrders = new ArrayList<>();
        if (fullListItems.size() > 0 && searchKeyValue.length() > 0) {
            // A letters-only key matches the first name or the department title, ignoring case. On
            // API 23 and lower, where streams are unavailable, OrderRequest's helper does the
            // search.
            if (searchKeyValue.matches("^[a-zA-Z]*$")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    filteredOrders = fullListItems.stream()
                            .filter(r -> r.user.firstName.toLowerCase().contains(searchKeyValue.toLowerCase())
                                    || (r.department != null && r.department.title != null && r.department.title.toLowerCase().contains(searchKeyValue.toLowerCase())))
                            .collect(Collectors.toList());
                } else filteredOrders = new OrderRequest().SearchByFirstNameAndTable(fullListItems, searchKeyValue);
            } else if (searchKeyValue.matches("^[0-9]*$")) {
                // A digits-only key matches the request ID (BigInteger keeps long keys from
                // overflowing), a total equal to the key as a float, or a title containing the
                // digits. Example: "12" matches ID 12, total 12.0 or a title holding "12".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    filteredOrders = fullListItems.stream()
                            .filter(r -> new BigInteger(searchKeyValue).equals(BigInteger.valueOf(r.articleOrderRequestID))
                                    || r.total.equals(Float.valueOf(searchKeyValue))
                                    || (r.department != null && r.department.title != null && r.department.title.toLowerCase().contains(searchKeyValue.toLowerCase())))
                            .collect(Collectors.toList());
                } else {
                    try {
                        // On older APIs a key too large for an int throws NumberFormatException
                        // and yields no matches.
                        filteredOrders = new OrderRequest().SearchByArticleOrderRequestIDTotalAndTable(fullListItems, Integer.valueOf(searchKeyValue));
                    } catch (NumberFormatException e) {
                        filteredOrders = new ArrayList<>();
                    }
                }
            }
        }

        // A key with no matches, or a mixed key such as "ab12" that fits neither pattern, shows
        // the full list rather than an empty one.
        if (filteredOrders.size() > 0) {
            mAdapter.onNewData(filteredOrders);

        } else {
            mAdapter.onNewData(fullListItems);
        }
    }

    private void resetParameters() {
        // Back to the first page: 50 rows from offset 0.
        take = 50;
        took = take;
        skip = 0;
    }

    private void getSupplierDetails(final int organizationID, final int attemptNo) {
        SupplierClient client = new RetrofitClient().getClient(this).create(SupplierClient.class);
        // This request uses the base header rather than the authorize header that the order calls
        // use.
        Call<Supplier> call = client.GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);
        if (calls != null && calls.containsKey("GetSupplierDetails"))
            if (!calls.get("GetSupplierDetails").isCanceled())
                calls.get("GetSupplierDetails").cancel();
        calls.put("GetSupplierDetails", call);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                // Any response, even an error, marks the network as reachable.
                setNetworkConnectivity(true);
                if (response.isSuccessful()) {
                    // The fetched supplier is saved into the session user and given to the
                    // adapter, and then every row is redrawn.
                    user.supplier = response.body();
                    session.setUser(user);
                    mAdapter.supplier = user.supplier;
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (response.errorBody() != null) {
                        if (ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), ShippingRequests.this)) {
                            if (!call.isCanceled())
                                handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierDetailsRunnable", new Runnable() {
                                    @Override
                                    public void run() {
                                        getSupplierDetails(organizationID, attemptNo + 1);
                                    }
                                }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                if (!call.isCanceled()) {
                    // A missing connection marks the network as unreachable. Because
                    // NoConnectivityException is also checked as an IOException below, a retry is
                    // queued as well.
                    if (t instanceof NoConnectivityException)
                        setNetworkConnectivity(false);
                    if (t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierDetailsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getSupplierDetails(organizationID, attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    public void onChangeInterval(View view) {
        // The choice is handled by the select listener set in onCreate.
        intervalPicker.show();
    }
}
