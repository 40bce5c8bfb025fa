/*
 * Binds tickets into RecyclerView rows for an employee list and moves each ticket to its next
 * workflow step from buttons on the row. onBindViewHolder fills the text panels, hides panels
 * whose data is absent, tints the status panel by status id, and shows at most one action button,
 * picked from the supplier's status dependencies. Accept, board and commit send the ticket to the
 * server and drop a row from listItems on success. Assign, and a tap on the row surface, open
 * other screens for a result instead. The alertDialog field is shared, so only one error dialog is
 * kept at a time, and onNewData replaces listItems with a diff keyed on ticketID.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.tickets.TicketAssignDepartment;
import com.braralin.www.begourmet.ui.tickets.TicketUpsert;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The type arguments bind BaseAdapter's item type to Ticket and its holder to the nested
 * ViewHolder, so listItems holds Ticket objects throughout.
 */
public class TicketEmployeeAdapter extends BaseAdapter<Ticket, TicketEmployeeAdapter.ViewHolder> {

    /**
     * Error dialog slot shared by acceptTicket, boardTicket and commitTicket. Each error path
     * cancels the dialog held here before building a new one, so repeated failures replace the
     * dialog instead of stacking several on screen.
     */
    private AlertDialog alertDialog;
    /**
     * Set from outside the adapter. If it is null, or its properties, ticket settings or
     * statusDependencies are null, no row ever shows an action button.
     */
    public Supplier supplier;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve against the list.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_employee, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The ticket read here and the bind-time position are captured by every listener set
        // below, so an action works on the row as it was when last bound.
        final Ticket ticket = listItems.get(position);
        // Stays 0 unless the ticket has members, and feeds only the person-count text.
        int memberCount = 0;

        // The header reads "id / time", e.g. "42 / " followed by timeStamp in dd.MM.yyyy HH:mm,
        // and its panel shows only when ticketID is present.
        if (ticket != null && ticket.ticketID != null) {
            holder.tv_ticket_no.setText(String.format("%s / %s", ticket != null && ticket.ticketID != null ? ticket.ticketID : "", ticket != null ? Util.formatDate(ticket.timeStamp, "dd.MM.yyyy HH:mm") : ""));
            holder.ll_ticket_no.setVisibility(View.VISIBLE);
        }
        else {
            holder.ll_ticket_no.setVisibility(View.GONE);
        }

        // Members take precedence over the contact. If getMemberCount returns 3 the text is
        // "Ticket for 3 persons", 1 gives "Ticket for 1 person", and 0 also gives "Ticket for 1
        // person", because a count below 1 is shown as 1 with no plural.
        if (ticket.members != null && ticket.members.size() > 0) {
            memberCount = Util.getMemberCount(ticket.members);
            holder.tv_person_no.setText(String.format("Ticket for %s person%s", memberCount > 0 ? memberCount : 1, memberCount > 1 ? "s" : ""));
            holder.ll_ticket_type_panel.setVisibility(View.VISIBLE);
        }
        else {
            // With no members the contact's name and phone are shown; a null phone leaves "Name, "
            // with an empty tail. The panel is hidden only when there are neither members nor a
            // contact.
            if (ticket.contact != null) {
                holder.tv_person_no.setText(String.format("%s, %s", ticket.contact.getName(), ticket.contact.phone != null ? ticket.contact.phone : ""));
                holder.ll_ticket_type_panel.setVisibility(View.VISIBLE);
            }
            else {
                holder.ll_ticket_type_panel.setVisibility(View.GONE);
            }
        }

        // setText runs on every bind, even with a blank title, so a recycled row never keeps the
        // previous ticket's organization.
        holder.tv_organization_title.setText(ticket.organization != null ? ticket.organization.title : "");

        // The department panel is toggled rather than only filled, so a recycled row hides it
        // again for tickets without a department.
        if (ticket.department != null) {
            holder.tv_department_title.setText(ticket.department != null ? ticket.department.title : "");
            holder.ll_department.setVisibility(View.VISIBLE);
        }
        else {
            holder.ll_department.setVisibility(View.GONE);
        }

