/*
 * Shows the signed-in user's closed orders as a paged list, with pull-to-refresh and more pages
 * loaded as the user scrolls. The scroll listener, the refresh listener and the request callbacks
 * all share skip, took, isLoading and listItems. Each request is sent through getOrders, which
 * picks the endpoint from the user's type and, when the call ends, either fills the list or shows
 * a dialog. That dialog can repeat the same request or call restorePage, which rolls back the
 * paging step that the scroll listener made.
 */
package com.braralin.www.begourmet.ui.orders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.OrderHistoryAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The screen keeps one list and one adapter, and every page is loaded into them. Only one request
 * runs at a time because of isLoading.
 */
public class OrderHistory extends BaseActivity {

    /**
     * Registers this instance as the current activity in onResume, and clears that registration in
     * clearReferences.
     */
    protected ApplicationContext applicationContext;

    private Resources res;
    private Session session;
    private User user;

    /**
     * Empty-state view, shown in place of the list when the first page comes back with no orders.
     */
    private LinearLayout llNoRestaurant;

    private RecyclerView rvList;

    // Pagination related variables
    public Integer take = 50;
    /**
     * Count of rows asked for so far. Half of it is the scroll position that triggers the next
     * page, and it grows by take with each load-more.
     */
    public Integer took = 50;
    /**
     * Offset sent with each request. It is 0 for the first page and grows by take for each later
     * page.
     */
    public Integer skip = 0;
    /**
     * Set at the start of getOrders and cleared in both callbacks, so a scroll cannot start a
     * second request while one is running.
     */
    private boolean isLoading = false;

    private OrderHistoryAdapter mAdapter;

    /**
     * Backing list of the adapter. Rows are changed in place (clear/addAll) and then the adapter
     * is notified, so the adapter must hold this same instance.
     */
    private List<OrderRequest> listItems = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * At most one error dialog at a time. Any earlier dialog is cancelled before a new one is
     * built.
     */
    private AlertDialog alertDialog;

