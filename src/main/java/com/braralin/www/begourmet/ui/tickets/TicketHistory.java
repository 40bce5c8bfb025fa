package com.braralin.www.begourmet.ui.tickets;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.braralin.www.begourmet.api.adapters.TicketEmployeeAdapter;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tickets of the staff user's organization on one day and in one status, like
 * ReservationHistory: a date picker, a status row, paging and pull-to-refresh as in UserTickets.
 * Rows act through TicketEmployeeAdapter; the screens it opens reload the list when they return.
 */
public class TicketHistory extends BaseActivity {
    public Integer take = 25;
    public Integer took = take;
    public Integer skip = 0;
    protected ApplicationContext applicationContext;
    private TicketEmployeeAdapter mAdapter;
    private RecyclerView rv_tickets;
    private SwipeRefreshLayout swipe_container;
    private TextView tvNoTicket, btnSelectDate;
    private AlertDialog alertDialog;
    private Resources res;
    private User user;
    private Date selectedDate = new Date();
    private Integer selectedStatusID = StatusEnum.Pending.getStatusID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_ticket_history);
        res = getResources();
        user = new Session(this).getUser();
        tvNoTicket = findViewById(R.id.tvNoTicket);
        rv_tickets = findViewById(R.id.rv_tickets);
        swipe_container = findViewById(R.id.swipe_container);
        btnSelectDate = findViewById(R.id.btnSelectDate);
        btnSelectDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));

        rv_tickets.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TicketEmployeeAdapter(this, new ArrayList<>());
        if (user != null)
            mAdapter.supplier = user.supplier;
        rv_tickets.setAdapter(mAdapter);
        rv_tickets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (took / 2 <= pos) {
                    skip += take;
                    took += take;
                    getTickets(false);
                }
            }
        });
        swipe_container.setOnRefreshListener(this::reload);

        // One button per ticket status; its view id is the status ID.
        RadioGroup rgStatus = findViewById(R.id.rgStatus);
        for (StatusEnum status : new StatusEnum[]{StatusEnum.Pending, StatusEnum.Accepted, StatusEnum.Assigned,
                StatusEnum.Boarded, StatusEnum.Committed, StatusEnum.Canceled, StatusEnum.Rejected}) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(status.getStatusID());
            radioButton.setText(status.getStatus());
            rgStatus.addView(radioButton);
        }
        rgStatus.check(selectedStatusID);
        rgStatus.setOnCheckedChangeListener((group, checkedId) -> {
            selectedStatusID = checkedId;
            reload();
        });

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TicketUpsert and TicketAssignDepartment answer with their own request code as result.
        if (resultCode == ActivityRequestCode.TicketUpsert.getActivityRequestCode()
                || resultCode == ActivityRequestCode.TicketAssignDepartment.getActivityRequestCode())
            reload();
    }

    private void reload() {
        swipe_container.setRefreshing(true);
        took = take = 25;
        skip = 0;
        getTickets(true);
    }

    /** Asks for the tickets of the selected day, from its midnight to the next. */
    private void getTickets(final boolean clear) {
        DateTime day = new DateTime(selectedDate).withTimeAtStartOfDay();
        Call<List<Ticket>> call = new RetrofitClient().getClient(this).create(TicketClient.class)
                .GetTickets(ApiHandler.getAuthorizeHeader(this), user != null ? user.organizationID : null, null,
                        day.getMillis() / 1000, day.plusDays(1).getMillis() / 1000,
                        String.valueOf(selectedStatusID), "DESC", take, skip);
        call.enqueue(new Callback<List<Ticket>>() {
            @Override
            public void onResponse(Call<List<Ticket>> call, Response<List<Ticket>> response) {
                swipe_container.setRefreshing(false);
                if (response.body() != null && response.isSuccessful()) {
                    if (clear)
                        mAdapter.onNewData(response.body());
                    else
                        mAdapter.addAll(response.body());
                    tvNoTicket.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    rv_tickets.setVisibility(mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                } else if (response.errorBody() != null) {
                    JSONObject errorMessage = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(errorMessage, TicketHistory.this)) {
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(TicketHistory.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorMessage.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (!isFinishing())
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Ticket>> call, Throwable t) {
                swipe_container.setRefreshing(false);
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(TicketHistory.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(TicketHistory.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getTickets(clear);
                            }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing())
                        alertDialog.show();
                }
            }
        });
    }

    public void showDatePickerDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .title("Select Date")
                .defaultDate(selectedDate)
                .listener(date -> {
                    selectedDate = date;
                    btnSelectDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));
                    reload();
                }).display();
    }

    public void goBack(View view) {
        finish();
    }
}
