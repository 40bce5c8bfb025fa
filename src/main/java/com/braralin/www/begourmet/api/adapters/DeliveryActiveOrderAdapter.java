/*
 * Shows a driver's active delivery orders as swipeable rows, and lets the driver select an order
 * or cancel it through the server. Each bind fills the row from an OrderRequest. It hides the
 * assign, commit and pickup buttons and wires the select button and the swipe-revealed cancel
 * button. Selecting passes the order straight to the listener. Cancelling enqueues an asynchronous
 * Retrofit call. On success it removes the order from the shared list and reports null to the
 * listener; on failure it offers a retry dialog or shows a toast. The list passed to the
 * constructor is the one onNewData and the cancel callback change in place, so the caller sees the
 * same contents.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryActiveOrderAdapter extends RecyclerView.Adapter<DeliveryActiveOrderAdapter.ViewHolder> {

    private Context cxt;
    /**
     * The caller's list itself, not a copy; every add, clear and remove below changes it directly.
     */
    private List<OrderRequest> listItems;
    private Session session;
    /**
     * At most one error dialog is kept here: any earlier one is cancelled before the next is
     * built, so repeated failures do not stack dialogs.
     */
    private AlertDialog alertDialog;

    private Resources res;
    User user;

    /**
     * Receives the chosen order on select, and null after a successful cancel.
     */
    public OnSelectedValueChangeListener listener;

    //constructor
    public DeliveryActiveOrderAdapter(List<OrderRequest> listItems, Context cxt, OnSelectedValueChangeListener listener) {
        this.listItems = listItems;
        this.cxt = cxt;
        this.listener = listener;

        session = new Session(cxt);
        res = cxt.getResources();
        user = session.getUser();

        // Stable ids come from getItemId, which uses articleOrderRequestID, so RecyclerView can
        // match rows to the same order across updates.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflating and returning our view holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_delivery_active_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //getting the order request at the specified position
        final OrderRequest orderRequest = listItems.get(position);

        // A null entry returns early, leaving the recycled views with whatever the previous bind
        // put in them.
        if (orderRequest == null) {
            return;
        }

        //binding the data with the viewholder views
        holder.tv_deliveryAddress_line.setText(orderRequest.deliveryAddress.getAddressLine1());
        // Without a pickup address the organization's title is shown in its place.
        holder.tv_pickupAddress_line.setText(
                orderRequest.pickupAddress != null
                        ? orderRequest.pickupAddress.getAddressLine1()
                        : orderRequest.organization.title);

        holder.tv_contactPerson.setText(
                orderRequest.contactInfo != null ? orderRequest.contactInfo.getName() : "");
        holder.tv_phoneNo.setText(
                orderRequest.contactInfo != null && orderRequest.contactInfo.phone != null
                        ? orderRequest.contactInfo.phone : "");

        holder.tv_orderNo.setText(
                orderRequest.articleOrderRequestID != null ? String.valueOf(orderRequest.articleOrderRequestID) : "");

        // An assigned pickup time wins over dueDate. A time at or after now shows as HH:mm; a time
        // already passed shows "ASAP". For example, pickup 14:30 with now 14:00 gives "14:30", and
        // with now 15:00 gives "ASAP". With neither time present the text is empty.
        if (orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null && orderRequest.deliveryInfo.assignOrder.pickupTime != null) {
            holder.tv_status_time.setText(
                    orderRequest.deliveryInfo.assignOrder.pickupTime.getTime() >= new Date().getTime()
                            ? Util.formatDate(orderRequest.deliveryInfo.assignOrder.pickupTime, "HH:mm") : "ASAP");
        } else {
            holder.tv_status_time.setText(
                    orderRequest.dueDate != null
                            ? (orderRequest.dueDate.getTime() >= new Date().getTime()
                            ? Util.formatDate(
                            orderRequest.dueDate, "HH:mm")
                            : "ASAP")
                            : "");
        }

        // Visibility is set in both branches because the holder may be recycled from a row that
        // had extra info.
        if (orderRequest.extraInfo != null) {
            holder.tv_extraInfo.setText(orderRequest.extraInfo);
            holder.tv_extraInfo.setVisibility(View.VISIBLE);
        } else {
            holder.tv_extraInfo.setVisibility(View.GONE);
        }

        // Hide the 'Assign', 'Commit' and 'Pickup' buttons
        holder.btnAssign.setVisibility(View.GONE);
        holder.btnCommit.setVisibility(View.GONE);
        holder.btnPickup.setVisibility(View.GONE);

        // Set onClickListeners
        holder.btnSelect.setVisibility(View.VISIBLE);
        // The select button is made visible on every bind, since it may have been hidden elsewhere
        // on this recycled view.
        holder.btnSelect.setOnClickListener(v -> selectOrderRequest(holder, orderRequest, position));

        // Only a left-edge drag is enabled. The right_wrapper id goes in the second slot of
        // setBottomViewIds and -1 fills the other slots, so the swipe reveals the panel holding
        // the cancel button.
        holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left);
        holder.relParent.setBottomViewIds(-1, holder.right_wrapper.getId(), -1, -1);
        holder.ibCancelOrder.setOnClickListener(v -> cancelOrderRequest(holder, orderRequest, position));

        // The payment panel appears only for a positive due amount. The type gets a trailing
        // space, and the total is the amount's string form followed by the currency code, or by an
        // empty code when currency or its code is missing.
        if (orderRequest.dueAmount > 0) {
            holder.rl_payment_panel.setVisibility(View.VISIBLE);

            holder.tv_payment_type.setText(
                    String.format("%s ",
                            orderRequest.paymentType != null && orderRequest.paymentType.type != null
                                    ? orderRequest.paymentType.type : "")
            );
            holder.tv_total.setText(
                    String.format("%s %s", orderRequest.dueAmount,
                            orderRequest.currency != null && orderRequest.currency.code != null
                                    ? orderRequest.currency.code : "")
            );
        } else {
            holder.rl_payment_panel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the order's articleOrderRequestID, the same key the cancel callback uses to find
        // the order again.
        return listItems.get(position).articleOrderRequestID;
    }

    public OrderRequest getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is at or past its
        // end.
        return listItems != null && listItems.size() > position ? listItems.get(position) : null;
    }

    /**
     * An empty list is filled and fully refreshed. Otherwise the diff is computed against the old
     * contents before they are cleared, and it must be, since the callback needs both lists. The
     * contents are then swapped and only the changed rows are dispatched.
     */
    public void onNewData(List<OrderRequest> newItems) {
        if (listItems != null && listItems.size() == 0) {
            listItems.addAll(newItems);
            notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new PendingOrdersDiffCallBack(newItems, listItems));
            listItems.clear();
            listItems.addAll(newItems);
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Forwards the clicked order to the listener, if one was given; the list and selection state
     * here are not touched.
     */
    private void selectOrderRequest(ViewHolder holder, OrderRequest orderRequest, int position) {
        if (listener != null) {
            listener.onSelectedValueChange(orderRequest);
        }
    }

    /**
     * Shows progress when the context is a BaseActivity, builds authorization headers and a
     * DeliveryClient, then enqueues CancelOrder without blocking. Both callbacks dismiss the
     * progress before doing anything else.
     */
    private void cancelOrderRequest(
            ViewHolder holder,
            OrderRequest orderRequest,
            int position
    ) {
        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);

        /* Create handle for the RetrofitInstance interface*/
        RetrofitClient retrofitClient = new RetrofitClient();
        DeliveryClient service = retrofitClient.getClient(cxt).create(DeliveryClient.class);

        Call<BaseResponse<OrderRequest>> call = service.CancelOrder(headers, orderRequest);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // Success needs both a 2xx status and a parsed body; either one missing takes the
                // error path.
                if (response.body() != null && response.isSuccessful()) {
                    // The cancelled order is looked up by its id, since rows may have moved while
                    // the request was in flight.
                    OrderRequest cancelled = Util.getOrderRequest(listItems, orderRequest.articleOrderRequestID);
                    if (cancelled != null) {
                        listItems.remove(cancelled);
                        // A full refresh is used because the removed row's index is not tracked.
                        notifyDataSetChanged();
                    }

                    // The listener is told null even when the order was no longer in the list.
                    if (listener != null) {
                        listener.onSelectedValueChange(null);
                    }
                } else {
                    // A dialog appears only when there is an error body and
                    // ApiHandler.isAuthenticated accepts it. Its message is the JSON "message"
                    // field, falling back to the connection-lost string.
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, cxt)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Try again re-runs the whole cancel with the same
                                            // order, including the progress indicator and a new
                                            // request.
                                            cancelOrderRequest(holder, orderRequest, position);
                                        }
                                    }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            // The dialog is shown only when the context is an Activity.
                            if (cxt instanceof Activity && (Activity) cxt != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // A connectivity failure gets only a short toast with no retry. Any other failure
                // gets a dialog with a fixed message and a retry button.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    cancelOrderRequest(holder, orderRequest, position);
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity && (Activity) cxt != null) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Looks up each row view once so binds can reuse the references.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout btnSelect;

        public LinearLayout btnAssign;
        public LinearLayout btnPickup;
        public LinearLayout btnCommit;
        public SwipeLayout relParent;
        public LinearLayout right_wrapper;
        public ImageButton ibCancelOrder;
        public TextView tv_deliveryAddress_label;
        public TextView tv_deliveryAddress_line;
        public TextView tv_pickupAddress_line;
        public TextView tv_contactPerson;
        public TextView tv_phoneNo;
        public TextView tv_orderNo;
        public TextView tv_status_time;
        public TextView tv_extraInfo;
        public LinearLayout rl_payment_panel;
        public TextView tv_payment_type;
        public TextView tv_total;

        ViewHolder(View itemView) {
            super(itemView);
            // The row root is a SwipeLayout, configured per bind for the left-edge swipe.
            relParent = itemView.findViewById(R.id.item_delivery_active_order_parent);
            right_wrapper = itemView.findViewById(R.id.right_wrapper);
            ibCancelOrder = itemView.findViewById(R.id.ibCancelOrder);
            tv_deliveryAddress_label = itemView.findViewById(R.id.tv_deliveryAddress_label);
            tv_deliveryAddress_line = itemView.findViewById(R.id.tv_deliveryAddress_line);
            tv_pickupAddress_line = itemView.findViewById(R.id.tv_pickupAddress_line);
            tv_contactPerson = itemView.findViewById(R.id.tv_contactPerson);
            tv_phoneNo = itemView.findViewById(R.id.tv_phoneNo);
            tv_orderNo = itemView.findViewById(R.id.tv_orderNo);
            tv_status_time = itemView.findViewById(R.id.tv_status_time);
            tv_extraInfo = itemView.findViewById(R.id.tv_extraInfo);
            btnPickup = itemView.findViewById(R.id.btnPickup);
            btnCommit = itemView.findViewById(R.id.btnCommit);
            btnAssign = itemView.findViewById(R.id.btnAssign);
            btnSelect = itemView.findViewById(R.id.btnSelect);
            rl_payment_panel = itemView.findViewById(R.id.rl_payment_panel);
            tv_payment_type = itemView.findViewById(R.id.tv_payment_type);
            tv_total = itemView.findViewById(R.id.tv_total);
        }
    }
}
