/*
 * Lists the user's notifications page by page. reload resets paging and fetches the first page
 * together with the total count; scrolling fetches further pages that are appended to the adapter.
 * Paging state lives in take, took and skip, which the scroll listener advances and reload resets.
 * Server errors go through showError, and network failures go through showFailure with reload as
 * the retry. Marking all sends every loaded notification id in one update and reloads on success.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.SwipeToDeleteCallback;
import com.braralin.www.begourmet.api.adapters.NotificationsAdapter;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's notifications, opened from BaseActivity's bell: a paged list (take/skip as in
 * UserTickets), the total count, a swipe marks one as viewed (NotificationsAdapter.deleteItem) and
 * "mark all" marks every listed one as viewed.
 */
public class Notifications extends BaseActivity {
    /**
     * Page size: each request asks for take items after skipping skip.
     */
    public Integer take = 25;
    /**
     * Total number of items requested so far; the scroll listener compares half of it with the
     * first visible position.
     */
    public Integer took = take;
    /**
     * Offset of the next page to request.
     */
    public Integer skip = 0;
    protected ApplicationContext applicationContext;
    private NotificationsAdapter mAdapter;
    private RecyclerView rv_notifications;
    private SwipeRefreshLayout swipe_container;
    private TextView tvNoNotification, tvNotificationsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_notifications);
        tvNoNotification = findViewById(R.id.tvNoNotification);
        tvNotificationsCount = findViewById(R.id.tvNotificationsCount);
        rv_notifications = findViewById(R.id.rv_notifications);
        swipe_container = findViewById(R.id.swipe_container);

        rv_notifications.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NotificationsAdapter(new ArrayList<>(), true, this);
        rv_notifications.setAdapter(mAdapter);
        // A swipe on a row is handed to SwipeToDeleteCallback, which works on this same adapter.
        new ItemTouchHelper(new SwipeToDeleteCallback(mAdapter)).attachToRecyclerView(rv_notifications);
        rv_notifications.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change, including when a fling comes to rest.
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // With take 25, took starts at 25, so the next page is requested once the first
                // visible row reaches position 12 (25 / 2 in integer division). took then becomes
                // 50 and skip 25, so the following page waits for position 25. The counters move
                // before the answer arrives.
                if (took / 2 <= pos) {
                    skip += take;
                    took += take;
                    getNotifications(false);
                }
            }
        });
        // Pull-to-refresh and the first load run the same reset.
        swipe_container.setOnRefreshListener(this::reload);
        reload();
    }

    @Override
    public void onResume() {
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (this.equals(applicationContext.getCurrentActivity()))
            applicationContext.setCurrentActivity(null);
        super.onDestroy();
    }

    private void reload() {
        swipe_container.setRefreshing(true);
        // Returns to the first page: take and took become 25 and skip 0, so the scroll threshold
        // starts again at position 12.
        took = take = 25;
        skip = 0;
        // true makes the answer replace the adapter's list instead of being appended to it.
        getNotifications(true);
        getNotificationsCount();
    }

    private void getNotifications(final boolean clear) {
        Call<List<UserNotification>> call = new RetrofitClient().getClient(this).create(UserClient.class)
                .GetNotifications(ApiHandler.getAuthorizeHeader(this), take, skip);
        call.enqueue(new Callback<List<UserNotification>>() {
            @Override
            public void onResponse(Call<List<UserNotification>> call, Response<List<UserNotification>> response) {
                // The spinner stops on any answer, successful or not.
                swipe_container.setRefreshing(false);
                if (response.body() != null && response.isSuccessful()) {
                    if (clear)
                        mAdapter.onNewData(response.body());
                    else
                        mAdapter.addAll(response.body());
                    // Visibility is worked out from the whole adapter after each page, so an empty
                    // later page keeps the list on screen.
                    boolean any = mAdapter.getItemCount() > 0;
                    tvNoNotification.setVisibility(any ? View.GONE : View.VISIBLE);
                    rv_notifications.setVisibility(any ? View.VISIBLE : View.GONE);
                } else if (response.errorBody() != null) {
                    // The error body is turned into JSON by ApiHandler and shown. A failed
                    // response with no error body shows nothing.
                    showError(ApiHandler.getJsonObject(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<List<UserNotification>> call, Throwable t) {
                swipe_container.setRefreshing(false);
                // The retry reloads from the first page, not just the page that failed.
                showFailure(t, Notifications.this::reload);
            }
        });
    }

    private void getNotificationsCount() {
        Call<Integer> call = new RetrofitClient().getClient(this).create(UserClient.class)
                .GetNotificationsCount(ApiHandler.getAuthorizeHeader(this));
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                // The count is shown as the server reports it; on failure the previous text stays.
                if (response.body() != null && response.isSuccessful())
                    tvNotificationsCount.setText(String.valueOf(response.body()));
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
            }
        });
    }

    /** Marks every listed notification as viewed, then reloads the list. */
    public void markAllAsViewed(View view) {
        // With nothing loaded, no request is sent.
        if (mAdapter.getItemCount() == 0)
            return;
        NotificationRequest model = new NotificationRequest();
        model.userNotificationIDs = new ArrayList<>();
        // Only notifications already loaded are included, so pages not yet fetched stay unmarked.
        for (UserNotification item : mAdapter.listItems)
            model.userNotificationIDs.add(item.userNotificationID);
        Call<NotificationResponse> call = new RetrofitClient().getClient(this).create(UserClient.class)
                .UpdateNotifications(ApiHandler.getAuthorizeHeader(this), model);
        call.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                // On success everything is fetched again from the first page, which also refreshes
                // the count.
                if (response.body() != null && response.isSuccessful())
                    reload();
                else if (response.errorBody() != null)
                    showError(ApiHandler.getJsonObject(response.errorBody()));
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                showFailure(t, Notifications.this::reload);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }
}
