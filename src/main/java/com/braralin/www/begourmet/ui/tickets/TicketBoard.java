/*
 * Subclasses call setBoardView from onCreate, before reload or any scrolling, because both use the
 * views bound there. They also supply the abstract getTickets, which builds one page's request
 * from take and skip. The private getTickets sends that request and either replaces the rows, for
 * a reload, or appends them, for the next page. It then shows either the list or the no-ticket
 * text. The activity also registers itself as the current activity of ApplicationContext while it
 * is resumed.
 */
package com.braralin.www.begourmet.ui.tickets;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.TicketEmployeeAdapter;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the staff's ticket lists (ui.Tickets and TicketHistory) share, in the pattern of UserTickets: the tickets through
 * TicketEmployeeAdapter, paged as the list scrolls, pulled to refresh, reloaded when the screens its rows open
 * (TicketUpsert, TicketAssignDepartment) return.
 */
public abstract class TicketBoard extends BaseActivity {
    /**
     * take is the page size, skip is the offset of the next page, and took is how many rows the
     * pages requested so far cover. reload sets them back to 25, 0 and 25.
     */
    public Integer take = 25;
    public Integer took = take;
    public Integer skip = 0;
    protected ApplicationContext applicationContext;
    protected TicketEmployeeAdapter mAdapter;
    protected SwipeRefreshLayout swipe_container;
    protected User user;
    private RecyclerView rv_tickets;
    private TextView tvNoTicket;

    /** The call for one page of the list (take from skip). */
    protected abstract Call<List<Ticket>> getTickets(TicketClient client);

    /** Shows the layout and binds its list (rv_tickets, swipe_container, tvNoTicket). */
    protected void setBoardView(int layout) {
        // Must run before reload, which uses swipe_container, and before any scroll, which uses
        // the paging fields.
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(layout);
        user = new Session(this).getUser();
        tvNoTicket = findViewById(R.id.tvNoTicket);
        rv_tickets = findViewById(R.id.rv_tickets);
        swipe_container = findViewById(R.id.swipe_container);

        rv_tickets.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TicketEmployeeAdapter(this, new ArrayList<>());
        // user can be null when the session holds none, and then the adapter's supplier is simply
        // left unset.
        if (user != null)
            mAdapter.supplier = user.supplier;
        rv_tickets.setAdapter(mAdapter);
        rv_tickets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Fires once the first visible row reaches half of took: with took 25, row 12
                // loads skip 25. Then took is 50 and row 25 is needed next. The check runs on
                // every scroll state change.
                if (took / 2 <= pos) {
                    skip += take;
                    took += take;
                    getTickets(false);
                }
            }
        });
        swipe_container.setOnRefreshListener(this::reload);
    }

    @Override
    public void onResume() {
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared slot only if it still points here, so a newer screen that has already
        // registered is not unset.
        if (this.equals(applicationContext.getCurrentActivity()))
            applicationContext.setCurrentActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TicketUpsert and TicketAssignDepartment answer with their own request code as result.
        if (resultCode == ActivityRequestCode.TicketUpsert.getActivityRequestCode()
                || resultCode == ActivityRequestCode.TicketAssignDepartment.getActivityRequestCode())
            reload();
    }

    protected void reload() {
        swipe_container.setRefreshing(true);
        // Going back to the first page lets the onNewData branch below replace all the rows.
        took = take = 25;
        skip = 0;
        getTickets(true);
    }

    private void getTickets(final boolean clear) {
        getTickets(new RetrofitClient().getClient(this).create(TicketClient.class)).enqueue(new Callback<List<Ticket>>() {
            @Override
            public void onResponse(Call<List<Ticket>> call, Response<List<Ticket>> response) {
                swipe_container.setRefreshing(false);
                if (response.body() != null && response.isSuccessful()) {
                    // A reload replaces the list, while a later page is appended after the rows
                    // already shown.
                    if (clear)
                        mAdapter.onNewData(response.body());
                    else
                        mAdapter.addAll(response.body());
                    tvNoTicket.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    rv_tickets.setVisibility(mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                } else if (response.errorBody() != null) {
                    showError(ApiHandler.getJsonObject(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<List<Ticket>> call, Throwable t) {
                swipe_container.setRefreshing(false);
                // The retry repeats only this page, with the same clear flag and the paging fields
                // as they are when it runs.
                showFailure(t, () -> getTickets(clear));
            }
        });
    }

    public void goBack(View view) {
        finish();
    }
}
