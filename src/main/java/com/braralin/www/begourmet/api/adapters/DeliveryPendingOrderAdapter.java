/*
 * Lists pending delivery orders as RecyclerView rows, each showing the order number, pickup place,
 * pickup or due time and delivery address, with accept and decline buttons. Accept calls
 * assignOrder and decline calls rejectAssignOrder. Each posts the order id to DeliveryClient
 * through Retrofit and, on success, removes the matching order from the shared listItems list and
 * refreshes the view. A failure either shows a lost-connection toast or opens a retry dialog held
 * in alertDialog, and each new error dialog replaces any that is still open. onNewData swaps in
 * fresh content, with a full refresh when the list is empty and DiffUtil otherwise.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.PendingOrdersDiffCallBack;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryPendingOrderAdapter extends RecyclerView.Adapter<DeliveryPendingOrderAdapter.ViewHolder> {
    /**
     * The list passed to the constructor is stored as is and changed in place by the network
     * callbacks and by onNewData.
     */
    private List<OrderRequest> listItems;
    private Context cxt;
    private Resources res;
    public OnSelectedValueChangeListener<OrderRequest> listener;
    private Session session;
    User user;
    /**
     * Only one error dialog is kept; each new error cancels the previous one before building its
     * own.
     */
    private AlertDialog alertDialog;
    private Boolean alertReady = false;

    /**
     * Resources and the session user are read once here, so the context must be non-null when the
     * adapter is built.
     */
    public DeliveryPendingOrderAdapter(List<OrderRequest> listItems, Context cxt,
                                       OnSelectedValueChangeListener<OrderRequest> listener) {
        this.listItems = listItems;
        this.cxt = cxt;
        this.listener = listener;
        this.session = new Session(cxt);
        res = cxt.getResources();
        user = session.getUser();
        // Stable ids come from getItemId, which calls intValue on each order's
        // articleOrderRequestID, so every listed order needs a non-null id.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_pending_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final OrderRequest listItem = listItems.get(position);
        // Null entries are skipped without binding any text.
        if (listItem == null) return;
        holder.tv_orderNo.setText(listItem.articleOrderRequestID != null ? String.valueOf(listItem.articleOrderRequestID) : "");
        Calendar cal = Calendar.getInstance();
        // Pickup text prefers an explicit pickup address, then falls back to the organization
        // title plus its address, else blank; e.g. with no pickupAddress, an organization titled
        // "X" at "Y" shows "X, Y".
        if (listItem.pickupAddress != null) {
            holder.tv_pickupAddress_line.setText(String.format("%s", listItem.pickupAddress.getAddress()));
        } else if (listItem.organization != null) {
            holder.tv_pickupAddress_line.setText(String.format("%s, %s", listItem.organization.title, listItem.organization.getAddress()));
        } else {
            holder.tv_pickupAddress_line.setText("");
        }
        holder.tv_orderNo.setText(listItem.articleOrderRequestID != null ? String.valueOf(listItem.articleOrderRequestID) : "");
        // An assigned pickup time that is now or later shows as HH:mm, and one already past shows
        // "ASAP"; without an assignment the due date is used the same way, and with no due date
        // the field is blank. E.g. a pickup at 14:30 viewed at 14:00 shows "14:30", and viewed at
        // 15:00 shows "ASAP".
        if (listItem.deliveryInfo != null && listItem.deliveryInfo.assignOrder != null && listItem.deliveryInfo.assignOrder.pickupTime != null) {
            holder.tv_status_time.setText(listItem.deliveryInfo.assignOrder.pickupTime.getTime() >= new Date().getTime() ?
                    Util.formatDate(listItem.deliveryInfo.assignOrder.pickupTime, "HH:mm") : "ASAP");
        } else {
            holder.tv_status_time.setText(listItem.dueDate != null ?
                    (listItem.dueDate.getTime() >= new Date().getTime() ? Util.formatDate(listItem.dueDate, "HH:mm") : "ASAP") : "");
        }

        if (listItem != null && listItem.deliveryAddress != null) {
            holder.tv_deliveryAddress_line.setText(String.format("%s", listItem.deliveryAddress.getAddress()));
        } else {
            holder.tv_deliveryAddress_line.setText("");
        }
        // Each handler captures this bind's order and position; the callbacks find the order again
        // by id, and the position is only passed on to retries.
        holder.btnAccept.setOnClickListener(v -> assignOrder(listItem, position));
        holder.btnDecline.setOnClickListener(v -> rejectAssignOrder(listItem, position));
    }
    /**
     * Declines with no detail text; the retry buttons also come back through here, so a retried
     * decline always sends a null detail.
     */
    public void rejectAssignOrder(final OrderRequest listItem, final Integer position){
        confirmRejectAssignOrder(listItem, position, null);
    }
    /**
     * Shows the host's progress indicator, sends an authorized request carrying the order id and
     * optional detail, and enqueues it; the answer arrives later in the callback below, so every
     * branch there dismisses the progress first.
     */
    public void confirmRejectAssignOrder(final OrderRequest listItem, final Integer position, String detail){
        if (cxt instanceof BaseActivity)
            ((BaseActivity)cxt).showProgress("", "Loading...");
        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        // A fresh DeliveryClient is created on each call from RetrofitClient.getClient, with
        // headers from ApiHandler.getAuthorizeHeader.
        DeliveryClient apiService = RetrofitClient.getClient(cxt).create(DeliveryClient.class);
        DeliveryProcessorRequest requestObj = new DeliveryProcessorRequest();
            requestObj.articleOrderRequestID = listItem.articleOrderRequestID;
        requestObj.detail = detail;
        Call<BaseResponse> call = apiService.RejectRequest(headerMap, requestObj);


        call.enqueue(new Callback<BaseResponse>() {

            @Override

            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity)cxt).dismissProgress();
                // Success needs both a successful status and a non-null parsed body.
                if (response.body() != null && response.isSuccessful()) {
                    // The order is looked up by its id, since rows may have moved or been reloaded
                    // while the request was in flight; if it is no longer listed, nothing is
                    // removed and the listener is not called.
                    OrderRequest declined = Util.getOrderRequest(listItems, listItem.articleOrderRequestID);
                    if (declined != null) {
                        listItems.remove(declined);
                        notifyDataSetChanged();
                        // The listener receives null rather than the declined order.
                        if (listener != null)listener.onSelectedValueChange(null);
                    }
                } else if (response.errorBody() != null) {
                    // The error body is parsed as JSON, and a dialog appears only when
                    // ApiHandler.isAuthenticated returns true for it; the dialog shows the
                    // server's "message" field, or the connection-lost string when that field is
                    // absent.
                    JSONObject jsonObjectError = ApiHandler.getJsonObject(response.errorBody());
                    boolean authorized = ApiHandler.isAuthenticated(jsonObjectError, cxt);
                    if (authorized) {
                        if (alertDialog != null)
                            alertDialog.cancel();
                        // The dialog cannot be dismissed by tapping outside it, so the user must
                        // choose; retry sends the whole decline request again.
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObjectError.optString("message",
                                        res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    rejectAssignOrder(listItem, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // The dialog is shown only when the context is an Activity, because an
                        // AlertDialog needs an activity window.
                        if (cxt instanceof Activity && ((Activity) cxt) != null) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override

            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity)cxt).dismissProgress();
                // NoConnectivityException gets only a short toast with no retry; any other failure
                // gets the retry dialog with a fixed message.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt,
                            res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                rejectAssignOrder(listItem, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
    /**
     * Mirrors the decline flow, but also sends the host's latitude and longitude when the context
     * is a BaseActivity; otherwise those fields stay unset.
     */
    public void assignOrder(final OrderRequest listItem, final Integer position){
        if (cxt instanceof BaseActivity)
            ((BaseActivity)cxt).showProgress("", "Loading...");
        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        DeliveryClient apiService = RetrofitClient.getClient(cxt).create(DeliveryClient.class);
        DeliveryProcessorRequest requestObj = new DeliveryProcessorRequest();
        requestObj.articleOrderRequestID = listItem.articleOrderRequestID;
        if (cxt != null && cxt instanceof BaseActivity) {
            requestObj.latitude = ((BaseActivity) cxt).latitude;
            requestObj.longitude = ((BaseActivity) cxt).longitude;
        }
        Call<BaseResponse> call = apiService.AcceptRequest(headerMap, requestObj);


        call.enqueue(new Callback<BaseResponse>() {

            @Override

            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity)cxt).dismissProgress();
                // Success again needs a successful status plus a body; only then is the accepted
                // order removed.
                if (response.body() != null && response.isSuccessful()) {
                    // Same guard as reject; when a DeliveryRequests host is
                    // present, it is asked to reload active orders after the row goes.
                    OrderRequest accepted = Util.getOrderRequest(listItems, listItem.articleOrderRequestID);
                    if (accepted != null) {
                        listItems.remove(accepted);
                        notifyDataSetChanged();
                        if(cxt != null && cxt instanceof DeliveryRequests){
                            ((DeliveryRequests) cxt).getActiveOrders();
                        }
                    }
                } else if (response.errorBody() != null) {
                    JSONObject jsonObjectError = ApiHandler.getJsonObject(response.errorBody());
                    boolean authorized = ApiHandler.isAuthenticated(jsonObjectError, cxt);
                    if (authorized) {
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObjectError.optString("message",
                                        res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // A retry calls assignOrder again, so the location is read
                                    // from the host afresh at that moment.
                                    assignOrder(listItem, position);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity && ((Activity) cxt) != null) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override

            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (cxt instanceof BaseActivity)
                    ((BaseActivity)cxt).dismissProgress();
                // Same split as decline: a toast for no connectivity, and a retry dialog for
                // anything else.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt,
                            res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                assignOrder(listItem, position);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity && ((Activity) cxt) != null) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView relies on this id in stable-id mode, so two listed orders must not share an
        // articleOrderRequestID.
        return listItems.get(position).articleOrderRequestID.intValue();
    }

    public OrderRequest getItem(int index) {
        // Returns the order at an adapter index, throwing for an out-of-range index as List.get
        // does.
        return listItems.get(index);
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets text and click
     * handlers.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relParent;
        public TextView tv_pickupAddress_line, tv_deliveryAddress_line, tv_status_time, tv_orderNo;
        public LinearLayout btnAccept, btnDecline, ll_accept_decline_panel;
        ViewHolder(View itemView) {
            super(itemView);
            relParent = itemView.findViewById(R.id.relParent);
            tv_pickupAddress_line = itemView.findViewById(R.id.tv_pickupAddress_line);
            tv_deliveryAddress_line = itemView.findViewById(R.id.tv_deliveryAddress_line);
            tv_status_time = itemView.findViewById(R.id.tv_status_time);
            tv_orderNo = itemView.findViewById(R.id.tv_orderNo);
            ll_accept_decline_panel =  itemView.findViewById(R.id.ll_accept_decline_panel);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnDecline = itemView.findViewById(R.id.btnDecline);
        }
    }
    /**
     * Replaces the list contents with newDataSet. An empty current list is simply filled and fully
     * refreshed; otherwise the old and new lists are diffed so only changed rows are redrawn.
     */
    public void onNewData(final List<OrderRequest> newDataSet) {
        if (listItems != null && listItems.size() == 0) {
            listItems.addAll(newDataSet);
            notifyDataSetChanged();
        } else {
            final PendingOrdersDiffCallBack diffCallback = new PendingOrdersDiffCallBack(newDataSet, this.listItems);

            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            // The callback holds this same list object, so it is cleared and refilled only after
            // calculateDiff has compared old and new; clearing first would diff the new data
            // against itself.
            this.listItems.clear();
            this.listItems.addAll(newDataSet);
            // Sends fine-grained insert, remove, move and change notifications instead of a full
            // refresh.
            diffResult.dispatchUpdatesTo(this);
        }
    }
}
