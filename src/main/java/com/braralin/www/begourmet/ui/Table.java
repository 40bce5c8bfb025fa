/*
 * Shows a waiter's restaurant tables and a panel of active user notifications, and keeps both in
 * step with the server and with the device's status-bar notifications. onCreate wires the views
 * and starts the first loads. getTables and PopulateTables fetch the tables, and HandleEvents then
 * reads the active status-bar notifications and attaches waiter-call and payment events to the
 * matching tables before the adapter is told to redraw. The loaders getTables,
 * GetActiveNotifications, PopulateTables, getSupplierDetails and getSupplierProducts each cancel
 * their previous call stored under their own key in calls, and retry through handler after
 * attemptInterval; CancelOrder and GetOrder instead offer a try-again dialog. Pushes that arrive
 * through the BaseActivity hooks are moved onto the UI thread and applied to the shared tables
 * list.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SwipeToDeleteCallback;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.adapters.NotificationsAdapter;
import com.braralin.www.begourmet.api.adapters.TableWaiterAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.TableEvent;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Table extends BaseActivity implements View.OnClickListener {
    /**
     * Detects a rightward swipe anywhere on the screen and opens PopupLogin. For example, a fling
     * from (100, 300) to (350, 320) moves 250 px right, which is over 200, and its upward drift is
     * 300 - 320 = -20, which is under 50, so the popup opens. Any downward drift passes the second
     * test, because it makes the difference negative.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (e2 != null && e1 != null) {
                if ((e2.getX() - e1.getX() > 200 && (((e1.getY() - e2.getY()) < 50)))) {
                    Intent intent = new Intent(getApplicationContext(), PopupLogin.class);
                    startActivity(intent);
                }
            }
            // Always reports the fling as consumed, whether or not the popup was opened.
            return true;
        }
    };
    /**
     * Fed from both onTouchEvent and dispatchTouchEvent, so the swipe is seen even when a child
     * view consumes the touch.
     */
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
    /**
     * Holds this activity; the dialog code casts it back to Activity to check isFinishing before
     * showing anything.
     */
    private Context cxt = this;
    private Session session;
    private User user;
    private Supplier supplier;
    private Supplier partner;
    private Resources res;
    /**
     * Registered as the current activity in onResume and onPause, and cleared again in onDestroy
     * only if it still points here.
     */
    protected ApplicationContext applicationContext;
    ProgressDialog dialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout pullToRefresh;
    private int id = 0;
    private String tag = "";
    private AlertDialog alertDialog;
    /**
     * Shared with TableWaiterAdapter after onCreate; getTables refills it in place, while
     * PopulateTables replaces the reference and hands the new list to the adapter through
     * HandleTable.
     */
    private ArrayList<Tables> tables = new ArrayList<>();
    private RecyclerView rvNotifications;
    private NotificationsAdapter mNotificationAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Backing list for the notifications adapter, cleared and refilled on every non-empty
     * notification response.
     */
    private List<UserNotification> listItems = new ArrayList<>();
    int width;
    int height;
    LinearLayout llProduct;
    /**
     * Polling interval in milliseconds for the notification refresh posted in onResume: 30000 ms
     * is 30 s.
     */
    private int delay = 30000;
    private TableWaiterAdapter mAdapter;
    /**
     * Both notification managers are assigned only in HandleEvents. ClearAllNotification checks
     * for null because PopulateTables can call it before HandleEvents has ever run.
     */
    private NotificationManager manager;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Snapshot of the status-bar notifications from the last HandleEvents run; it stays null on
     * API levels at or below M, where that run skips reading it.
     */
    private StatusBarNotification[] activeNotifications;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        res = getResources();

        // The notifications panel has its own pull-to-refresh, separate from the tables one, and
        // each spinner is stopped by its own loader's callback.
        mSwipeRefreshLayout = findViewById(R.id.pullToRefreshNotifications);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            GetActiveNotifications(0);
        });
        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() ->
                CreateTables()
        );

        // Here we create the Session object
        session = new Session(this);

        // Populate the user
        user = session.getUser();

        // Without a stored user, the rest of setup is skipped, the adapter is never created, and
        // onResume also returns early.
        if (user == null) {
            return;
        }
        supplier = user.supplier;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.height = displayMetrics.heightPixels;
        this.width = displayMetrics.widthPixels;

        // Both loads are asynchronous and their callbacks run on the main thread after onCreate
        // returns, so mAdapter, created further down, already exists when the responses are
        // applied.
        CreateTables();
        GetActiveNotifications(0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Posted so the parent has been laid out and has a real height. The trigger distance is
        // the smaller of 60% of the parent's height and 120 dp: with a 300 px parent at density 2,
        // min(180, 240) gives 180 px.
        pullToRefresh.post(() -> {
            Float triggerDistance = Math
                    .min(((View) pullToRefresh.getParent()).getHeight() * 0.6f, 120 * metrics.density);
            pullToRefresh.setDistanceToTriggerSync(Math.round(triggerDistance));
        });

        applicationContext = (ApplicationContext) Table.this.getApplicationContext();


        RelativeLayout rl = findViewById(R.id.btnOrderList);
        rl.setOnClickListener(view -> {
            Intent intent = new Intent(this.getApplicationContext(), Requests.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        rl = findViewById(R.id.btnTicketList);
        rl.setOnClickListener(view -> {
            Intent intent = new Intent(this.getApplicationContext(), Tickets.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        rl = findViewById(R.id.btnDeliveryList);
        rl.setOnClickListener(view -> {
            Intent intent = new Intent(this.getApplicationContext(), ShippingRequests.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        // A fresh list is handed to the adapter, and every later update in this class works on
        // this same field. alertDialog is still null at this point.
        tables = new ArrayList<>();
        mAdapter = new TableWaiterAdapter(this, tables, alertDialog);

        RecyclerView rvTab = findViewById(R.id.rvTables);

        // Landscape shows the tables in two columns and portrait in one vertical column;
        // onConfigurationChanged makes the same switch when the device rotates.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rvTab.setLayoutManager(new GridLayoutManager(Table.this, 2));
        } else {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false);
            rvTab.setLayoutManager(mLayoutManager);
        }

        rvTab.setHasFixedSize(true);
        rvTab.setItemAnimator(new DefaultItemAnimator());
        rvTab.setAdapter(mAdapter);

        rvTab.setNestedScrollingEnabled(false);

        rvTab.setClipToPadding(false);
        rvTab.setPadding(0, (int) this.getResources().getDimension(R.dimen.Dim3), 0,
                (int) this.getResources().getDimension(R.dimen.Dim3));

        // Removing the item animator means notifyItemChanged redraws a table row at once, without
        // a cross-fade.
        rvTab.setItemAnimator(null);
        RecyclerView.ItemAnimator animation = rvTab.getItemAnimator();
        if (animation instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animation).setSupportsChangeAnimations(false);
        }

        // Seeds the adapter with the supplier and the product list cached in the session, so rows
        // can render before getSupplierDetails and getSupplierProducts answer.
        if (user != null) {
            if (user.supplier != null) {
                mAdapter.supplier = user.supplier;
            }

            ArrayList<Product> products = session.getUserProducts();
            if (products != null) {
                mAdapter.allProducts = products;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout llNotifications = findViewById(R.id.llNotifications);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llNotifications.setVisibility(View.VISIBLE);
            GridLayoutManager gLayoutManager = new GridLayoutManager(Table.this, 2);
            RecyclerView rvTab = findViewById(R.id.rvTables);
            rvTab.setLayoutManager(gLayoutManager);
            CreateTables();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llNotifications.setVisibility(View.GONE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false);
            RecyclerView rvTab = findViewById(R.id.rvTables);
            rvTab.setLayoutManager(mLayoutManager);
            CreateTables();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Populate the user
        user = new Session(this).getUser();
    }

    @Override
    protected void onPause() {
        // Keeps this activity registered as the current one while paused; only clearReferences in
        // onDestroy unregisters it.
        if (applicationContext != null) {
            applicationContext.setCurrentActivity(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Skips the dismiss while the activity is finishing, but always drops the reference so a later
     * dialog starts clean.
     */
    private void dismissProgressDialog() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
    }

    /**
     * Clears the registration only when it still points to this instance, so a newer activity that
     * registered itself meanwhile is left in place.
     */
    private void clearReferences() {
        if (applicationContext != null) {
            Activity currActivity = applicationContext.getCurrentActivity();
            if (currActivity != null) {
                if (this.equals(currActivity)) {
                    applicationContext.setCurrentActivity(null);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResume() {
        if (applicationContext != null) {
            applicationContext.setCurrentActivity(this);
        }

        super.onResume();

        // With no user, nothing is loaded and no polling is started.
        if (user == null) {
            return;
        }
        // Every resume reloads the tables, which clears table events, re-reads status-bar
        // notifications and redraws the rows.
        PopulateTables(0);

        // New session
        session = new Session(this);
        TextView tvLocation = findViewById(R.id.tvLocation);
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }

        // Poll the active notifications periodically
        handler.postDelayed(Util.setRunnable(runnableMap, "runnable", new Runnable() {
            @Override
            public void run() {
                GetActiveNotifications(0);
                handler.postDelayed(runnableMap.get("runnable"), delay);
            }
        }), delay);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The event still reaches the views first; the value the gesture detector returns is what
        // is reported to the caller.
        super.dispatchTouchEvent(e);
        return gestureDetector.onTouchEvent(e);
    }

    /**
     * Fetch the tables from the API
     */
    private void CreateTables() {
        // The spinner is turned off again in both of getTables' callbacks, on success and on
        // failure.
        pullToRefresh.setRefreshing(true);
        getTables(0);
    }

    /**
     * Loads the tables and updates the list, the session cache and the supplier data. attemptNo is
     * only incremented and passed on with each retry; nothing here checks its value.
     */
    private void getTables(int attemptNo) {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Call<List<Tables>> call = new RetrofitClient().getClient(this).create(OrganizationClient.class).GetTables(headers);

        // Cancelling the earlier request means only the newest response updates the list; the
        // cancelled call's onFailure sees isCanceled and does nothing.
        if (calls != null && calls.containsKey("getTables")) {
            Call currentCall = calls.get("getTables");
            if (!currentCall.isCanceled()) {
                currentCall.cancel();
            }
        }

        calls.put("getTables", call);

        call.enqueue(new Callback<List<Tables>>() {
            @Override
            public void onResponse(Call<List<Tables>> call, Response<List<Tables>> response) {
                setNetworkConnectivity(true);
                pullToRefresh.setRefreshing(false);
                // Only a successful, non-empty list counts as data. A successful empty list has no
                // error body, so it falls to the last branch and shows the "no tables" text.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    // Set the supplier on the user
                    session.setUserOrganization(user.organizationID);
                    getSupplierDetails(user.organizationID, 0);
                    getSupplierProducts(user.organizationID, 0);

                    // Attach the id to the appropiate table
                    tables.clear();
                    tables.addAll(response.body());
                    // Runs after the refill so the status-bar events attach to the new table
                    // objects before the adapter redraws.
                    HandleEvents(tables);

                    mAdapter.notifyDataSetChanged();

                    user.tables = tables;
                    session.setUserTables(tables);
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    // Retries only when ApiHandler.isAuthenticated accepts the error JSON;
                    // otherwise the failure is left as it is.
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        // Only retry if there has not been a cancellation of this function
                        if (!call.isCanceled()) {
                            // Retry after a delay
                            handler.postDelayed(Util.setRunnable(runnableMap, "getTablesRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    getTables(attemptNo + 1);
                                }
                            }), attemptInterval);
                        }
                    }
                } else {
                    if (llProduct != null) {
                        llProduct.removeAllViews();
                    }
                    TextView tv = findViewById(R.id.tvNoTables);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<Tables>> call, Throwable t) {
                pullToRefresh.setRefreshing(false);

                // Only retry if there has not been a cancellation of this function
                if (!call.isCanceled()) {
                    // Set the last tables
                    if (user != null) {
                        // When the network fails, the tables last saved with setUserTables are
                        // shown, and their events are attached again from the status-bar
                        // notifications.
                        ArrayList<Tables> values = session.getUserTables();
                        if (values != null) {
                            tables.clear();
                            tables.addAll(values);
                            HandleEvents(tables);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }

                    // Only IO failures are retried; other exceptions show the cached tables and
                    // stop there.
                    if (t instanceof IOException) {
                        // Retry after a delay
                        handler.postDelayed(Util.setRunnable(runnableMap, "getTablesRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getTables(attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Loads the user's active notifications into the side panel and rebuilds its RecyclerView on
     * each non-empty result. It is started from onCreate, the 30 s poll, pull-to-refresh,
     * HandleEvents and the push hooks, and the key-based cancel lets only the latest of these
     * requests update the panel.
     */
    private void GetActiveNotifications(int attemptNo) {
        Call<List<UserNotification>> call = new RetrofitClient().getClient(Table.this).create(UserClient.class).GetActiveNotifications(ApiHandler.getAuthorizeHeader(Table.this), 50, 0, null);

        if (calls != null && calls.containsKey("GetActiveNotifications")) {
            Call currentCall = calls.get("GetActiveNotifications");
            if (!currentCall.isCanceled()) {
                currentCall.cancel();
            }
        }

        calls.put("GetActiveNotifications", call);

        call.enqueue(new Callback<List<UserNotification>>() {
            @Override
            public void onResponse(Call<List<UserNotification>> call, Response<List<UserNotification>> response) {
                setNetworkConnectivity(true);
                mSwipeRefreshLayout.setRefreshing(false);
                // A response without an error body that is null or empty switches to the "no
                // notifications" placeholder; a network failure leaves the current list on screen.
                if (response.body() != null && response.body().size() > 0) {
                    ShowData();

                    listItems.clear();
                    // adding items to your list
                    listItems.addAll(response.body());


                    // The adapter, layout manager and swipe-to-delete helper are built again on
                    // every non-empty response; the previous ItemTouchHelper is detached before
                    // the new one is attached.
                    mNotificationAdapter = new NotificationsAdapter(listItems, false, (cxt));
                    rvNotifications = (RecyclerView) findViewById(R.id.rvNotifications);
                    rvNotifications.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(applicationContext);
                    // The return value is not kept, so this line does not change the layout
                    // manager.
                    mLayoutManager.isAutoMeasureEnabled();

                    rvNotifications.setLayoutManager(mLayoutManager);
                    rvNotifications.setHasFixedSize(true);
                    rvNotifications.setItemAnimator(new DefaultItemAnimator());
                    rvNotifications.setAdapter(mNotificationAdapter);
                    rvNotifications.setNestedScrollingEnabled(false);
                    rvNotifications.setClipToPadding(false);
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rvNotifications.getLayoutParams();
                    mlp.setMargins((int) res.getDimension(R.dimen.Dim10), (int) res.getDimension(R.dimen.Dim10), (int) res.getDimension(R.dimen.Dim10), 0);
                    rvNotifications.setLayoutParams(mlp);
                    rvNotifications.setPadding(0,
                            (int) res.getDimension(R.dimen.Dim20), 0, (int) res.getDimension(R.dimen.Dim20));
                    rvNotifications.setNestedScrollingEnabled(false);

                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(mNotificationAdapter));
                    itemTouchHelper.attachToRecyclerView(rvNotifications);

                    // Only view type 0 is resized. Raising its pool to the item count (for
                    // example, 12 for 12 notifications) lets every row's view be kept while the
                    // new adapter lays out, before the posted task drops the pool back to 1.
                    rvNotifications.getRecycledViewPool().setMaxRecycledViews(0, response.body().size());

                    // Once the views are laid out, shrink the recycled view pool again
                    new android.os.Handler().post(() -> rvNotifications.getRecycledViewPool().setMaxRecycledViews(0, 1));
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        if (!call.isCanceled()) {
                            // Retry after a delay
                            handler.postDelayed(Util.setRunnable(runnableMap, "getActiveNotificationsRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    GetActiveNotifications(attemptNo + 1);
                                }
                            }), attemptInterval);
                        }
                    }
                } else {
                    ShowDefault();
                }
            }

            @Override
            public void onFailure(Call<List<UserNotification>> call, Throwable t) {
                if (!call.isCanceled()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }
                    if (t instanceof IOException) {
                        // Retry after a delay
                        handler.postDelayed(Util.setRunnable(runnableMap, "getActiveNotificationsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                GetActiveNotifications(attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * ShowDefault and ShowData are opposites: one shows the placeholder and hides the swipe
     * layout, the other does the reverse.
     */
    private void ShowDefault() {
        LinearLayout linearLayout = findViewById(R.id.llNoNotifications);
        linearLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    private void ShowData() {
        LinearLayout linearLayout = findViewById(R.id.llNoNotifications);
        linearLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel the order and reload the tables
     */
    public void CancelOrder(int articleOrderRequestID) {
        // A local dialog that hides the dialog field; both callbacks dismiss this one before doing
        // anything else.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Cancel order!");
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.show();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        ProductClient productClient = new RetrofitClient().getClient(this).create(ProductClient.class);
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.articleOrderRequestID = articleOrderRequestID;
        Call<BaseResponse> call = productClient.CancelOrder(headers, orderRequest);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                setNetworkConnectivity(true);
                dialog.dismiss();
                if (response.body() != null && response.isSuccessful()) {
                    // Only after the server accepts the cancellation are the tables reloaded, so
                    // the row reflects the new order state.
                    PopulateTables(0);
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(Table.this, com.braralin.www.begourmet.R.style.MyDialogTheme).create();
                        alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                        // Uses the server's "message" field when present, otherwise the
                        // connection-lost text.
                        alertDialog.setMessage(jsonObj.optString("message", (getResources().getString(R.string.connection_lost))));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.setCancelable(false);

                        // Setting OK Button
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.tryagain), (dialog, which) -> {
                            dialog.cancel();
                            CancelOrder(articleOrderRequestID);
                        });

                        // Setting Cancel Button
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.close), (dialog, which) -> {
                            dialog.cancel();
                        });

                        // Showing Alert Message
                        if (cxt != null && cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dialog.dismiss();
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }

                    // Only IO failures get the try-again alert; any other failure just closes the
                    // progress dialog.
                    if (t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(Table.this, com.braralin.www.begourmet.R.style.MyDialogTheme).create();
                        alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                        alertDialog.setMessage(res.getString(R.string.connection_lost));
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.setCancelable(false);

                        // Setting OK Button
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.tryagain), (dialog, which) -> {
                            dialog.cancel();
                            CancelOrder(articleOrderRequestID);
                        });

                        // Setting Cancel Button
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.close), (dialog, which) -> {
                            dialog.cancel();
                        });

                        // Showing Alert Message
                        if (cxt != null && cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads the tables on resume, on hard reload and after an order is cancelled. It replaces
     * the tables reference with the response list, clears each table's events and refreshes the
     * adapter, then re-reads the status-bar notifications. Retries follow the same rules as
     * getTables.
     */
    private void PopulateTables(int attemptNo) {
        // Create a instance of Retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Variables which are put with header data
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Call<List<Tables>> call = new RetrofitClient().getClient(Table.this).create(OrganizationClient.class).GetTables(headers);

        if (calls != null && calls.containsKey("PopulateTables")) {
            Call currentCall = calls.get("PopulateTables");
            if (!currentCall.isCanceled()) {
                currentCall.cancel();
            }
        }

        calls.put("PopulateTables", call);

        call.enqueue(new Callback<List<Tables>>() {
            @Override
            public void onResponse(Call<List<Tables>> call, Response<List<Tables>> response) {
                setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    // Takes the response list object itself, so from here on the field and the
                    // adapter may hold different lists until HandleTable passes the new one on.
                    tables = (ArrayList<Tables>) response.body();

                    // For n tables the loop calls ClearAllNotification and HandleTable n times
                    // each, so with 5 tables the adapter receives the whole list 5 times.
                    for (int i = 0; i < response.body().size(); i++) {
                        Tables table = response.body().get(i);
                        ClearAllNotification(table);
                        HandleTable(table, null);
                    }

                    // Runs after the clears, so the events from notifications still showing in the
                    // status bar are put back on the new table objects.
                    HandleEvents(tables);
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        if (!call.isCanceled()) {
                            // Rehook up the handler
                            handler.postDelayed(Util.setRunnable(runnableMap, "populateTablesRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    PopulateTables(attemptNo + 1);
                                }
                            }), attemptInterval);
                        }
                    }
                } else {
                    // On a successful empty list, the table list is hidden and the "no tables"
                    // text is shown in its place.
                    TextView tv = findViewById(R.id.tvNoTables);
                    tv.setVisibility(View.VISIBLE);
                    RecyclerView rvTables = findViewById(R.id.rvTables);
                    rvTables.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<Tables>> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }

                    if (t instanceof IOException) {
                        // Rehook up the handler
                        handler.postDelayed(Util.setRunnable(runnableMap, "populateTablesRunnable", new Runnable() {
                            @Override
                            public void run() {
                                PopulateTables(attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Fetches the organization's supplier record with the base header, stores it on the user and
     * in the session, and hands it to the adapter. A successful response with no body changes
     * nothing.
     */
    private void getSupplierDetails(int organizationID, int attemptNo) {
        Call<Supplier> call = new RetrofitClient().getClient(Table.this).create(SupplierClient.class).GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);

        if (calls != null && calls.containsKey("GetSupplierDetails")) {
            Call currentCall = calls.get("GetSupplierDetails");
            if (!currentCall.isCanceled()) {
                currentCall.cancel();
            }
        }

        calls.put("GetSupplierDetails", call);

        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                setNetworkConnectivity(true);
                if (response.isSuccessful() && response.body() != null) {
                    user.supplier = response.body();
                    session.setUser(user);

                    mAdapter.supplier = user.supplier;
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        if (!call.isCanceled()) {
                            // Retry after a delay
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
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }

                    if (t instanceof IOException) {
                        // Retry after a delay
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

    /**
     * Fetches the organization's articles and caches them in the session for the adapter. The
     * category defaults to Pub_Restaurant unless the supplier field, which onCreate took from the
     * stored user, has an entry category of its own.
     */
    private void getSupplierProducts(int organizationID, int attemptNo) {
        ProductClient productClient = new RetrofitClient().getClient(Table.this).create(ProductClient.class);
        Map<String, String> headers = ApiHandler.getBaseHeader(this);

        Integer categoryID = ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();

        // Use the supplier's own entry category when it has one
        if (supplier != null && supplier.articleCategoryEntryPoint != null) {
            categoryID = supplier.articleCategoryEntryPoint;
        }

        // partnerID is sent as null whenever no partner is set.
        Integer partnerID = partner != null ? partner.organizationID : null;

        // The current time is sent in whole seconds: the millisecond value from getTime is divided
        // by 1000, so 5000 ms becomes 5.
        Call<List<Product>> call = productClient.GetOrganizationArticles(headers, categoryID, null, organizationID, partnerID, Util.dateAsUTC(new Date()).getTime() / 1000, null);
        if (calls != null && calls.containsKey("GetSupplierProducts")) {
            Call currentCall = calls.get("GetSupplierProducts");
            if (!currentCall.isCanceled()) {
                currentCall.cancel();
            }
        }
        calls.put("GetSupplierProducts", call);

        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                setNetworkConnectivity(true);
                // Only a non-empty product list replaces the cache; an empty success leaves the
                // previous products in place.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    session.setUserProducts((ArrayList<Product>) response.body());
                    mAdapter.allProducts = response.body();
                } else if (response.errorBody() != null) {
                    JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                        if (!call.isCanceled()) {
                            // Retry after a delay
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    getSupplierProducts(organizationID, attemptNo + 1);
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }

                    if (t instanceof IOException) {
                        // Retry after a delay
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getSupplierProducts(organizationID, attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Shows how many of an order's items are still pending on a table tile, and makes the tile
     * open TableDetail. With 3 order lines of which 2 have status "Pending", the counter shows "2"
     * and the tile gets the ordering background.
     */
    private void GetOrder(final Tables table, RelativeLayout rlTable) {
        TextView tv = rlTable.findViewById(R.id.table_tvPendingItemCount);

        // Create a instance of Retrofit
        if (table.articleOrderRequestID != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(res.getString(R.string.ApiURL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // Create a client to fetch the data
            Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
            Call<List<ArticleOrderRequestDetails>> call = new RetrofitClient().getClient(Table.this).create(ProductClient.class).GetOrderArticles(headers, table.articleOrderRequestID);

            call.enqueue(new Callback<List<ArticleOrderRequestDetails>>() {
                @Override
                public void onResponse(Call<List<ArticleOrderRequestDetails>> call, Response<List<ArticleOrderRequestDetails>> response) {
                    setNetworkConnectivity(true);
                    if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                        List<ArticleOrderRequestDetails> values = new ArrayList<ArticleOrderRequestDetails>();
                        // Keep only the pending items
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            Map<String, List<ArticleOrderRequestDetails>> collection = response.body().stream().collect(Collectors.groupingBy(ArticleOrderRequestDetails::getStatusID));
                            // Yields null when no line is pending, which the next check treats the
                            // same as an empty group.
                            values = collection.get("Pending");
                        } else {
                            values = new ArticleOrderRequestDetails().GetElementsByStatus(response.body(), "Pending");
                        }

                        if (values != null && values.size() > 0) {
                            String text = String.valueOf(values.size());
                            tv.setText(text);
                            rlTable.setBackgroundResource((R.drawable.orderingorder));
                            rlTable.setVisibility(View.VISIBLE);
                            // The click passes the table's IDs as strings, along with its amount
                            // and the formatted amount, discount and total that TableDetail
                            // expects, plus history false and status "Pending".
                            rlTable.setOnClickListener((v) -> {
                                Intent intent = new Intent(getBaseContext(), TableDetail.class);
                                if (table.articleOrderRequestID != null) {
                                    intent.putExtra("articleOrderRequestID", table.articleOrderRequestID);
                                }
                                intent.putExtra("organizationID", String.valueOf(table.organizationID));
                                intent.putExtra("departmentID", String.valueOf(table.id));
                                intent.putExtra("status", "Pending");
                                intent.putExtra("amount", table.amount.toString());
                                intent.putExtra("departmentName", table.title);
                                intent.putExtra("history", false);
                                intent.putExtra("amt", table.formatStringAmount());
                                intent.putExtra("discount", table.formatStringDiscount());
                                intent.putExtra("total", table.formatStringTotal());
                                startActivity(intent);
                            });
                        } else {
                            tv.setText("0");
                            // INVISIBLE keeps the tile's space in the layout while hiding it.
                            rlTable.setVisibility(View.INVISIBLE);
                        }
                    } else if (response.errorBody() != null) {
                        JSONObject jsonObj = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonObj, Table.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(Table.this, com.braralin.www.begourmet.R.style.MyDialogTheme).create();
                            alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                            alertDialog.setMessage(jsonObj.optString("message", (getResources().getString(R.string.connection_lost))));
                            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialog.setCancelable(false);

                            // Setting OK Button
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.tryagain), (dialog, which) -> {
                                dialog.cancel();
                                // Try again repeats the whole lookup for the same table and tile.
                                GetOrder(table, rlTable);
                            });

                            // Setting Cancel Button
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.close), (dialog, which) -> {
                                dialog.cancel();
                            });

                            // Showing Alert Message
                            if (cxt != null && cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    } else {
                        tv.setText("0");
                        rlTable.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<List<ArticleOrderRequestDetails>> call, Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof NoConnectivityException) {
                            setNetworkConnectivity(false);
                        }

                        if (t instanceof IOException) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(Table.this, com.braralin.www.begourmet.R.style.MyDialogTheme).create();
                            alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                            alertDialog.setMessage((getResources().getString(R.string.connection_lost)));
                            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialog.setCancelable(false);

                            // Setting OK Button
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.tryagain), (dialog, which) -> {
                                dialog.cancel();
                                GetOrder(table, rlTable);
                            });

                            // Setting Cancel Button
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.close), (dialog, which) -> {
                                dialog.cancel();
                            });

                            // Showing Alert Message
                            if (cxt != null && cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            tv.setText("0");
            rlTable.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handle pending events from the active status bar notifications
     */
    private boolean HandleEvents(ArrayList<Tables> tables) {
        // The side panel is refreshed every time the events are re-read.
        GetActiveNotifications(0);

        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        try {
            // Reading active notifications needs API level M; the check starts one level above it.
            // Any error while reading cancels all of the app's notifications instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                activeNotifications = manager.getActiveNotifications();
            }
        } catch (Throwable ex) {
            mNotificationManager.cancelAll();
        }

        // Only notifications that refer to a table are tracked
        if (activeNotifications != null && (activeNotifications == null || activeNotifications.length > 0)) {
            // The notification body contains the table ID,
            // so the JSON object is reconstructed from it
            for (StatusBarNotification sbn : activeNotifications) {
                // Notifications without a main text are skipped, even when their info text would
                // hold a payload.
                if (sbn.getNotification().extras.getString("android.text") != null) {
                    // This key hold the json object
                    // "android.infoText"
                    String payload = sbn.getNotification().extras.getString("android.infoText");
                    if (payload != null) {
                        // Payloads that are not valid JSON are skipped, so the Gson parse below
                        // only sees text that passed that check.
                        if (Util.isJSONValid(payload)) {
                            UserNotification userNotification = new Gson().fromJson(payload, UserNotification.class);

                            TableEvent tableEvent = null;
                            // Convert it to a tableEvent in order to process it
                            if (userNotification != null && userNotification.payload != null) {
                                tableEvent = Util.convertToTableEvent(userNotification.payload);
                            }

                            if (tables != null) {
                                if (tableEvent != null) {
                                    if (tableEvent.departmentID != null) {
                                        Tables instance = new Tables().FindTableByID(tables, tableEvent.departmentID);
                                        if (instance != null) {
                                            if (tableEvent.event.equals("waiterPayment")) {
                                                PopulatePaymentCalls(instance, tableEvent, sbn);
                                            } else if (tableEvent.event.equals("waiterCalled")) {
                                                PopulateWaiterCalls(instance, tableEvent, sbn);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies a single pushed notification to its table without a status-bar entry. The payload
     * becomes a TableEvent, the table is found by departmentID, and the event selects the handler:
     * "waiterPayment" and "waiterCalled" record an event, while "payment_committed" and
     * "order_request_committed" clear both of the table's events.
     */
    private void HandleEvent(ArrayList<Tables> tables, UserNotification userNotification) {
        if (userNotification != null) {
            TableEvent tableEvent = Util.convertToTableEvent(userNotification.payload);

            if (tables != null) {
                if (tableEvent != null) {
                    if (tableEvent.departmentID != null) {
                        Tables instance = new Tables();
                        // Both branches find a table with the same ID; streams are used only above
                        // API level M.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            instance = tables.stream().filter(t -> t.id.equals(tableEvent.departmentID)).findAny().orElse(null);
                        } else {
                            instance = instance.FindTableByID(tables, tableEvent.departmentID);
                        }

                        if (instance != null) {
                            if (tableEvent.event.equals("waiterPayment")) {
                                PopulatePaymentCallSimpleNotification(instance, tableEvent);
                            } else if (tableEvent.event.equals("waiterCalled")) {
                                PopulateWaiterCallSimpleNotification(instance, tableEvent);
                            } else if (tableEvent.event.equals("payment_committed") || tableEvent.event.equals("order_request_committed")) {
                                ClearAllNotification(instance);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the whole tables list to the adapter. The table decides only whether the call is
     * made, and getAdapterItemPosition never returns a negative value.
     */
    private void HandleTable(Tables table, RelativeLayout rlTable) {
        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.onNewData(tables);
            }
        }
    }

    /**
     * Records a waiter call from a status-bar notification. If the table already has one, the new
     * event's count is the old count plus 1 (a count of 2 becomes 3), and the old notification is
     * cancelled so only the newest stays in the status bar. The notification's ID and tag are
     * stored so it can be cancelled later.
     */
    private void PopulateWaiterCalls(Tables table, final TableEvent tableEvent, final StatusBarNotification sbn) {
        if (table.waiterCallEvent != null) {
            // Calculate the number of waiter calls
            tableEvent.count = table.waiterCallEvent.count + 1;
            // Get the notification tag id
            if (table.waiterCallEvent.tag != null) {
                // A notification posted with a tag can only be cancelled with that same tag and
                // ID, so both forms are needed.
                mNotificationManager.cancel(table.waiterCallEvent.tag, table.waiterCallEvent.ID);
            } else {
                mNotificationManager.cancel(table.waiterCallEvent.ID);
            }
        }

        tableEvent.ID = sbn.getId();
        tableEvent.tag = sbn.getTag();

        table.waiterCallEvent = tableEvent;

        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.notifyItemChanged(getAdapterItemPosition(table.id.intValue()));
            }
        }
    }

    /**
     * Like PopulateWaiterCalls, but a payment request replaces the previous one without counting:
     * the old notification is cancelled and the new event, with its status-bar ID and tag, takes
     * its place.
     */
    private void PopulatePaymentCalls(Tables table, final TableEvent tableEvent, final StatusBarNotification sbn) {
        if (table.paymentCallEvent != null) {
            // Clear the previous payment notification
            if (table.paymentCallEvent.tag != null) {
                mNotificationManager.cancel(table.paymentCallEvent.tag, table.paymentCallEvent.ID);
            } else {
                mNotificationManager.cancel(table.paymentCallEvent.ID);
            }
        }

        tableEvent.ID = sbn.getId();
        tableEvent.tag = sbn.getTag();

        table.paymentCallEvent = tableEvent;

        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.notifyItemChanged(getAdapterItemPosition(table.id.intValue()));
            }
        }
    }

    /**
     * Replaces a table's payment event from a pushed notification, cancelling the status-bar entry
     * of the previous one. The ID and tag come from the converted event itself, since there is no
     * status-bar entry to read them from.
     */
    private void PopulatePaymentCallSimpleNotification(Tables table, final TableEvent tableEvent) {
        if (table.paymentCallEvent != null) {
            // Clear the previous payment notification
            if (table.paymentCallEvent.tag != null) {
                mNotificationManager.cancel(table.paymentCallEvent.tag, table.paymentCallEvent.ID);
            } else {
                mNotificationManager.cancel(table.paymentCallEvent.ID);
            }

            table.paymentCallEvent = null;

        }

        table.paymentCallEvent = tableEvent;

        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.notifyItemChanged(getAdapterItemPosition(table.id.intValue()));
            }
        }

        // After the single-row update, the full list is redrawn whenever the list is non-empty.
        if (mAdapter != null && tables != null && tables.size() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same counting as PopulateWaiterCalls, so repeated calls from one table raise its count, but
     * the event keeps whatever ID and tag the conversion gave it.
     */
    private void PopulateWaiterCallSimpleNotification(Tables table, final TableEvent tableEvent) {
        if (table.waiterCallEvent != null) {
            // Calculate the number of waiter calls
            tableEvent.count = table.waiterCallEvent.count + 1;
            // Get the notification tag id
            if (table.waiterCallEvent.tag != null) {
                mNotificationManager.cancel(table.waiterCallEvent.tag, table.waiterCallEvent.ID);
            } else {
                mNotificationManager.cancel(table.waiterCallEvent.ID);
            }
        }

        table.waiterCallEvent = tableEvent;

        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.notifyItemChanged(getAdapterItemPosition(table.id.intValue()));
            }
        }

        if (mAdapter != null && tables != null && tables.size() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans the adapter for the first row whose ID equals tableID. It returns 0 both when row 0
     * matches and when no row matches or the adapter is empty.
     */
    private int getAdapterItemPosition(long tableID) {
        int pos = 0;

        if(mAdapter != null && mAdapter.getItemCount() > 0){
            for (int x = 0; x < mAdapter.getItemCount(); x++) {

                if (mAdapter.get(x).id.intValue() == tableID) {
                    pos = x;
                    break;
                }
            }
        }


        return pos;
    }

    /**
     * Cancels the status-bar notifications behind a table's waiter-call and payment events, then
     * drops both events and redraws the row. Cancelling is skipped while mNotificationManager is
     * still null, but the events are cleared in every case.
     */
    private void ClearAllNotification(Tables table) {
        if(table.waiterCallEvent != null){
            if (table.waiterCallEvent.tag != null && mNotificationManager != null) {
                mNotificationManager.cancel(table.waiterCallEvent.tag, table.waiterCallEvent.ID);
            } else {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(table.waiterCallEvent.ID);
                }
            }
        }


        if(table.paymentCallEvent != null){
            // Clear the payment notification
            if (table.paymentCallEvent.tag != null && mNotificationManager != null) {
                mNotificationManager.cancel(table.paymentCallEvent.tag, table.paymentCallEvent.ID);
            } else {
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(table.paymentCallEvent.ID);
                }
            }
        }

        table.waiterCallEvent = null;
        table.paymentCallEvent = null;

        if (mAdapter != null) {
            int pos = getAdapterItemPosition(table.id.intValue());
            if (pos >= 0) {
                mAdapter.notifyItemChanged(getAdapterItemPosition(table.id.intValue()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to an earlier screen: the task is cleared and SplashScreenActivity
        // starts in a new one with EXIT set to true, and this activity finishes.
        Intent intent = new Intent(this.getApplicationContext(), SplashScreenActivity.class);
        //Clear all activities and start new task
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRefreshConnectivity() {
        // When connectivity returns, both the notification panel and the table list are reloaded,
        // with both spinners shown.
        super.onRefreshConnectivity();
        mSwipeRefreshLayout.setRefreshing(true);
        GetActiveNotifications(0);
        CreateTables();
    }

    @Override
    public void onHardReload() {
        // Moved to the UI thread because both calls update views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActiveNotificationCount();
                PopulateTables(0);
            }
        });
    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        // The broadcast event doesn't come on the UI thread,
        // so the notification is handled there
        runOnUiThread(() -> {
            // The pushed event is applied to the tables at once, and the notification panel is
            // then refreshed from the server.
            HandleEvent(tables, userNotification);
            GetActiveNotifications(0);
        });
    }

    /**
     * Clears the events of the table whose departmentID is in obj, on the UI thread. A missing or
     * non-integer departmentID throws inside the try, and the exception is caught and ignored, so
     * nothing is cleared.
     */
    @Override
    public void onIntentClose(JSONObject obj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove the notifications of the closed table
                if (obj != null && tables != null) {
                    try {
                        // For now just clear the notifications
                        int departmentID = obj.getInt("departmentID");
                        Tables instance = new Tables();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            instance = tables.stream().filter(t -> t.id.equals(departmentID)).findAny().orElse(null);
                        } else {
                            instance = instance.FindTableByID(tables, departmentID);
                        }
                        if (instance != null) {
                            ClearAllNotification(instance);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }
}
