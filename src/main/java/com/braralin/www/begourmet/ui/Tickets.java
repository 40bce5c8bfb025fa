/*
 * Fills the shared ticket board with the organization's open tickets from the start of today, and
 * adds two horizontal rows above it. The department row narrows the query and reloads the board.
 * The template row holds a selection that messageTickets reads when it sends. onCreate lays out
 * the board through setBoardView, then sends the department, template and first ticket requests
 * side by side, and each one fills its own adapter when it returns. Paging, pull-to-refresh and
 * the empty state come from TicketBoard, which calls getTickets here for every page.
 */
package com.braralin.www.begourmet.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.TicketDepartmentAdapter;
import com.braralin.www.begourmet.api.adapters.TicketMessageTemplateAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.MessageTemplate;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.TicketMessage;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.ui.tickets.TicketBoard;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Staff ticket board, opened from Table: the open tickets (pending, accepted, assigned, boarded)
 * of the user's organization from today on, in the list of TicketBoard. The department row
 * filters the board; a chosen message template is sent to the guests of the listed tickets.
 */
public class Tickets extends TicketBoard {
    /**
     * The four status IDs are built once, joined with commas into one string, and sent as a single
     * query parameter on every page request.
     */
    private final String statusIDs = TextUtils.join(",", Arrays.asList(StatusEnum.Pending.getStatusID(),
            StatusEnum.Accepted.getStatusID(), StatusEnum.Assigned.getStatusID(), StatusEnum.Boarded.getStatusID()));
    private TicketDepartmentAdapter departmentAdapter;
    private TicketMessageTemplateAdapter templateAdapter;
    /**
     * Null until a department is tapped, and passed to GetTickets unchanged, so the first load
     * goes out without a department.
     */
    private Integer departmentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBoardView(R.layout.activity_tickets);

        RecyclerView rv_departments = findViewById(R.id.rv_departments);
        rv_departments.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        departmentAdapter = new TicketDepartmentAdapter(this, new ArrayList<>(), new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                // The department adapter reports the chosen ID as an Object, and the cast assumes
                // it sends an Integer.
                departmentID = (Integer) data;
                // reload goes back to the first page, so a new department never mixes with rows
                // already paged in under the old one.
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
        // There is no listener, so the choice lives only in the adapter's selectedMessageTemplate
        // field, which messageTickets reads later.
        templateAdapter = new TicketMessageTemplateAdapter(this, new ArrayList<>(), null);
        rv_message_templates.setAdapter(templateAdapter);

        // The three requests do not depend on each other and may answer in any order.
        getDepartments();
        getMessageTemplates();
        reload();
    }

    @Override
    protected Call<List<Ticket>> getTickets(TicketClient client) {
        // The lower date bound is local midnight today in Unix seconds: any time on a day whose
        // midnight is 1,700,000,000,000 ms sends 1700000000. take and skip are TicketBoard's
        // paging fields as they stand when the call is built.
        return client.GetTickets(ApiHandler.getAuthorizeHeader(this), user.organizationID, departmentID,
                new DateTime().withTimeAtStartOfDay().getMillis() / 1000, null, statusIDs, "ASC", take, skip);
    }

    private void getDepartments() {
        new RetrofitClient().getClient(this).create(OrganizationClient.class)
                .GetEmployeeDepartments(ApiHandler.getAuthorizeHeader(this)).enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                // Failures here are ignored, so the department row simply stays empty.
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
        // Nothing happens, and no message is shown, when no template is picked or the board holds
        // no tickets.
        if (templateAdapter.selectedMessageTemplate == null || mAdapter.getItemCount() == 0)
            return;
        TicketMessage ticketMessage = new TicketMessage();
        ticketMessage.message = templateAdapter.selectedMessageTemplate.message;
        // Copies the tickets loaded so far into a new list. Tickets not yet paged in are not
        // included, and rows added by paging after this point do not change the request.
        ticketMessage.tickets = new ArrayList<>(mAdapter.listItems);
        showProgress("", "Loading...");
        new RetrofitClient().getClient(this).create(TicketClient.class)
                .MessageTickets(ApiHandler.getAuthorizeHeader(this), ticketMessage).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    Toast.makeText(Tickets.this, "Message sent", Toast.LENGTH_SHORT).show();
                    // Clears the selection after a successful send, so pressing the button again
                    // does nothing until a template is picked again.
                    templateAdapter.selectedMessageTemplate = null;
                    templateAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    showError(ApiHandler.getJsonObject(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                // The retry calls messageTickets again, so it rebuilds the message from whatever
                // template and tickets are current at that moment.
                showFailure(t, () -> messageTickets(view));
            }
        });
    }
}