        // Only startDate is checked. The line combines the start day with an hour range, e.g.
        // "Mon, 05 Mar @ 09:00 - 11:00", using startDate for the day and start hour and endDate
        // for the end hour.
        if (ticket.startDate != null) {
            holder.tv_date.setText(String.format("%s @ %s", Util.formatDate(ticket.startDate, "EEE, dd MMM"), Util.formatDate(ticket.startDate, "HH:mm") + " - " + Util.formatDate(ticket.endDate, "HH:mm")));
            holder.ll_valability.setVisibility(View.VISIBLE);
        }
        else {
            holder.ll_valability.setVisibility(View.GONE);
        }

        // Rows are recycled, so all four action buttons are hidden on every bind. The dependency
        // lookup further down then reveals at most one of them.
        holder.btnAssign.setVisibility(View.GONE);
        holder.btnAccept.setVisibility(View.GONE);
        holder.btnBoard.setVisibility(View.GONE);
        holder.btnCommit.setVisibility(View.GONE);

        // Listeners are reassigned on every bind so a recycled row never acts on the ticket it
        // showed before; false is passed as the last argument in each case.
        holder.btnAssign.setOnClickListener(view -> assignTicket(ticket, position, false));
        holder.btnAccept.setOnClickListener(view -> acceptTicket(ticket, position, false));
        holder.btnBoard.setOnClickListener(view -> boardTicket(ticket, position, false));
        holder.btnCommit.setOnClickListener(view -> commitTicket(ticket, position, false));
        // The row's delete is the venue's reject; on success the row leaves this list.
        holder.ibDelete.setOnClickListener(view -> new RetrofitClient().getClient(cxt).create(TicketClient.class).RejectTicket(ApiHandler.getAuthorizeHeader(cxt), ticket).enqueue(new Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Response<BaseResponse<Ticket>> response) {
                // remove(ticket) matches by equals. If the ticket is no longer in the list, no
                // refresh happens, and since a successful response has no error body, no message
                // shows either.
                if (response.isSuccessful() && listItems.remove(ticket))
                    notifyDataSetChanged();
                else if (response.errorBody() != null)
                    Toast.makeText(cxt, ApiHandler.getJsonObject(response.errorBody()).optString("message", cxt.getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Throwable t) {
                // Any transport failure gets the same short connection-lost toast, with no retry
                // offered.
                Toast.makeText(cxt, cxt.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        }));

        // The text color is reset to white before the status switch because only Pending overrides
        // it. Without the reset, a recycled Pending row would carry its darker text onto rows of
        // other statuses.
        holder.tv_status_title.setTextColor(ColorStateList.valueOf(cxt.getResources().getColor(R.color.white)));

        // Each branch compares the server's numeric statusID with the enum's Integer id, unboxed
        // by intValue. The panel tint and title come from the enum, not from the server's status
        // object.
        if (ticket.status != null) {
            if (ticket.status.statusID == StatusEnum.Pending.getStatusID().intValue()) {
                // From Lollipop on the tint is set on the view directly; older versions go through
                // ViewCompat with a color state list resource. Every status branch below repeats
                // this split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_pending)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_pending));
                }

                // Pending is the one branch that also switches the text to text_color, which is
                // why the white reset above is needed.
                holder.tv_status_title.setText(StatusEnum.Pending.getStatus());
                holder.tv_status_title.setTextColor(ColorStateList.valueOf(cxt.getResources().getColor(R.color.text_color)));
            }
            else if (ticket.status.statusID == StatusEnum.Accepted.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_accepted)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_accepted));
                }

                holder.tv_status_title.setText(StatusEnum.Accepted.getStatus());
            }
            else if (ticket.status.statusID == StatusEnum.Committed.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_committed)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_committed));
                }

                holder.tv_status_title.setText(StatusEnum.Committed.getStatus());
            }
            else if (ticket.status.statusID == StatusEnum.Canceled.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_canceled)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_canceled));
                }

                holder.tv_status_title.setText(StatusEnum.Canceled.getStatus());
            }
            else if (ticket.status.statusID == StatusEnum.Rejected.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_rejected)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_rejected));
                }

                holder.tv_status_title.setText(StatusEnum.Rejected.getStatus());
            }
            else if (ticket.status.statusID == StatusEnum.Assigned.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_assigned)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_assigned));
                }

                holder.tv_status_title.setText(StatusEnum.Assigned.getStatus());
            }
            else if (ticket.status.statusID == StatusEnum.Boarded.getStatusID().intValue()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(cxt.getResources().getColor(R.color.ticket_boarded)));
                }
                else {
                    ViewCompat.setBackgroundTintList(holder.rl_status_panel, cxt.getResources().getColorStateList(R.color.ticket_boarded));
                }

                holder.tv_status_title.setText(StatusEnum.Boarded.getStatus());
            }
        }

        // Each link of the supplier chain and the ticket's status must be non-null before
        // Util.getNextStatus is asked which status follows the current status code.
        if (supplier != null && supplier.properties != null && supplier.properties.ticket != null && supplier.properties.ticket.statusDependencies != null && ticket.status != null) {
            Status status = Util.getNextStatus(supplier.properties.ticket.statusDependencies, ticket.status.code);

            if (status != null) {
                // The match is case-sensitive on the next status's code string. Only these four
                // codes reveal a button, so any other code, such as "Canceled", leaves all action
                // buttons hidden.
                switch (status.code) {
                    case "Accepted":
                        holder.btnAccept.setVisibility(View.VISIBLE);
                        break;

                    case "Assigned":
                        holder.btnAssign.setVisibility(View.VISIBLE);
                        break;

                    case "Boarded":
                        holder.btnBoard.setVisibility(View.VISIBLE);
                        break;

                    case "Committed":
                        holder.btnCommit.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // The tap is bound to the SwipeLayout's surface view, not the whole row, so the delete
        // button revealed by swiping keeps its own handler. The edit screen gets the ticket as a
        // JSON element from Convert plus the bound position.
        holder.relParent.getSurfaceView().setOnClickListener(v -> {
            Intent intent = new Intent(cxt, TicketUpsert.class);
            intent.putExtra("ticket", new Convert().toJSONElement(ticket, Ticket.class));
            intent.putExtra("position", position);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The cast to Activity sits inside the try, so a context that is not an Activity
            // throws ClassCastException here, which is logged, and the tap then does nothing.
            try {
                ((Activity) cxt).startActivityForResult(intent, ActivityRequestCode.TicketUpsert.getActivityRequestCode());
            }
            catch (Exception ex) {
                Log.e("TicketAdapter", "Exception: " + ex.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the same listItems instance that the actions shrink and onNewData refills.
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the ticket's ticketID, unboxed to long; this is the same field onNewData
        // uses to match old and new items.
        return listItems.get(position).ticketID;
    }

    /**
     * The list and the context are handed to the base constructor, which takes them in the reverse
     * order (list first).
     */
    public TicketEmployeeAdapter(Context context, ArrayList<Ticket> tickets) {
        super(tickets, context);
    }

    /**
     * The user is refreshed from the session on every call, and the assign screen gets
     * user.supplier rather than this adapter's supplier field. The ticket and supplier travel in
     * the Bundle as binder entries, not serialized, and the list is not changed here; the outcome
     * comes back to the hosting activity under the TicketAssignDepartment request code.
     */
    private void assignTicket(final Ticket ticket, final Integer position, boolean aknowledged) {
        user = session.getUser();

        Intent intent = new Intent(cxt, TicketAssignDepartment.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("ticket", new ObjectWrapperForBinder(ticket));
        bundle.putBinder("supplier", new ObjectWrapperForBinder(user.supplier));
        intent.putExtra("position", position);
        intent.putExtras(bundle);
        ((Activity) cxt).startActivityForResult(intent, ActivityRequestCode.TicketAssignDepartment.getActivityRequestCode());
    }

    /**
     * The progress indicator appears only when the context is a BaseActivity, and every callback
     * path dismisses it first. A successful response with a body removes the row at the bind-time
     * position; an error or failure offers a retry that calls this method again with the same
     * arguments.
     */
    private void acceptTicket(final Ticket ticket, final Integer position, final boolean aknowledged) {
        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        // The auth header and Retrofit client are built fresh on every call, so a retry from the
        // dialog also picks up the current header.
        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        TicketClient ticketClient = retrofitClient.getClient(cxt).create(TicketClient.class);
        Call<BaseResponse<Ticket>> callOptions = ticketClient.AcceptTicket(headerMap, ticket);

        callOptions.enqueue(new Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Response<BaseResponse<Ticket>> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // Both a non-null body and a success code are required. A successful response with
                // an empty body falls into the error branch, where a null error body means nothing
                // is shown.
                if (response.body() != null && response.isSuccessful()) {
                    // Remove ticket from the list
                    if (listItems != null && listItems.size() > 0 && listItems.size() > position && listItems.contains(listItems.get(position))) {
                        // Removes whatever ticket now sits at the bound position. The size checks
                        // skip removal when the list has shrunk below that index, e.g. position 4
                        // with only 3 items left.
                        listItems.remove(listItems.get(position));
                        // A full refresh rebinds every row, which also refreshes the positions
                        // captured by their listeners.
                        notifyDataSetChanged();
                    }
                }
                else {
                    // A dialog is shown only when the parsed error body passes
                    // ApiHandler.isAuthenticated. Otherwise this branch shows nothing itself.
                    if (response.errorBody() != null) {
                        JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            // The dialog is not cancelable, so the user must choose retry or
                            // close. Retry repeats the whole call, starting with the progress
                            // indicator. The server's "message" is preferred over the
                            // connection-lost text.
                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(errorObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        acceptTicket(ticket, position, aknowledged);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // An application context cannot host a dialog window, so the dialog is
                            // shown only when the context is an Activity.
                            if (cxt instanceof Activity && (Activity) cxt != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // A NoConnectivityException only produces a toast and returns early, so no retry
                // dialog is built in that case.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                // Any other failure gets a fixed message and the same retry or close choice as the
                // error-body path.
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order")
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            acceptTicket(ticket, position, aknowledged);
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity && (Activity) cxt != null) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Same flow as acceptTicket, but the request goes to BoardTicket. A success removes the row at
     * the bound position, and every retry calls boardTicket again with the same ticket and
     * position.
     */
    private void boardTicket(final Ticket ticket, final Integer position, final boolean aknowledged) {
        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        TicketClient ticketClient = retrofitClient.getClient(cxt).create(TicketClient.class);
        // The whole ticket object is sent as the request; the response body is checked only for
        // presence and never read back into the row.
        Call<BaseResponse<Ticket>> callOptions = ticketClient.BoardTicket(headerMap, ticket);

        callOptions.enqueue(new Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Response<BaseResponse<Ticket>> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // Same check as in acceptTicket: the row goes only when there is a body and a
                // success code.
                if (response.body() != null && response.isSuccessful()) {
                    // Remove ticket from the list
                    if (listItems != null && listItems.size() > 0 && listItems.size() > position && listItems.contains(listItems.get(position))) {
                        // Same index-based removal as in acceptTicket, guarded by the list's
                        // current size.
                        listItems.remove(listItems.get(position));
                        notifyDataSetChanged();
                    }
                }
                else {
                    if (response.errorBody() != null) {
                        JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                        // The retry dialog appears only when isAuthenticated accepts the parsed
                        // error.
                        if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(errorObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        boardTicket(ticket, position, aknowledged);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (cxt instanceof Activity && (Activity) cxt != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // Loss of connectivity ends with a toast and no dialog, as in the other actions.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                // For other failures this replaces any dialog still held in the shared field.
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order")
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            boardTicket(ticket, position, aknowledged);
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity && (Activity) cxt != null) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Same flow as acceptTicket, but the request goes to CommitTicket. Both retry buttons call
     * commitTicket again with the original arguments.
     */
    private void commitTicket(final Ticket ticket, final Integer position, final boolean aknowledged) {
        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        TicketClient ticketClient = retrofitClient.getClient(cxt).create(TicketClient.class);

        Gson gson = new Gson();
        String requestObj = gson.toJson(ticket);

        // As with the other actions, the ticket object itself is the request sent through the
        // client.
        Call<BaseResponse<Ticket>> callOptions = ticketClient.CommitTicket(headerMap, ticket);

        callOptions.enqueue(new Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Response<BaseResponse<Ticket>> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // As in the other actions, an empty body counts as an error even when the code
                // signals success.
                if (response.body() != null && response.isSuccessful()) {
                    // Remove ticket from the list
                    if (listItems != null && listItems.size() > 0 && listItems.size() > position && listItems.contains(listItems.get(position))) {
                        // The same guarded removal by the bound index, followed by a full refresh.
                        listItems.remove(listItems.get(position));
                        notifyDataSetChanged();
                    }
                }
                else {
                    if (response.errorBody() != null) {
                        JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());

                        // The dialog is shown only when the error passes
                        // ApiHandler.isAuthenticated.
                        if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(errorObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        commitTicket(ticket, position, aknowledged);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (cxt instanceof Activity && (Activity) cxt != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse<Ticket>> call, @NonNull Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // No connectivity gives a toast only, so the user must start the commit again by
                // hand.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                // Other failures get the fixed-message retry dialog in the shared slot.
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("We could not retrieve the order")
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            commitTicket(ticket, position, aknowledged);
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity && (Activity) cxt != null) {
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public void onNewData(@NonNull List<Ticket> newItems) {
        Field[] fields = null;

        try {
            // getField finds only public fields. If the lookup throws, the exception is swallowed
            // and fields stays null, and that null is passed on to DiffCallBack.
            fields = new Field[] {
                    Ticket.class.getField("ticketID")
            };
        }
        catch (Exception ex) { }

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(newItems, this.listItems, fields));
        this.listItems.clear();
        this.listItems.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    protected boolean checkValidity(Ticket item) {
        // Tickets here carry no per-item validation; this returns false for every ticket.
        return false;
    }

    @Override
    protected void removeValidationMessage(Ticket item) {

    }

    @Override
    public boolean isValid() {
        // The adapter as a whole always reports itself valid.
        return true;
    }

    /**
     * Views are looked up once per inflated row, and each bind reuses these references. As an
     * inner class the holder is tied to its adapter instance.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_ticket_no, tv_organization_title, tv_department_title, tv_person_no, tv_date, tv_status_title;
        private RelativeLayout rl_status_panel, btnAssign, btnAccept, btnBoard, btnCommit;
        private ImageView iv_company_logo;
        private SwipeLayout relParent;
        private LinearLayout ll_ticket_no, ll_department, ll_ticket_type_panel, ll_valability;
        private ImageButton ibDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_ticket_no = itemView.findViewById(R.id.tv_ticket_no);
            tv_organization_title = itemView.findViewById(R.id.tv_organization_title);
            tv_department_title = itemView.findViewById(R.id.tv_department_title);
            tv_person_no = itemView.findViewById(R.id.tv_person_no);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_status_title = itemView.findViewById(R.id.tv_status_title);
            rl_status_panel = itemView.findViewById(R.id.rl_status_panel);
            iv_company_logo = itemView.findViewById(R.id.iv_company_logo);
            // The explicit cast gives access to getSurfaceView, which receives the open-for-edit
            // tap.
            relParent = (SwipeLayout) itemView.findViewById(R.id.relParent);
            ll_ticket_no = itemView.findViewById(R.id.ll_ticket_no);
            ll_department = itemView.findViewById(R.id.ll_department);
            ll_ticket_type_panel = itemView.findViewById(R.id.ll_ticket_type_panel);
            ll_valability = itemView.findViewById(R.id.ll_valability);
            ibDelete = itemView.findViewById(R.id.ibDelete);

            // The action buttons are RelativeLayout containers used as clickable views. Their
            // visibility is reset and chosen on every bind.
            btnAssign = itemView.findViewById(R.id.btnAssign);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnBoard = itemView.findViewById(R.id.btnBoard);
            btnCommit = itemView.findViewById(R.id.btnCommit);
        }
    }
}
