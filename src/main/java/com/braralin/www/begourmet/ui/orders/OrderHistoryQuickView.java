/*
 * Shows the signed-in user's opened orders for one supplier's organization and lets the user pick
 * one to continue. The list is loaded from the server and can be refreshed by swiping, by a hard
 * reload or by silent notifications. onCreate unpacks the order list, partner, supplier and parent
 * context from binder extras, wires the adapter to a selection listener, and then calls
 * getOrders(0). getOrders cancels the earlier call kept under "checkOpenedOrders" and retries
 * failed loads with a growing delay. Selecting an order either loads the full order into
 * OperationMode, opens the organization's Order screen, or shows it in OrderView, and this
 * activity finishes once the next screen is launched.
 */
package com.braralin.www.begourmet.ui.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.OrderHistoryQuickViewAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OrderHistoryQuickView extends BaseActivity {

    /**
     * Starts empty so the adapter always receives a non-null list when the "openedOrderList" extra
     * is absent.
     */
    private List<OrderRequest> listItems = new ArrayList<>();

    private Session session;
    private User user;
    private RecyclerView rvList;
    private BaseInterface<OrderRequest> listener;
    private OrderHistoryQuickViewAdapter mAdapter;
    private Resources res;
    private Supplier partner;
    /**
     * Set only when a non-null supplier extra arrives; otherwise it stays null and is passed as
     * null to UserOpenedOrderRequests.
     */
    private Integer organizationID;
    private Supplier supplier;

    /**
     * Activity that should launch OperationMode and receive its result; getFullOrder uses it only
     * while it is an Activity that is not finishing.
     */
    private Context parentContext;

    private Context cxt = this;

    private SwipeRefreshLayout swipe_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history_quick_view);

        res = getResources();

        session = new Session(this);
        user = session.getUser();

        //GET THE DATA FROM THE INTENT
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("openedOrderList") instanceof ObjectWrapperForBinder) {
            // Unchecked cast: the wrapped object is assumed to be a List of OrderRequest, and the
            // list stays empty if the extra is missing.
            listItems = (List<OrderRequest>) (((ObjectWrapperForBinder) getIntent().getExtras().getBinder("openedOrderList")).getData());
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            partner = (Supplier) (((ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner")).getData());
        }

        // The supplier also fixes organizationID, which scopes every getOrders request.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            this.supplier = (Supplier) (((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData());
            if (supplier != null) {
                organizationID = supplier.organizationID;
            }
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("parentContext") instanceof ObjectWrapperForBinder) {
            parentContext = (Context) (((ObjectWrapperForBinder) getIntent().getExtras().getBinder("parentContext")).getData());
        }

        //SET THE RECYCLER VIEW
        rvList = (RecyclerView) findViewById(R.id.rvList);

        listener = new BaseInterface<OrderRequest>() {
            @Override
            public void onSelect(OrderRequest data) {

                // For an order in Order mode, a supplier whose organizationID differs from the
                // numeric mainOrganizationID resource gets the full order fetched in place;
                // otherwise the order's own organization page is opened. For example, supplier
                // organization 7 against a main ID of "3" takes getFullOrder. Orders in any other
                // mode go to showOrder.
                if (data != null && data.operationMode != null && data.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                    if (OrderHistoryQuickView.this.supplier != null && OrderHistoryQuickView.this.supplier.organizationID != null && OrderHistoryQuickView.this.res.getString(R.string.mainOrganizationID) != null && !OrderHistoryQuickView.this.supplier.organizationID.equals(Integer.valueOf(OrderHistoryQuickView.this.res.getString(R.string.mainOrganizationID))))
                        getFullOrder(data.articleOrderRequestID);
                    else // will open the correct organizationID page
                        openOrganizationPage(data.organization.organizationID, data);
                } else
                    showOrder(data.articleOrderRequestID);
            }

            // No-op; the list is refreshed only through getOrders.
            @Override
            public void updateData() {

            }
        };

        //SETUP AN ADAPTER AND ATTACH IT TO THE LIST
        mAdapter = new OrderHistoryQuickViewAdapter(listItems, OrderHistoryQuickView.this, listener);
        rvList.setAdapter(mAdapter);
        // Lets view type 0 keep one recycled holder per initial item for the first layout.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());

        final Handler handler = new Handler();
        // Posted to the main looper, so it runs after onCreate returns and then caps the pool at a
        // single recycled holder.
        handler.post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));

        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // Setup refresh listener which triggers new data loading
        swipe_container.setOnRefreshListener(() -> {

            // A manual refresh restarts the retry count at zero.
            getOrders(0);
        });

        // Configure the pull distance and the refreshing colors
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The pull distance is the smaller of 60% of the screen height and 120 dp. For example, a
        // density of 3 and a height of 2000 px give min(1200, 360), so 360 px.
        Float dist = Math.min(displayMetrics.heightPixels * 0.6F, displayMetrics.density * 120);
        swipe_container.setDistanceToTriggerSync(Math.round(dist));
        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // First load, at attempt 0.
        getOrders(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from a launched activity is passed back to this activity's caller with the
        // original intent, and this screen then closes.
        setResult(resultCode, getIntent());
        OrderHistoryQuickView.this.finish();
    }

    /**
     * Fetches the opened orders for organizationID and pushes them into the adapter. attemptNo
     * counts retries, and each retry is scheduled with a delay of (attemptNo + 1) times
     * attemptInterval until the attemptNo integer resource is reached.
     */
    private void getOrders(final int attemptNo) {

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(OrderHistoryQuickView.this);

        Call<List<OrderRequest>> call = new RetrofitClient()
                .getClient(OrderHistoryQuickView.this)
                .create(ProductClient.class)
                .UserOpenedOrderRequests(headerMap, organizationID);

        // Cancels a still-running earlier load so that overlapping refreshes do not both retry;
        // the new call replaces it under the same key.
        if (calls != null) {
            if (calls.containsKey("checkOpenedOrders")) {
                Call oldCall = calls.get("checkOpenedOrders");
                if (!oldCall.isCanceled()) {
                    oldCall.cancel();
                }
            }
        }

        calls.put("checkOpenedOrders", call);

        call.enqueue(new retrofit2.Callback<List<OrderRequest>>() {
            @Override
            public void onResponse(Call<List<OrderRequest>> call, Response<List<OrderRequest>> response) {
                // The spinner stops on every outcome, including canceled calls.
                swipe_container.setRefreshing(false);

                // A successful response with a null body leaves the current list
                // unchanged. There is no errorBody in that case, so no message or retry follows
                // either.
                if (response.isSuccessful() && response.body() != null) {

                    // The adapter owns the displayed list from here on, so listItems is not
                    // updated.
                    mAdapter.onNewData(response.body());

                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                    // Uses the error JSON's "message" field, falling back to connection_lost when
                    // the field is missing.
                    Toast.makeText(OrderHistoryQuickView.this, errorObject.optString("message", res.getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();

                    // A call canceled by a newer getOrders stops here without a retry.
                    if (call.isCanceled()) {
                        return;
                    }

                    // With attemptInterval d, attempt 0 retries after d and attempt 1 after 2d.
                    if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                        // The retry runnable is registered under "checkOpenedOrdersRunnable" in
                        // runnableMap.
                        handler.postDelayed(Util.setRunnable(runnableMap, "checkOpenedOrdersRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getOrders(attemptNo + 1);
                            }
                        }), (attemptNo + 1) * attemptInterval);
                    } else {
                        Toast.makeText(OrderHistoryQuickView.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OrderRequest>> call, Throwable t) {
                swipe_container.setRefreshing(false);

                // Superseded calls end here, so only the newest load retries or reports loss of
                // connection.
                if (call.isCanceled()) {
                    return;
                }

                // Same retry ladder as in onResponse; the runnable is registered under the same
                // key in runnableMap.
                if (attemptNo < res.getInteger(R.integer.attemptNo)) {
                    handler.postDelayed(Util.setRunnable(runnableMap, "checkOpenedOrdersRunnable", new Runnable() {
                        @Override
                        public void run() {
                            getOrders(attemptNo + 1);
                        }
                    }), (attemptNo + 1) * attemptInterval);
                } else {
                    Toast.makeText(OrderHistoryQuickView.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Loads a single order by ID and opens it read-only in OrderView, closing this list on
     * success. Error toasts appear only when ApiHandler.isAuthenticated accepts the error body.
     */
    private void showOrder(int articleOrderRequestID) {

        showProgress("", "Loading...");

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);

        Call<OrderRequest> call = new RetrofitClient()
                .getClient(cxt)
                .create(ProductClient.class)
                .GetOrder(headerMap, articleOrderRequestID);

        call.enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {
                // Progress is dismissed before any branch, including a successful reply with an
                // empty body, which leaves the screen open.
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                    Intent intent = new Intent(cxt, OrderView.class);
                    Bundle b = new Bundle();
                    b.putBinder("orderRequest", new ObjectWrapperForBinder(response.body()));
                    intent.putExtras(b);
                    startActivity(intent);
                    OrderHistoryQuickView.this.finish();

                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        Toast.makeText(cxt, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {
                dismissProgress();
                Toast.makeText(cxt, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the Order screen for the given organization straight away, with no network call. The
     * opened order and its external location's organization are passed along as "openedOrder" and
     * "partner".
     */
    private void openOrganizationPage(Integer organizationID, OrderRequest openedOrderRequest) {

        showProgress("", "Loading...");

        Intent intent = new Intent(cxt, Order.class);
        // CLEAR_TOP with NEW_TASK reuses an existing Order screen in the task instead of stacking
        // a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("organizationID", organizationID);

        Bundle b = new Bundle();
        // The wrapper carries null when the order, its external location or that location's
        // organization is missing.
        b.putBinder("partner", new ObjectWrapperForBinder(openedOrderRequest != null && openedOrderRequest.externalLocation != null && openedOrderRequest.externalLocation.organization != null ? openedOrderRequest.externalLocation.organization : null));
        b.putBinder("openedOrder", new ObjectWrapperForBinder(openedOrderRequest));

        intent.putExtras(b);

        startActivity(intent);

        OrderHistoryQuickView.this.finish();
    }

    /**
     * Fetches the full order and hands it to OperationMode in dine-in payment mode, together with
     * the supplier, the optional partner and the order lines. On success this activity finishes
     * right after the launch.
     */
    private void getFullOrder(Integer articleOrderRequestID) {

        showProgress("", "Loading...");

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(OrderHistoryQuickView.this);

        Call<OrderRequest> call = new RetrofitClient()
                .getClient(OrderHistoryQuickView.this)
                .create(ProductClient.class)
                .GetOrder(headerMap, articleOrderRequestID);

        call.enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                if (response.body() != null && response.isSuccessful()) {

                    // A live parent Activity serves as the intent's context; otherwise the
                    // application context is used.
                    Intent operationModeIntent = new Intent(parentContext != null && parentContext instanceof Activity && !((Activity) parentContext).isFinishing() ? parentContext : getApplicationContext(), OperationMode.class);
                    operationModeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    operationModeIntent.putExtra("dineInPaymentMode", true);
                    Bundle b = new Bundle();
                    b.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                    // Optional extras: partner only when known, and productList only when the
                    // order has at least one detail line.
                    if (partner != null) {
                        b.putBinder("partner", new ObjectWrapperForBinder(partner));
                    }
                    b.putBinder("orderRequest", new ObjectWrapperForBinder(response.body()));

                    if (response.body().articleOrderRequestDetails != null && response.body().articleOrderRequestDetails.size() > 0) {
                        b.putBinder("productList", new ObjectWrapperForBinder(response.body().articleOrderRequestDetails));
                    }

                    operationModeIntent.putExtras(b);
                    // Starting from the parent makes the parent receive the OperationMode result,
                    // because this activity finishes immediately afterwards.
                    if (parentContext != null && parentContext instanceof Activity && !((Activity) parentContext).isFinishing()) {
                        ((Activity) parentContext).startActivityForResult(operationModeIntent, ActivityRequestCode.OperationMode.getActivityRequestCode());
                    } else {
                        startActivityForResult(operationModeIntent, ActivityRequestCode.OperationMode.getActivityRequestCode());
                    }

                    OrderHistoryQuickView.this.finish();

                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                    if (ApiHandler.isAuthenticated(errorObject, OrderHistoryQuickView.this)) {
                        Toast.makeText(OrderHistoryQuickView.this, errorObject.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs after every response branch, so the progress dialog closes even when a
                // successful reply has no body.
                dismissProgress();
            }

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {
                dismissProgress();
                Toast.makeText(OrderHistoryQuickView.this, res.getString(R.string.order_could_not_be_retreived), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes a View so it can be bound as a click handler; it simply closes the screen.
     */
    public void goBack(View v) {
        OrderHistoryQuickView.this.finish();
    }

    @Override
    public void onHardReload() {
        super.onHardReload();
        // Each external refresh trigger restarts loading at attempt 0, which also cancels any
        // pending load.
        getOrders(0);
    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        super.onSilentRefresh(userNotification);
        getOrders(0);
    }

    @Override
    public void onPushSilentNotification(UserNotification userNotification) {
        super.onPushSilentNotification(userNotification);
        getOrders(0);
    }
}
