/*
 * Shows a supplier's incoming order requests in a list that staff filter by status, operation
 * mode, time window and search text, and keeps the list and its counts current from the server.
 * Any filter change resets paging and runs GetOrders, which replaces the list with the first
 * `took` rows; scrolling past half of what is loaded runs GetOrdersSilent, which appends the next
 * `take` rows. Both feed fullListItems, and Filter narrows it before the adapter shows it. Each
 * fetch also runs getPageInfo, which puts per-status and per-mode counts on the filter buttons.
 * Every server call is stored under a key in the shared calls map, so a new call cancels the
 * previous one of its kind, and failures re-post themselves through handler and runnableMap. A
 * 30-second timer, push events and each resume trigger further reloads, and a badge lists active
 * waiter calls.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.braralin.www.begourmet.api.adapters.RequestPendingOrdersAdapter;
import com.braralin.www.begourmet.api.entities.OperationModePageInfo;
import com.braralin.www.begourmet.api.entities.OperationModeStatusPageInfo;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.OrderRequestPageInfo;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.StatusPageInfo;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.NotificationTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.ui.notifications.CallWaiterNotificationListPopup;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Requests extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView rvList;
    private RequestPendingOrdersAdapter mAdapter;
    private SectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * take is the page size of a silent fetch. took is how many rows a full reload asks for from
     * offset 0, so after paging a reload brings back everything loaded so far. resetParameters
     * sets both back to 50.
     */
    public Integer take = 50, took = 50;
    /**
     * Offset of the next silent page; it grows by take each time the user scrolls far enough down
     * the list.
     */
    public Integer skip = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout rlSpinner;
    private EditText searchKey;
    private Session session;
    private Resources res;
    private User user;
    private Context cxt = this;
    /**
     * listItems is the list the adapter was built with. fullListItems holds every row fetched for
     * the current filters, and Filter passes either all of it or a search-matched subset to the
     * adapter.
     */
    private ArrayList<OrderRequest> listItems = new ArrayList<>();
    private ArrayList<OrderRequest>  fullListItems = new ArrayList<>();
    private AlertDialog alertDialog;
    /**
     * App-wide object that records the current activity; assigned first in onCreate, before
     * anything else uses it.
     */
    protected ApplicationContext applicationContext;
    /**
     * Period of the reloadData timer in milliseconds: 30000 ms is one full reload every 30
     * seconds.
     */
    private int delay = 30000;
    /**
     * Search text sent to the server and read by Filter. It changes only when the 500 ms debounce
     * in the search watcher fires, not on every keystroke.
     */
    private String searchKeyValue = "";
    /**
     * Status whose orders are listed; it starts as Pending and changes only in onStatusChanged.
     */
    private Integer selectedStatusID = StatusEnum.Pending.getStatusID();
    private RadioGroup rgStatuses, rbgOperationMode;
    private RadioButton rbPending, rbAccepted, rbProcessing, rbProcessed ,rbAssigned, rbPickedup, rbDelivered, rbCommitted,
            btn_room_service, btn_minibar, btn_pickup, btn_dinein, btn_delivery, btn_pre_order, btn_pool_beach, btn_office, btn_accommodation, btn_subscription;
    /**
     * Id of the operation-mode button last turned on, or 0 when none is. Tapping the button
     * already recorded here turns the mode filter off.
     */
    private int previousRadioButtonIdChecked;
    /**
     * Operation mode sent with order requests; null means orders of all modes are requested.
     */
    private String operationMode;
    /**
     * Choices for the time-window picker, each a label paired with a number of minutes.
     */
    private ArrayList<Map.Entry<String, Integer>> itemsIntervals = new ArrayList<>();
    private TextView tv_interval;
    /**
     * Time window in minutes: orders are requested from now minus this many minutes, and 0 sends
     * no lower bound. 8*60 = 480 minutes is eight hours.
     */
    private Integer interval = 8*60; //8H
    private MyOptionsPickerView intervalPicker;
    private Supplier partner;
    private TextView callWaiterCount;
    private LinearLayout ll_call_waiter_notifications;
    private CallWaiterNotificationListPopup callWaiterNotificationListPopup;
    /**
     * Active waiter-call alerts from the last successful fetch; the popup receives this same list
     * reference when it opens.
     */
    private List<UserNotification> callWaiterNotifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = ((ApplicationContext) this.getApplicationContext());
        setContentView(R.layout.activity_requests);
        // Whatever activity ApplicationContext reports as current is cast to
        // OnCustomActivityListener and registered on a new CustomActivityListener. That activity
        // must implement the interface, or the cast throws.
        Activity activity = ((ApplicationContext) getApplicationContext()).getCurrentActivity();
        CustomActivityListener mCustomActivityListener = new CustomActivityListener();
        mCustomActivityListener.setOnActivityListener((OnCustomActivityListener) activity);
        res = getResources();

        session = new Session(this);
        user = session.getUser();
        // With no stored user the screen logs out and returns before any view is looked up, so the
        // rest of onCreate can rely on user being non-null.
        if(user == null){
            onLogoutClick(null);
            return;
        }

        rgStatuses = findViewById(R.id.rbgStatuses);
        rbPending  = findViewById(R.id.rbPending);
        rbAccepted  = findViewById(R.id.rbAccepted);
        rbProcessing  = findViewById(R.id.rbProcessing);
        rbProcessed  = findViewById(R.id.rbProcessed);
        rbAssigned  = findViewById(R.id.rbAssigned);
        rbPickedup  = findViewById(R.id.rbPickedup);
        rbDelivered  = findViewById(R.id.rbDelivered);
        rbCommitted  = findViewById(R.id.rbCommitted);
        tv_interval = findViewById(R.id.tv_interval);
        ll_call_waiter_notifications = findViewById(R.id.ll_call_waiter_notifications);
        callWaiterCount = findViewById(R.id.callWaiterCount);
        RelativeLayout btnTable = findViewById(R.id.btnTable);
        btnTable.setOnClickListener(v -> switchToTable());

        rlSpinner = findViewById(R.id.loading_spinner);
        // The spinner stays up until a GetOrders response hides it, or until that call's retries
        // run out.
        rlSpinner.setVisibility(View.VISIBLE);

        // Mode buttons stay visible until setOperationModeVisibility hides the ones the supplier
        // does not use.
        rbgOperationMode = findViewById(R.id.rbgOperationMode);
        btn_dinein = findViewById(R.id.btn_dinein);
        btn_pickup = findViewById(R.id.btn_pickup);
        btn_delivery = findViewById(R.id.btn_delivery);
        btn_room_service = findViewById(R.id.btn_room_service);
        btn_minibar = findViewById(R.id.btn_minibar);
        btn_pool_beach = findViewById(R.id.btn_pool_beach);
        btn_pre_order = findViewById(R.id.btn_pre_order);
        btn_office = findViewById(R.id.btn_office);
        btn_accommodation = findViewById(R.id.btn_accommodation);
        btn_subscription = findViewById(R.id.btn_subscription);

        rvList = findViewById(R.id.rvList);
        listItems = new ArrayList<>();
        // The adapter is built on the still-empty listItems and the stored supplier;
        // getSupplierDetails may later replace that supplier.
        mAdapter = new RequestPendingOrdersAdapter(listItems, user != null ? user.supplier : null,  this);
        final MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(this);
        layoutManager.isAutoMeasureEnabled();
        rvList.setLayoutManager(layoutManager);
        rvList.setHasFixedSize(true);
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setAdapter(mAdapter);
        rvList.setNestedScrollingEnabled(false);
        // With clipping off, rows scroll through the Dim20 padding above and below the list.
        // Change animations are then turned off, so notifyItemChanged from an activity result
        // redraws a row in place without a cross-fade.
        rvList.setClipToPadding(false);
        rvList.setPadding(0, (int) res.getDimension(R.dimen.Dim20), 0, (int) res.getDimension(R.dimen.Dim20));
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);

        rvList.setNestedScrollingEnabled(false);
        // listItems is still empty here, so this first caps pooled views of type 0 at zero. The
        // posted runnable below raises the cap to 1 once the current main-thread work is done.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());

        Handler hRecycleView = new Handler();
        hRecycleView.post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));

        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging trigger: when scrolling stops with the first visible position at or past
                // half of took, the next page is requested. Example: with took 50, position 25
                // sets skip to 50 and took to 100 and fetches rows 50–99; the next trigger then
                // needs position 50. A position of -1 (nothing visible) never triggers.
                int currentItem = Requests.this.getCurrentItem(recyclerView);
                if(newState == RecyclerView.SCROLL_STATE_IDLE && took/2 <= currentItem){
                    skip += take;
                    took += take;
                    Requests.this.GetOrdersSilent(0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first child's top edge is at or below
                // the list's top, so a downward drag in mid-list scrolls instead of refreshing. An
                // empty list keeps it enabled.
                boolean enable = true;
                if(recyclerView != null && recyclerView.getChildCount() != 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = recyclerView.getChildAt(0).getTop() >= 0;
                    enable = firstItemVisible;
                }
                if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setEnabled(enable);
            }
        });

        //Swipe down to Refresh
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        // This lambda is the listener actually registered. It returns to the first page of 50 and
        // does a full reload.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            resetParameters();
            GetOrders(0);
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Read once layout has run, so the parent height is known.
        mSwipeRefreshLayout.post(() -> {
            Float activityHeight = ((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.6f; // 60% of height
            // The trigger distance is the smaller of 60% of the parent's height and 120 dp.
            // Example: a 1000 px parent at density 2.0 gives min(600, 240) = 240 px.
            Float thresholdInPixels = Math.min(activityHeight, 120f * metrics.density);
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(thresholdInPixels));
        });

        // Add loading indicator color to pull to refresh
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );

        // initialize search field
        searchKey = findViewById(R.id.etSearch);
        // Search box watcher: each keystroke resets paging, and the server search runs only once
        // typing pauses for 500 ms.
        searchKey.addTextChangedListener(new TextWatcher() {
            Handler searchHandler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, so a new search always starts from the first page.
                Requests.this.resetParameters();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // The refresh indicator shows at once while the search waits; the GetOrders
                // response turns it off again.
                mSwipeRefreshLayout.setRefreshing(true);
                // Each keystroke cancels the pending search and schedules a new one. Typing "ab"
                // quickly therefore sends one search, for "ab", 500 ms after the last key.
                searchHandler.removeCallbacks(workRunnable);
                workRunnable = () -> populateBySearch(s.toString());
                searchHandler.postDelayed(workRunnable, 500 /*delay*/);
            }

            // The text is saved as the active filter before the reload, because GetOrders and
            // Filter both read searchKeyValue.
            private void populateBySearch(String filter) {
                searchKeyValue = filter;
                resetParameters();
                Requests.this.GetOrders(0);
            }
        });

        // Grouped as (the stored supplier belongs to a different organization than the user) or
        // (there is no stored supplier). In those cases supplier details and products are fetched,
        // and their responses set up the status and mode buttons. Otherwise the stored supplier
        // sets them up right away.
        if(user != null && user.supplier != null && !user.supplier.organizationID.equals(user.organizationID) || (user != null && user.supplier == null)){
            getSupplierDetails(user.organizationID, 0);
            getSupplierProducts(user.organizationID, 0);
        }
        else if(user != null && user.supplier != null){
            showRelatedStatuses();
            // A supplier with exactly one operation mode gets that mode selected here, which also
            // triggers a reload.
            if(user.supplier.properties != null && user.supplier.properties.operationMode != null)
                setOperationModeVisibility(user.supplier.properties.operationMode.value);
        }

        intervalPicker = new MyOptionsPickerView(this);
        intervalPicker.setPicker(itemsIntervals);
        intervalPicker.setTitle("Interval");
        intervalPicker.setCyclic(false);
        intervalPicker.setSelectOptions(0);
        // Picking index options1 takes that entry's minutes and label and reloads. For example,
        // index 2 is "4 h" with 240 minutes.
        intervalPicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            interval = itemsIntervals.get(options1).getValue();
            tv_interval.setText(String.format("%s", itemsIntervals.get(options1).getKey()));
            mSwipeRefreshLayout.setRefreshing(true);
            GetOrders(0);
        });

        // Entries are appended after the picker received this list. "All" maps to 0, which
        // GetOrders turns into no time bound; the others are hours times 60, so 12 h becomes 720
        // minutes.
        itemsIntervals.add(new AbstractMap.SimpleEntry<>("All", 0*60));
        itemsIntervals.add(new AbstractMap.SimpleEntry<>(String.format("%s h", 2), 2*60));
        itemsIntervals.add(new AbstractMap.SimpleEntry<>(String.format("%s h", 4), 4*60));
        itemsIntervals.add(new AbstractMap.SimpleEntry<>(String.format("%s h", 8), 8*60));
        itemsIntervals.add(new AbstractMap.SimpleEntry<>(String.format("%s h", 12), 12*60));
        itemsIntervals.add(new AbstractMap.SimpleEntry<>(String.format("%s h", 24), 24*60));

        // Starts the 30-second reload cycle; the first reload itself comes from onResume.
        reloadData();
    }

    @Override
    public void onIntentClose(JSONObject response) {

    }

    @Override
    public void onRefresh() {
        GetOrdersSilent(0);
    }

    @Override
    protected void onResume() {
        // Records this as the current activity before super.onResume. The user is then re-read
        // from Session on every resume, so changes saved while this screen was in the background
        // are picked up.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        session = new Session(this);
        user = session.getUser();
        TextView location = findViewById(R.id.tvLocation);
        // The location text is replaced only when a non-empty address is stored; otherwise the
        // previous text stays.
        if(session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            location.setText(session.getLocationAddress());
        }
        // Every resume does a full reload and refreshes waiter calls, including the first resume
        // after onCreate.
        GetOrders(0);
        getCallWaiterNotifications();
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // clearReferences runs before super, so the app-wide current-activity slot is emptied only
        // if it still points to this activity.
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Either orientation shows the spinner and does a full reload with the current filters;
        // other orientation values do nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(rlSpinner != null) rlSpinner.setVisibility(View.VISIBLE);
            GetOrders(0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(rlSpinner != null) rlSpinner.setVisibility(View.VISIBLE);
            GetOrders(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code the child screen returned, compared against
        // ActivityRequestCode values. For DeliveryInfo, the order arrives as a binder extra under
        // "orderRequest" together with its list position. An updated order only redraws that row;
        // otherwise a still-pending order goes to the adapter's accept confirmation.
        if(resultCode == ActivityRequestCode.DeliveryInfo.getActivityRequestCode()) {
            OrderRequest deliverOrder = (OrderRequest) ((ObjectWrapperForBinder) data.getExtras().getBinder("orderRequest")).getData();
            // position defaults to -1 when the extra is missing.
            int position = data.getIntExtra("position", -1);
            boolean updatedOrder = data.getBooleanExtra("updateOrder", false);
            if(updatedOrder){
                mAdapter.notifyItemChanged(position);
            }
            else {
                if (deliverOrder.status != null && deliverOrder.status.statusID == StatusEnum.pending)
                    mAdapter.confirmAcceptOrder(deliverOrder.articleOrderRequestDetails, position);
            }
        }
        else if(resultCode == ActivityRequestCode.DeliveryOrder.getActivityRequestCode()) {
            // For DeliveryOrder, the order stored under "pendingOrder" goes with its position to
            // the adapter's finalizeOrder.
            OrderRequest deliverOrder = (OrderRequest) ((ObjectWrapperForBinder) data.getExtras().getBinder("pendingOrder")).getData();
            int position = data.getIntExtra("position", -1);
            mAdapter.finalizeOrder(deliverOrder, position);
        }
    }

    /**
     * Click handler of the status radio buttons. It sets the search hint and selectedStatusID from
     * the clicked id, clears the search box and empties both lists so the old status's rows vanish
     * at once. It then resets paging and does a full reload. An id not in the switch leaves the
     * status unchanged but still reloads.
     */
    public void onStatusChanged(View view){
        searchKey.getText().clear();
        switch(view.getId()) {
            case R.id.rbPending:
                searchKey.setHint("Search Pending");
                selectedStatusID = StatusEnum.Pending.getStatusID();
                break;
            case R.id.rbAccepted:
                searchKey.setHint("Search Accepted");
                selectedStatusID = StatusEnum.Accepted.getStatusID();
                break;
            case R.id.rbProcessing:
                searchKey.setHint("Search Processing");
                selectedStatusID = StatusEnum.Processing.getStatusID();
                break;
            case R.id.rbProcessed:
                searchKey.setHint("Search Processed");
                selectedStatusID = StatusEnum.Processed.getStatusID();
                break;
            case R.id.rbAssigned:
                searchKey.setHint("Search Assigned");
                selectedStatusID = StatusEnum.Assigned.getStatusID();
                break;
            case R.id.rbPickedup:
                searchKey.setHint("Search Picked-up");
                selectedStatusID = StatusEnum.PickedUp.getStatusID();
                break;
            case R.id.rbDelivered:
                searchKey.setHint("Search Delivered");
                selectedStatusID = StatusEnum.Delivered.getStatusID();
                break;
            case R.id.rbCommitted:
                searchKey.setHint("Search Committed");
                selectedStatusID = StatusEnum.Committed.getStatusID();
                break;
        }
        mSwipeRefreshLayout.setRefreshing(true);
        fullListItems.clear();
        listItems.clear();
        mAdapter.notifyDataSetChanged();
        resetParameters();
        GetOrders(0);
    }

    // reloads the orders periodically while the activity is alive
    private void reloadData(){
        // Each run checks isFinishing and isDestroyed first, so the chain ends by itself once the
        // screen closes. Otherwise it reloads and re-arms itself for another delay of 30000 ms.
        Runnable settings = new Runnable(){
            public void run() {
                if(isFinishing() || isDestroyed()) return;
                GetOrders(0);
                reloadData();
            }
        };
        // The runnable is stored under a fixed key in runnableMap, so each new cycle replaces the
        // previous entry.
        Util.setRunnable(runnableMap, "reloadDataRunnable", settings);
        handler.postDelayed(settings, delay);
    }

    private void switchToTable() {
        // CLEAR_TOP reuses a Table already in the task and removes the activities above it;
        // NEW_TASK is also set on this application-context intent.
        Intent intent = new Intent(getApplicationContext(), Table.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void clearReferences(){
        // The slot is cleared and the activity finished only when this activity is the one
        // recorded, so a newer screen that has already taken the slot keeps it.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * Empty state: drops all loaded rows, refreshes the adapter and shows the no-orders panel.
     */
    private void ShowDefault(){
        fullListItems.clear();
        listItems.clear();
        mAdapter.notifyDataSetChanged();
        findViewById(R.id.llNoOrders).setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the no-orders panel; the caller sets the rows themselves.
     */
    private void ShowData(){
        findViewById(R.id.llNoOrders).setVisibility(View.GONE);
    }

    /**
     * Full reload. It asks for the first `took` rows from offset 0 under the current filters, and
     * cancels any previous GetOrders call that is still running. Error responses and IO failures
     * are retried until the attempt limit, and the spinner hides once attemptNo reaches it.
     */
    private void GetOrders(final int attemptNo) {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient rtClient = new RetrofitClient();
        ProductClient service = RetrofitClient.getClient(this).create(ProductClient.class);
        Calendar calendar = null;
        Calendar today = null;
        // With a time window set, calendar is now minus interval minutes, so 480 means eight hours
        // ago. It is sent as seconds since the epoch after Util.dateAsUTC; with interval 0 the
        // parameter is null.
        if(!interval.equals(0)) {
            calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * -1);
            today = Calendar.getInstance();
        }

        // Always offset 0 with took rows, so after paging has raised took to 150, a reload fetches
        // all 150 rows again in one call.
        Call<OrderRequestGrouped> call = service.ActiveRequestsOrders(headers, took, 0, selectedStatusID, searchKeyValue, operationMode, calendar != null ? Util.dateAsUTC(calendar.getTime()).getTime() / 1000 : null, null);
        // Cancelling the previous GetOrders stops a slower, earlier response from overwriting a
        // newer one. A cancelled call's callbacks skip their retries through the isCanceled
        // checks.
        if(calls != null && calls.containsKey("GetOrders")){
            Call<OrderRequestGrouped> cll = calls.get("GetOrders");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("GetOrders", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(@NonNull Call<OrderRequestGrouped> call, @NonNull Response<OrderRequestGrouped> response) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Non-empty data replaces fullListItems with a new copy. With a search term,
                // Filter narrows it; otherwise the adapter gets the raw rows.
                if (response.body() != null && response.isSuccessful() && response.body().data!= null && response.body().data.size() > 0) {
                    ShowData();
                    fullListItems = new ArrayList<OrderRequest>(response.body().data);
                    if(searchKeyValue.length() > 0) Filter();
                    else mAdapter.onNewData(response.body().data);
                    if(rlSpinner != null) rlSpinner.setVisibility(View.GONE);
                } else if(response.errorBody() != null) {
                    // Retries happen only when ApiHandler.isAuthenticated returns true for the
                    // error body.
                    if(ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), Requests.this)){
                        if(!call.isCanceled()){
                            // The spinner is hidden only once attemptNo has reached the configured
                            // attempt limit; until then the reload is tried again.
                            if (attemptNo >= res.getInteger(R.integer.attemptNo) && rlSpinner != null) {
                                rlSpinner.setVisibility(View.GONE);
                            } else if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                                // The retry delay grows linearly: attempt 0 waits one
                                // attemptInterval, attempt 1 waits two, and so on up to the limit.
                                handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersRunnable", () -> GetOrders(attemptNo + 1)), (attemptNo + 1) * attemptInterval);
                            }
                        }
                    }
                } else {
                    // A successful response with empty or null data and no error body clears the
                    // list and shows the empty state.
                    if(rlSpinner != null) rlSpinner.setVisibility(View.GONE);
                    ShowDefault();
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderRequestGrouped> call, @NonNull Throwable t) {
                if(!call.isCanceled()){
                    // Only IOExceptions, such as network failures, are retried; any other failure
                    // just hides the spinner.
                    if(t instanceof IOException) {
                        if (attemptNo >= res.getInteger(R.integer.attemptNo) && rlSpinner != null) {
                            rlSpinner.setVisibility(View.GONE);
                        } else if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersRunnable", () -> GetOrders(attemptNo + 1)), (attemptNo + 1) * attemptInterval);
                        }
                    } else if(rlSpinner != null) {
                        rlSpinner.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Counts are refreshed on every full reload, requested alongside the order list.
        getPageInfo(0);
    }

    /**
     * Fetches only the counts: take 0 with no status, search or mode filter, but with the same
     * time window as the order list. The result's pageInfo goes to populatePageInfo. Failures are
     * not retried here; the next reload asks again.
     */
    private void getPageInfo(final int attemptNo) {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient rtClient = new RetrofitClient();
        ProductClient service = RetrofitClient.getClient(this).create(ProductClient.class);
        Calendar calendar = null;
        if(!interval.equals(0)) {
            calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * -1);
        }
        Call<OrderRequestGrouped> call = service.ActiveRequestsOrders(headers, 0, 0, null, null, null, calendar != null ? Util.dateAsUTC(calendar.getTime()).getTime() / 1000 : null, null);
        if(calls != null && calls.containsKey("GetPageInfo")){
            Call<OrderRequestGrouped> cll = calls.get("GetPageInfo");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("GetPageInfo", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(@NonNull Call<OrderRequestGrouped> call, @NonNull Response<OrderRequestGrouped> response) {
                if (response.body() != null && response.isSuccessful()) {
                    populatePageInfo(response.body().pageInfo);
                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderRequestGrouped> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * Rewrites every filter button label. All labels are first reset to bare text, so a count
     * missing from this response does not linger from an earlier one; counts are then appended as
     * "Label (n)".
     */
    public void populatePageInfo(OrderRequestPageInfo hubInfo){
        rbPending.setText(String.format("%s", res.getString(R.string.status_pending_label)));
        rbAccepted.setText(String.format("%s", res.getString(R.string.status_accepted_label)));
        rbProcessing.setText(String.format("%s", res.getString(R.string.status_processing_label)));
        rbProcessed.setText(String.format("%s", res.getString(R.string.status_processed_label)));
        rbAssigned.setText(String.format("%s", res.getString(R.string.status_assigned_label)));
        rbPickedup.setText(String.format("%s", res.getString(R.string.status_pickedup_label)));
        rbDelivered.setText(String.format("%s", res.getString(R.string.status_delivered_label)));
        rbCommitted.setText(String.format("%s", res.getString(R.string.status_committed_label)));

        btn_dinein.setText(String.format("%s", res.getString(R.string.operationMode_order_label)));
        btn_pickup.setText(String.format("%s", res.getString(R.string.operationMode_pickup_label)));
        btn_delivery.setText(String.format("%s", res.getString(R.string.operationMode_delivery_label)));
        btn_room_service.setText(String.format("%s", res.getString(R.string.operationMode_roomService_label)));
        btn_pre_order.setText(String.format("%s", res.getString(R.string.operationMode_preOrder_label)));
        btn_pool_beach.setText(String.format("%s", res.getString(R.string.operationMode_poolBeach_label)));
        btn_office.setText(String.format("%s", res.getString(R.string.operationMode_office_label)));
        btn_accommodation.setText(String.format("%s", res.getString(R.string.operationMode_accommodation_label)));
        btn_minibar.setText(String.format("%s", res.getString(R.string.operationMode_minibar_label)));
        btn_subscription.setText(String.format("%s", res.getString(R.string.operationMode_subscription_label)));

        // With a mode selected, status counts come only from the mode-and-status pairs for that
        // mode; without one, they come from the all-mode status totals. Example: mode "Delivery"
        // and a pair (Delivery, pending, 3) give "Pending (3)".
        if(operationMode != null){
            if(hubInfo.operationModeAndStatus != null && hubInfo.operationModeAndStatus.size() > 0 ) {
                for (OperationModeStatusPageInfo ms : hubInfo.operationModeAndStatus) {
                    if (ms.operationMode.equals(operationMode))
                        switch (ms.statusID) {
                            case StatusEnum.pending:
                                rbPending.setText(String.format("%s (%s)", res.getString(R.string.status_pending_label), ms.totalItems));
                                break;
                            case StatusEnum.committed:
                                rbCommitted.setText(String.format("%s (%s)", res.getString(R.string.status_committed_label), ms.totalItems));
                                break;
                            case StatusEnum.processing:
                                rbProcessing.setText(String.format("%s (%s)", res.getString(R.string.status_processing_label), ms.totalItems));
                                break;
                            case StatusEnum.accepted:
                                rbAccepted.setText(String.format("%s (%s)", res.getString(R.string.status_accepted_label), ms.totalItems));
                                break;
                            case StatusEnum.processed:
                                rbProcessed.setText(String.format("%s (%s)", res.getString(R.string.status_processed_label), ms.totalItems));
                                break;
                            case StatusEnum.pickedUp:
                                rbPickedup.setText(String.format("%s (%s)", res.getString(R.string.status_pickedup_label), ms.totalItems));
                                break;
                            case StatusEnum.delivered:
                                rbDelivered.setText(String.format("%s (%s)", res.getString(R.string.status_delivered_label), ms.totalItems));
                                break;
                            case StatusEnum.assigned:
                                rbAssigned.setText(String.format("%s (%s)", res.getString(R.string.status_assigned_label), ms.totalItems));
                                break;
                        }
                }
            }
        } else {
            if(hubInfo.statuses != null && hubInfo.statuses.size() > 0 ) {
                for (StatusPageInfo ms : hubInfo.statuses) {
                    switch (ms.statusID) {
                        case StatusEnum.pending:
                            rbPending.setText(String.format("%s (%s)", res.getString(R.string.status_pending_label), ms.totalItems));
                            break;
                        case StatusEnum.committed:
                            rbCommitted.setText(String.format("%s (%s)", res.getString(R.string.status_committed_label), ms.totalItems));
                            break;
                        case StatusEnum.processing:
                            rbProcessing.setText(String.format("%s (%s)", res.getString(R.string.status_processing_label), ms.totalItems));
                            break;
                        case StatusEnum.accepted:
                            rbAccepted.setText(String.format("%s (%s)", res.getString(R.string.status_accepted_label), ms.totalItems));
                            break;
                        case StatusEnum.processed:
                            rbProcessed.setText(String.format("%s (%s)", res.getString(R.string.status_processed_label), ms.totalItems));
                            break;
                        case StatusEnum.pickedUp:
                            rbPickedup.setText(String.format("%s (%s)", res.getString(R.string.status_pickedup_label), ms.totalItems));
                            break;
                        case StatusEnum.delivered:
                            rbDelivered.setText(String.format("%s (%s)", res.getString(R.string.status_delivered_label), ms.totalItems));
                            break;
                        case StatusEnum.assigned:
                            rbAssigned.setText(String.format("%s (%s)", res.getString(R.string.status_assigned_label), ms.totalItems));
                            break;
                    }
                }
            }
        }

        // Mode button counts are likewise limited to the selected status when there is one;
        // otherwise they are the per-mode totals. Mode strings must match exactly, so an unlisted
        // mode string leaves its label bare.
        if(selectedStatusID != null){
            if(hubInfo.operationModeAndStatus != null && hubInfo.operationModeAndStatus.size() > 0 ) {
                for (OperationModeStatusPageInfo oms : hubInfo.operationModeAndStatus) {
                    if (oms.statusID.equals(selectedStatusID))
                        switch (oms.operationMode) {
                            case "Order":
                                btn_dinein.setText(String.format("%s (%s)", res.getString(R.string.operationMode_order_label), oms.totalItems));
                                break;
                            case "Pickup":
                                btn_pickup.setText(String.format("%s (%s)", res.getString(R.string.operationMode_pickup_label), oms.totalItems));
                                break;
                            case "Delivery":
                                btn_delivery.setText(String.format("%s (%s)", res.getString(R.string.operationMode_delivery_label), oms.totalItems));
                                break;
                            case "Room-service":
                                btn_room_service.setText(String.format("%s (%s)", res.getString(R.string.operationMode_roomService_label), oms.totalItems));
                                break;
                            case "Pre-order":
                                btn_pre_order.setText(String.format("%s (%s)", res.getString(R.string.operationMode_preOrder_label), oms.totalItems));
                                break;
                            case "Pool-Beach":
                                btn_pool_beach.setText(String.format("%s (%s)", res.getString(R.string.operationMode_poolBeach_label), oms.totalItems));
                                break;
                            case "Office":
                                btn_office.setText(String.format("%s (%s)", res.getString(R.string.operationMode_office_label), oms.totalItems));
                                break;
                            case "B&B":
                                btn_accommodation.setText(String.format("%s (%s)", res.getString(R.string.operationMode_accommodation_label), oms.totalItems));
                                break;
                            case "Minibar":
                                btn_minibar.setText(String.format("%s (%s)", res.getString(R.string.operationMode_minibar_label), oms.totalItems));
                                break;
                            case "Subscription":
                                btn_subscription.setText(String.format("%s (%s)", res.getString(R.string.operationMode_subscription_label), oms.totalItems));
                                break;
                        }
                    }
                }
        } else {

            for (OperationModePageInfo oms : hubInfo.operationModes) {
                switch (oms.operationMode) {
                    case "Order":
                        btn_dinein.setText(String.format("%s (%s)", res.getString(R.string.operationMode_order_label), oms.totalItems));
                        break;
                    case "Pickup":
                        btn_pickup.setText(String.format("%s (%s)", res.getString(R.string.operationMode_pickup_label), oms.totalItems));
                        break;
                    case "Delivery":
                        btn_delivery.setText(String.format("%s (%s)", res.getString(R.string.operationMode_delivery_label), oms.totalItems));
                        break;
                    case "Room-service":
                        btn_room_service.setText(String.format("%s (%s)", res.getString(R.string.operationMode_roomService_label), oms.totalItems));
                        break;
                    case "Pre-order":
                        btn_pre_order.setText(String.format("%s (%s)", res.getString(R.string.operationMode_preOrder_label), oms.totalItems));
                        break;
                    case "Pool-Beach":
                        btn_pool_beach.setText(String.format("%s (%s)", res.getString(R.string.operationMode_poolBeach_label), oms.totalItems));
                        break;
                    case "Office":
                        btn_office.setText(String.format("%s (%s)", res.getString(R.string.operationMode_office_label), oms.totalItems));
                        break;
                    case "B&B":
                        btn_accommodation.setText(String.format("%s (%s)", res.getString(R.string.operationMode_accommodation_label), oms.totalItems));
                        break;
                    case "Minibar":
                        btn_minibar.setText(String.format("%s (%s)", res.getString(R.string.operationMode_minibar_label), oms.totalItems));
                        break;
                    case "Subscription":
                        btn_subscription.setText(String.format("%s (%s)", res.getString(R.string.operationMode_subscription_label), oms.totalItems));
                        break;
                }
            }
        }
    }

    /**
     * Fetches the next page: take rows from offset skip under the current filters. The rows are
     * appended to fullListItems and Filter runs again, so loaded rows accumulate until
     * resetParameters and a full reload. Its own key in calls means a newer page request cancels
     * an older one but leaves a running full reload alone.
     */
    public void GetOrdersSilent(final int attemptNo) {
        RetrofitClient rtClient = new RetrofitClient();
        ProductClient service = RetrofitClient.getClient(this).create(ProductClient.class);
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Calendar calendar = null;
        Calendar today = null;
        if(!interval.equals(0)) {
            calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, interval * -1);
            today = Calendar.getInstance();
        }
        Call<OrderRequestGrouped> call = service.ActiveRequestsOrders(headers, take, this.skip, selectedStatusID, searchKeyValue, operationMode, calendar != null ? Util.dateAsUTC(calendar.getTime()).getTime() / 1000 : null, null);
        if(calls != null && calls.containsKey("GetOrdersSilent")){
            Call<OrderRequestGrouped> cll = calls.get("GetOrdersSilent");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("GetOrdersSilent", call);
        call.enqueue(new Callback<OrderRequestGrouped>() {
            @Override
            public void onResponse(@NonNull Call<OrderRequestGrouped> call, @NonNull Response<OrderRequestGrouped> response) {
                if (response.body() != null && response.isSuccessful()) {
                    if(response.body().data != null && response.body().data.size() > 0) {
                        fullListItems.addAll(response.body().data);
                        Filter();
                    }
                } else if(response.errorBody() != null)  {
                    LinearLayout llNoRestaurants = findViewById(R.id.llNoRestaurant);
                    llNoRestaurants.setVisibility(View.VISIBLE);
                    RelativeLayout productScroll = findViewById(R.id.productScroll);
                    productScroll.setVisibility(View.GONE);
                    if(ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), Requests.this)){
                        if(!call.isCanceled()){
                            if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                                handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersSilentRunnable", new Runnable() {
                                    public void run() {
                                        GetOrdersSilent(attemptNo + 1);
                                    }
                                }), (attemptNo + 1) * attemptInterval);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderRequestGrouped> call, @NonNull Throwable t) {
                if(!call.isCanceled()){
                    // Only IOExceptions are retried; unlike GetOrders, there is no spinner to hide
                    // here.
                    if (t instanceof IOException) {
                        if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                            handler.postDelayed(Util.setRunnable(runnableMap, "getOrdersSilentRunnable", new Runnable() {
                                public void run() {
                                    GetOrdersSilent(attemptNo + 1);
                                }
                            }), (attemptNo + 1) * attemptInterval);
                        }
                    }
                }
            }
        });
        // The counts are refreshed after each page request too.
        getPageInfo(0);
    }

    @Override
    public void onSilentRefresh(UserNotification event) {
        // Handling moves to the UI thread with runOnUiThread, because it touches views and starts
        // reloads.
        runOnUiThread(() -> HandleEvent(event));
    }

    @Override
    public void onPushSilentNotification(UserNotification event) {
        runOnUiThread(() -> {
            // Only waiterCalled and waiterReplied events refresh the waiter badge; other push
            // events are ignored here.
            if((event.event != null && event.event.equals("waiterCalled")) || (event.event != null && event.event.equals("waiterReplied"))){
                Requests.this.getCallWaiterNotifications();
            }
        });
    }

    /**
     * Returns the adapter position of the first visible row, or RecyclerView.NO_POSITION (-1) when
     * none is visible. The cast requires the layout manager set in onCreate to be a
     * LinearLayoutManager.
     */
    private int getCurrentItem(RecyclerView recyclerView) {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onHardReload() {
        // On the UI thread, refreshes the active notification count and does a full reload.
        runOnUiThread(()->{
            getActiveNotificationCount();
            GetOrders(0);
        });
    }

    /**
     * Any non-null event reloads the orders, and waiter events also refresh the waiter badge; it
     * runs on the UI thread via onSilentRefresh.
     */
    private void HandleEvent(UserNotification notification) {
        if(notification != null){
            GetOrders(0);
            if((notification.event != null && notification.event.equals("waiterCalled")) || (notification.event != null && notification.event.equals("waiterReplied"))){
                Requests.this.getCallWaiterNotifications();
            }
        }
    }

    /**
     * Chooses what the adapter shows from fullListItems and searchKeyValue, after first marking
     * every row visible. Letters only match the customer's first name or the department title,
     * ignoring case; digits only match the order id, the total or the title. Any other text, such
     * as "a1", fits neither pattern and leaves the result empty. An empty result, like an empty
     * search, shows the whole list.
     */
    public void Filter() {
        for(OrderRequest oi :fullListItems){
            oi.visible = true;
        }
        List<OrderRequest> orderItems = new ArrayList<>();
        if (fullListItems.size() > 0 && searchKeyValue.length() > 0) {
            if (searchKeyValue.matches("^[a-zA-Z]*$")) {
                // Streams need API 24, hence the SDK check; older devices use OrderRequest's
                // search helpers instead.
                if(android.os.Build.VERSION.SDK_INT > 23) orderItems = fullListItems.stream().filter((a) -> a.user.firstName.toLowerCase().contains(searchKeyValue.toLowerCase()) || (a.department != null && a.department.title != null && a.department.title.toLowerCase().contains(searchKeyValue.toLowerCase()))).collect(Collectors.toList());
                else orderItems = new OrderRequest().SearchByFirstNameAndTable(fullListItems, searchKeyValue);
            } else if (searchKeyValue.matches("^[0-9]*$")) {
                // Digits only: match the order id, the total parsed as a number, or the title.
                // A digit string beyond int range, for example "9999999999", matches nothing.
                try {
                    if(android.os.Build.VERSION.SDK_INT > 23) orderItems = fullListItems.stream().filter((a) -> a.articleOrderRequestID.equals(Integer.valueOf(searchKeyValue)) || a.total.equals(Float.valueOf(searchKeyValue)) || (a.department != null && a.department.title != null && a.department.title.toLowerCase().contains(searchKeyValue.toLowerCase()))).collect(Collectors.toList());
                    else orderItems = new OrderRequest().SearchByArticleOrderRequestIDTotalAndTable(fullListItems, Integer.valueOf(searchKeyValue));
                } catch (NumberFormatException e) {
                    orderItems = new ArrayList<>();
                }
            }
        }
        if (orderItems.size() > 0) {
            mAdapter.onNewData(orderItems);
        } else {
            mAdapter.onNewData(fullListItems);
        }
    }

    /**
     * Click handler of the mode buttons; a user tap passes programmatic as false.
     */
    public void onOperationModeClicked(View view){
        onOperationModeChanged(view, false);
    }

    /**
     * Toggles the mode filter. A tap on a newly checked button selects its mode and records its
     * id. A tap on the button already recorded, or on an unchecked one, clears the group and sets
     * operationMode to null (all modes). Example: tapping Pickup twice first selects Pickup, then
     * clears it. Every path then shows the statuses for the new mode, resets paging and reloads.
     */
    public void onOperationModeChanged(View view, boolean programmatic){
        switch(view.getId()) {
            case R.id.btn_dinein:
                boolean checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Order.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_pickup:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Pickup.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_delivery:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Delivery.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_pool_beach:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.PoolBeach.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_pre_order:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.PreOrder.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_room_service:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.RoomService.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_minibar:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Minibar.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_office:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Office.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_accommodation:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Accommodation.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;
            case R.id.btn_subscription:
                checked = ((RadioButton) view).isChecked();
                if (checked && view.getId() != previousRadioButtonIdChecked) {
                    operationMode = OperationModeEnum.Subscription.getOperationsMode();
                    previousRadioButtonIdChecked = view.getId();
                } else {
                    operationMode = null;
                    previousRadioButtonIdChecked = 0;
                    rbgOperationMode.clearCheck();
                }
                break;

        }
        mSwipeRefreshLayout.setRefreshing(true);
        showRelatedStatuses();
        resetParameters();
        GetOrders(0);
    }

    /**
     * Back to the first page: 50 rows from offset 0, for both the full reload and the next silent
     * page.
     */
    private void resetParameters(){
        take = 50;
        took = 50;
        skip = 0;
    }

    /**
     * Shows only the status buttons the supplier's status dependencies allow. All are hidden
     * first, then Util.getStatusList picks the list for the selected mode, or for all modes when
     * none is selected. Codes must match exactly and unknown codes are ignored; without
     * dependencies, every status button stays hidden.
     */
    private void showRelatedStatuses(){
        rbPending.setVisibility(View.GONE);
        rbAccepted.setVisibility(View.GONE);
        rbProcessing.setVisibility(View.GONE);
        rbProcessed.setVisibility(View.GONE);
        rbAssigned.setVisibility(View.GONE);
        rbPickedup.setVisibility(View.GONE);
        rbDelivered.setVisibility(View.GONE);
        rbCommitted.setVisibility(View.GONE);
        List<Status> statuses = null;
        if(user != null && user.supplier !=null && user.supplier.properties != null && user.supplier.properties.operationMode != null && user.supplier.properties.operationMode.statusDependencies != null)
            if(operationMode != null)
                statuses = Util.getStatusList(user.supplier.properties.operationMode.statusDependencies, operationMode);
            else
                statuses = Util.getStatusList(user.supplier.properties.operationMode.statusDependencies);
        if(statuses != null){
            for(Status o : statuses){
                switch(o.code){
                    case "Pending":
                        rbPending.setVisibility(View.VISIBLE);
                        break;
                    case "Accepted":
                        rbAccepted.setVisibility(View.VISIBLE);
                        break;
                    case "Processing":
                        rbProcessing.setVisibility(View.VISIBLE);
                        break;
                    case "Processed":
                        rbProcessed.setVisibility(View.VISIBLE);
                        break;
                    case "Assigned":
                        rbAssigned.setVisibility(View.VISIBLE);
                        break;
                    case "PickedUp":
                        rbPickedup.setVisibility(View.VISIBLE);
                        break;
                    case "Delivered":
                        rbDelivered.setVisibility(View.VISIBLE);
                        break;
                    case "Committed":
                        rbCommitted.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Shows one button per mode string in the list and hides the rest. Strings are compared with
     * OperationModeEnum values and unknown ones are ignored; a null or empty list leaves every
     * mode button hidden.
     */
    private void setOperationModeVisibility(List<String> operationModes){
        btn_dinein.setVisibility(View.GONE);
        btn_pickup.setVisibility(View.GONE);
        btn_delivery.setVisibility(View.GONE);
        btn_room_service.setVisibility(View.GONE);
        btn_minibar.setVisibility(View.GONE);
        btn_pool_beach.setVisibility(View.GONE);
        btn_pre_order.setVisibility(View.GONE);
        btn_office.setVisibility(View.GONE);
        btn_accommodation.setVisibility(View.GONE);
        btn_subscription.setVisibility(View.GONE);

        if(operationModes != null && operationModes.size() > 0) {
            for (String os : operationModes) {
                if (os.equals(OperationModeEnum.Order.getOperationsMode())) btn_dinein.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Pickup.getOperationsMode()))    btn_pickup.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Delivery.getOperationsMode()))  btn_delivery.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.RoomService.getOperationsMode()))   btn_room_service.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Minibar.getOperationsMode()))   btn_minibar.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.PoolBeach.getOperationsMode()))  btn_pool_beach.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.PreOrder.getOperationsMode()))  btn_pre_order.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Office.getOperationsMode()))    btn_office.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Accommodation.getOperationsMode()))     btn_accommodation.setVisibility(View.VISIBLE);
                else if (os.equals(OperationModeEnum.Subscription.getOperationsMode()))  btn_subscription.setVisibility(View.VISIBLE);
            }

            // A supplier with a single mode gets it selected automatically. For example, a list
            // holding only the Delivery mode checks the delivery button and reloads with that
            // filter.
            if(operationModes.size() == 1){
                operationMode = operationModes.get(0);
                this.setOperationMode();
            }
        }
    }

    /**
     * Checks the button for operationMode and runs the same change handler a tap would. Because
     * that handler toggles, the mode stays selected only if its button is not already recorded in
     * previousRadioButtonIdChecked; otherwise the filter is cleared.
     */
    public void setOperationMode(){
        if(operationMode != null){
            if(operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                btn_dinein.setChecked(true);
                onOperationModeChanged(btn_dinein, true);
            }
            else if(operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                btn_delivery.setChecked(true);
                onOperationModeChanged(btn_delivery, true);
            }
            else if(operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
                btn_pickup.setChecked(true);
                onOperationModeChanged(btn_pickup, true);
            }
            else if(operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())) {
                btn_room_service.setChecked(true);
                onOperationModeChanged(btn_room_service, true);
            }
            else if(operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())) {
                btn_minibar.setChecked(true);
                onOperationModeChanged(btn_minibar, true);
            }
            else if(operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())) {
                btn_pool_beach.setChecked(true);
                onOperationModeChanged(btn_pool_beach, true);
            }
            else if(operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
                btn_pre_order.setChecked(true);
                onOperationModeChanged(btn_pre_order, true);
            }
            else if(operationMode.equals(OperationModeEnum.Office.getOperationsMode())) {
                btn_office.setChecked(true);
                onOperationModeChanged(btn_office, true);
            }
            else if(operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {
                btn_accommodation.setChecked(true);
                onOperationModeChanged(btn_accommodation, true);
            }
            else if(operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
                btn_subscription.setChecked(true);
                onOperationModeChanged(btn_subscription, true);
            }
        }
    }

    /**
     * Fetches the supplier of organizationID with the base header. It stores the supplier on the
     * user, in the session and in the adapter, then sets up the status and mode buttons when the
     * supplier has operation-mode properties. Error bodies that pass ApiHandler.isAuthenticated,
     * and IO failures, retry after one attemptInterval with attemptNo increased.
     */
    private void getSupplierDetails(int organizationID, final int attemptNo) {
        RetrofitClient rtClient = new RetrofitClient();
        SupplierClient service = RetrofitClient.getClient(Requests.this).create(SupplierClient.class);
        Call<Supplier> call = service.GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);
        if(calls != null && calls.containsKey("GetSupplierDetails")){
            Call<Supplier> cll = calls.get("GetSupplierDetails");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("GetSupplierDetails", call);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(@NonNull Call<Supplier> call, @NonNull Response<Supplier> response) {
                // Any response, even an error, marks the network as reachable.
                setNetworkConnectivity(true);
                if (response.isSuccessful()) {
                    user.supplier = response.body();
                    session.setUser(user);
                    mAdapter.supplier = user.supplier;
                    if(user != null && user.supplier != null && user.supplier.properties != null && user.supplier.properties.operationMode != null){
                        showRelatedStatuses();
                        setOperationModeVisibility(user.supplier.properties.operationMode.value);
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    if(ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), Requests.this)){
                        if(!call.isCanceled()){
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierDetailsRunnable", new Runnable() { public void run() { getSupplierDetails(organizationID, attemptNo + 1); }}), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Supplier> call, @NonNull Throwable t) {
                if(!call.isCanceled()){
                    // The connectivity flag and the retry are separate checks, so a single failure
                    // can trigger both.
                    if(t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }
                    if(t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierDetailsRunnable", new Runnable() { public void run() { getSupplierDetails(organizationID, attemptNo + 1); }}), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Loads the organization's articles under the supplier's article-category entry point, or
     * Pub_Restaurant when there is none, as of the current time in epoch seconds. The partner's
     * organizationID is sent when partner is set. Retries follow the same rules as
     * getSupplierDetails.
     */
    private void getSupplierProducts(int organizationID, final int attemptNo) {
        RetrofitClient rtClient = new RetrofitClient();
        ProductClient service = RetrofitClient.getClient(Requests.this).create(ProductClient.class);
        Map<String, String> headers = ApiHandler.getBaseHeader(this);
        Call<List<Product>> call = service.GetOrganizationArticles(headers, user != null && user.supplier != null && user.supplier.articleCategoryEntryPoint != null ? user.supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory(), null, organizationID, partner != null ? partner.organizationID : null, Util.dateAsUTC(new Date()).getTime() / 1000, null);
        if(calls != null && calls.containsKey("GetSupplierProducts")){
            Call<List<Product>> cll = calls.get("GetSupplierProducts");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("GetSupplierProducts", call);
        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(@NonNull Call<List<Product>> call, @NonNull Response<List<Product>> response) {
                setNetworkConnectivity(true);
                // An empty or null list is not stored, so the session keeps any earlier products.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    session.setUserProducts((ArrayList<Product>) response.body());
                } else if (response.errorBody() != null) {
                    if(ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), Requests.this)){
                        if(!call.isCanceled()){
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() { public void run() { getSupplierProducts(organizationID, attemptNo + 1); }}), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Product>> call, @NonNull Throwable t) {
                if(!call.isCanceled()){
                    if(t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }
                    if(t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() { public void run() { getSupplierProducts(organizationID, attemptNo + 1); }}), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Click handler that opens the interval picker; the selection listener set up in onCreate does
     * the reload.
     */
    public void onChangeInterval(View view){
        intervalPicker.show();
    }

    /**
     * Opens the waiter-call popup unless one is already showing. The popup gets the current list,
     * and choosing any entry dismisses it.
     */
    public void callWaiterListClicked(View view) {
        if(callWaiterNotificationListPopup == null || !callWaiterNotificationListPopup.isShown()){
            // A new popup is built each time, so a dismissed one is never reused.
            callWaiterNotificationListPopup = new CallWaiterNotificationListPopup();
            callWaiterNotificationListPopup.notifications = this.callWaiterNotifications;
            callWaiterNotificationListPopup.mListener = new OnSelectedValueChangeListener<UserNotification>(){
                @Override
                public void onSelectedValueChange(Object object) {
                    callWaiterNotificationListPopup.dismiss();
                }

                @Override
                public void onSelectedValueChange(Object data, View view) {

                }
            };
            callWaiterNotificationListPopup.showPopupWindow(view);
        }
    }

    /**
     * Fetches active Alert notifications for the waiterCalled event and updates the badge: shown
     * with the count when there are any, hidden otherwise. An open popup receives the new list.
     * Each call cancels the previous one, and failures retry after one attemptInterval.
     */
    public void getCallWaiterNotifications() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient rtClient = new RetrofitClient();
        OrganizationClient service = RetrofitClient.getClient(Requests.this).create(OrganizationClient.class);
        Call<List<UserNotification>> call = service.GetActiveNotifications(headers, null, null, "waiterCalled", NotificationTypeEnum.Alert.getNotificationType());
        if(calls != null && calls.containsKey("getCallWaiterNotifications")){
            Call<List<UserNotification>> cll = calls.get("getCallWaiterNotifications");
            if(!cll.isCanceled()) {
                cll.cancel();
            }
        }
        calls.put("getCallWaiterNotifications", call);
        call.enqueue(new Callback<List<UserNotification>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserNotification>> call, @NonNull Response<List<UserNotification>> response) {
                setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful()) {
                    // Replaces the field with the response list; a popup that is already open
                    // keeps its earlier list until refreshList below.
                    callWaiterNotifications = response.body();
                    if(response.body().size() > 0){
                        ll_call_waiter_notifications.setVisibility(View.VISIBLE);
                        callWaiterCount.setText(String.format("%s", response.body().size()));
                    } else {
                        ll_call_waiter_notifications.setVisibility(View.GONE);
                    }
                    if(callWaiterNotificationListPopup != null)
                        callWaiterNotificationListPopup.refreshList(response.body());
                } else if (response.errorBody() != null) {
                    if(ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), Requests.this)){
                        if(!call.isCanceled()){
                            handler.postDelayed(Util.setRunnable(runnableMap, "getCallWaiterNotificationsRunnable", new Runnable() { public void run() { getCallWaiterNotifications(); }}), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<UserNotification>> call, @NonNull Throwable t) {
                if(!call.isCanceled()){
                    if(t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }
                    if(t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getCallWaiterNotificationsRunnable", new Runnable() { public void run() { getCallWaiterNotifications(); }}), attemptInterval);
                    }
                }
            }
        });
    }
}
