package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.braralin.www.begourmet.api.adapters.TicketDepartmentAdapter;
import com.braralin.www.begourmet.api.adapters.TicketEmployeeAdapter;
import com.braralin.www.begourmet.api.adapters.TicketMessageTemplateAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.MessageTemplate;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.TicketMessage;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Staff ticket board, opened from Table: the open tickets (pending, accepted, assigned, boarded)
 * of the user's organization from today on, paged and pulled to refresh like UserTickets. The
 * department row filters the board; a chosen message template is sent to the guests of the listed
 * tickets. Rows act through TicketEmployeeAdapter, and the screens it opens reload the board when
 * they return.
 */
public class Tickets extends BaseActivity {
    public Integer take = 25;
    public Integer took = take;
    public Integer skip = 0;
    protected ApplicationContext applicationContext;
    private final String statusIDs = TextUtils.join(",", Arrays.asList(StatusEnum.Pending.getStatusID(),
            StatusEnum.Accepted.getStatusID(), StatusEnum.Assigned.getStatusID(), StatusEnum.Boarded.getStatusID()));
    private TicketEmployeeAdapter mAdapter;
    private TicketDepartmentAdapter departmentAdapter;
    private TicketMessageTemplateAdapter templateAdapter;
    private RecyclerView rv_tickets;
    private SwipeRefreshLayout swipe_container;
    private TextView tvNoTicket;
    private AlertDialog alertDialog;
    private Resources res;
    private User user;
    private Integer departmentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_tickets);
        res = getResources();
        user = new Session(this).getUser();
        tvNoTicket = findViewById(R.id.tvNoTicket);
        rv_tickets = findViewById(R.id.rv_tickets);
        swipe_container = findViewById(R.id.swipe_container);

        rv_tickets.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TicketEmployeeAdapter(this, new ArrayList<>());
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

        RecyclerView rv_departments = findViewById(R.id.rv_departments);
        rv_departments.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        departmentAdapter = new TicketDepartmentAdapter(this, new ArrayList<>(), new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                departmentID = (Integer) data;
                reload();
            }

            @Override
            public void onSelectedValueChange(Object data, View view) {
                onSelectedValueChange(data);
            }
        });
        rv_departments.setAdapter(departmentAdapter);

        RecyclerView rv_message_templates = findViewById(R.id.rv_message_templates);
        rv_message_templates.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        templateAdapter = new TicketMessageTemplateAdapter(this, new ArrayList<>(), null);
        rv_message_templates.setAdapter(templateAdapter);

        getDepartments();
        getMessageTemplates();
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

    private void getTickets(final boolean clear) {
        Call<List<Ticket>> call = new RetrofitClient().getClient(this).create(TicketClient.class)
                .GetTickets(ApiHandler.getAuthorizeHeader(this), user.organizationID, departmentID,
                        new DateTime().withTimeAtStartOfDay().getMillis() / 1000, null, statusIDs, "ASC", take, skip);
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
                    showError(ApiHandler.getJsonObject(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<List<Ticket>> call, Throwable t) {
                swipe_container.setRefreshing(false);
                showFailure(t, Tickets.this::reload);
            }
        });
    }

    private void getDepartments() {
        new RetrofitClient().getClient(this).create(OrganizationClient.class)
                .GetEmployeeDepartments(ApiHandler.getAuthorizeHeader(this)).enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                if (response.body() != null && response.isSuccessful())
                    departmentAdapter.onNewData(response.body());
            }

            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
            }
        });
    }

    private void getMessageTemplates() {
        new RetrofitClient().getClient(this).create(UtilClient.class)
                .GetTicketMessageTemplate(ApiHandler.getAuthorizeHeader(this)).enqueue(new Callback<List<MessageTemplate>>() {
            @Override
            public void onResponse(Call<List<MessageTemplate>> call, Response<List<MessageTemplate>> response) {
                if (response.body() != null && response.isSuccessful())
                    templateAdapter.onNewData(response.body());
            }

            @Override
            public void onFailure(Call<List<MessageTemplate>> call, Throwable t) {
            }
        });
    }

    /** Sends the chosen template's text to the guests of every ticket on the board. */
    public void messageTickets(View view) {
        if (templateAdapter.selectedMessageTemplate == null || mAdapter.getItemCount() == 0)
            return;
        TicketMessage ticketMessage = new TicketMessage();
        ticketMessage.message = templateAdapter.selectedMessageTemplate.message;
        ticketMessage.tickets = new ArrayList<>(mAdapter.listItems);
        showProgress("", "Loading...");
        new RetrofitClient().getClient(this).create(TicketClient.class)
                .MessageTickets(ApiHandler.getAuthorizeHeader(this), ticketMessage).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(Tickets.this, "Message sent", Toast.LENGTH_SHORT).show();
                    templateAdapter.selectedMessageTemplate = null;
                    templateAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    showError(ApiHandler.getJsonObject(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                showFailure(t, () -> messageTickets(view));
            }
        });
    }

    private void showError(JSONObject errorMessage) {
        if (ApiHandler.isAuthenticated(errorMessage, this)) {
            if (alertDialog != null)
                alertDialog.cancel();
            alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(res.getString(R.string.something_went_wrong))
                    .setMessage(errorMessage.optString("message", res.getString(R.string.connection_lost)))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            if (!isFinishing())
                alertDialog.show();
        }
    }

    private void showFailure(Throwable t, Runnable retry) {
        if (t instanceof NoConnectivityException) {
            Toast.makeText(this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
        } else {
            if (alertDialog != null)
                alertDialog.cancel();
            alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(res.getString(R.string.something_went_wrong))
                    .setMessage(res.getString(R.string.connection_lost))
                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        retry.run();
                    }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            if (!isFinishing())
                alertDialog.show();
        }
    }

    public void goBack(View view) {
        finish();
    }
}