    private Context cxt = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) getApplicationContext();

        setContentView(R.layout.activity_history);

        res = getResources();
        session = new Session(this);
        // get user data from session
        user = session.getUser();
        listItems = new ArrayList<>();
        mAdapter = new OrderHistoryAdapter(listItems, cxt);

        rvList = findViewById(R.id.rvList);
        llNoRestaurant = findViewById(R.id.llNoRestaurant);

        listItems = new ArrayList<>();
        // The adapter is built after the last assignment of listItems, so it holds the list that
        // the callbacks later change.
        mAdapter = new OrderHistoryAdapter(listItems, this);
        MyCustomLayoutManager llm = new MyCustomLayoutManager(this);
        llm.isAutoMeasureEnabled();

        rvList.setLayoutManager(llm);
        rvList.setHasFixedSize(true);
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setAdapter(mAdapter);
        rvList.setNestedScrollingEnabled(false);

        rvList.setClipToPadding(false);
        rvList.setPadding(0, ((int) res.getDimension(R.dimen.Dim20)), 0, ((int) res.getDimension(R.dimen.Dim20)));

        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setNestedScrollingEnabled(false);

        // At this point listItems is still empty, so the cap for view type 0 starts at 0. The
        // posted call below raises it to one cached view after onCreate has returned.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());
        new Handler().post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));

        // load the next page once the first visible item passes half of what was fetched
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int currentItem = getCurrentItem(recyclerView);
                // Paging trigger: once the first visible position reaches half of "took", the
                // window advances by "take". With take 50 the first trigger is at position 25,
                // which sets skip to 50 and took to 100, so the next trigger is at position 50.
                // This runs on every scroll state change, but no new request starts while one is
                // still running.
                if (!isLoading && took / 2 <= currentItem) {
                    skip = skip + take;
                    took += take;

                    getOrders(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses the top edge of the first laid-out child, or 0 when there are no children.
                // Pull-to-refresh is allowed only when that edge is not above the list's top, so a
                // pull mid-list scrolls instead of refreshing.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                }

            }

        });

        // swipe refresh progress
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        // A pull-to-refresh resets skip and took and replaces the list with the first page.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            skip = 0;
            took = take;
            getOrders(false);
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pull distance is the smaller of 60% of the parent's height and 120dp, read once the
        // parent has been laid out.
        mSwipeRefreshLayout.post(() -> {
            Float headerDefaultSize =  Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.60f,
                    120f * metrics.density);
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(headerDefaultSize));
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // The spinner is started here for the first load. getOrders never starts it, and both
        // callbacks stop it.
        mSwipeRefreshLayout.setRefreshing(true);

        // The first page replaces the list contents, and the storage permission is asked for at
        // launch.
        getOrders(false);
        haveStoragePermission();
    }

    @Override
    protected void onResume() {
        // Registers this instance so other code can reach the screen that is on top.
        applicationContext.setCurrentActivity(this);
        super.onResume();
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

    /**
     * Clears the shared reference only if it still points at this instance. A screen that
     * registered later therefore stays registered.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    /**
     * Called only when a first page or a refresh returns nothing. A failed or empty load-more
     * keeps the current list.
     */
    private void showDefault() {
        llNoRestaurant.setVisibility(View.VISIBLE);
        rvList.setVisibility(View.GONE);
    }

    private void hideDefault() {
        llNoRestaurant.setVisibility(View.GONE);
        rvList.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes the step made by the scroll listener. For example, skip 50 and took 100 become 0 and
     * 50, and the values never drop below 0 and take. A refresh (isLoadMore false) already starts
     * from the first page, so it is left as is.
     */
    private void restorePage(boolean isLoadMore) {
        if (isLoadMore) {
            skip = Math.max(0, skip - take);
            took = Math.max(take, took - take);
        }
    }

    /**
     * Sends one request for the page given by take and skip. The result is merged into listItems:
     * it replaces the rows for a refresh and is appended for a load-more.
     */
    private void getOrders(boolean isLoadMore) {
        isLoading = true;
        // create retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create()).build();
        // create authorize header
        Map<String, String> authorizeHeader = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient restClient = new RetrofitClient();
        ProductClient pc = RetrofitClient.getClient(this).create(ProductClient.class);

        Call<List<OrderRequest>> apiCall = null;
        // Delivery users pass true as the fifth argument, other employees pass null there, and
        // every other user goes to UserClosedRequests. All three calls send the same take and
        // skip.
        if (user != null
                && user.userType != null
                && user.userType.userTypeID ==
                UserTypeEnum.DeliveryBoy.getUserType()) {
            apiCall = pc.ClosedRequests(authorizeHeader, null, null,
                    null, true, take, skip);
        } else if (user != null
                && user.userType != null
                && Util.isEmployee(user.userType.userTypeID)) {
            apiCall = pc.ClosedRequests(authorizeHeader, null, null,
                    null, null, take, skip);
        } else {
            apiCall = pc.UserClosedRequests(authorizeHeader, take, skip);
        }

        apiCall.enqueue(new Callback<List<OrderRequest>>() {
            @Override
            public void onResponse(Call<List<OrderRequest>> call, Response<List<OrderRequest>> response) {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                // Only a successful, non-empty body changes the list. A refresh clears the old
                // rows first so that pages are not duplicated.
                if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
                    if (!isLoadMore){
                        listItems.clear();
                    }
                    listItems.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                    hideDefault();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OrderHistory.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(OrderHistory.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    getOrders(isLoadMore);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                    restorePage(isLoadMore);
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The dialog is shown only while the activity is not finishing, because a
                        // dialog cannot be attached to a window that is going away.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                } else {
                    // show default view
                    if (!isLoadMore){
                        showDefault();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OrderRequest>> call, Throwable t) {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                // With no connection there is only a short toast and the paging is rolled back. No
                // dialog is shown, so no retry is offered.
                if (t instanceof NoConnectivityException) {
                    // show message
                    Toast.makeText(OrderHistory.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    restorePage(isLoadMore);
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(OrderHistory.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getOrders(isLoadMore);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                                restorePage(isLoadMore);
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * From API 23 onward the write-storage permission must be granted at runtime. If it is
     * missing, the request (code 1) is shown and false is returned at once, before the user
     * answers. Below API 23 it is granted at install, so the method returns true.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    /**
     * Requires the layout manager to be a LinearLayoutManager, which the custom manager set in
     * onCreate must be. With no items this returns -1, which is never at or above took / 2, so
     * paging cannot start on an empty list.
     */
    private int getCurrentItem(RecyclerView mView){
        return ((LinearLayoutManager)mView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Takes a View so it can be used as a click handler. It simply closes the screen.
     */
    public void goBack(View view) {
        finish();
    }
}
