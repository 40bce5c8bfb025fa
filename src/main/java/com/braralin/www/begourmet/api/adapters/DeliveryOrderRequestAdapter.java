/*
 * Shows delivery order requests as cards with order number, total, addresses, due date and status,
 * and opens the delivery detail screen for the tapped order. Row IDs come from
 * articleOrderRequestID and are declared stable in the constructor, so RecyclerView can match rows
 * by ID across updates. The detail screen is started for a result from the hosting Activity, with
 * the order and supplier passed as binder-wrapped objects and a mode picked from the order's
 * operation mode.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeliveryOrderRequestAdapter extends BaseAdapter<OrderRequest, DeliveryOrderRequestAdapter.MyViewHolder> {

    public Date dueDate;
    public boolean readOnly;
    public Supplier supplier;
    public boolean showExpanded;

    public DeliveryOrderRequestAdapter(List<OrderRequest> orderRequests, Supplier supplier, boolean readOnly,
                                       Context context) {
        super(orderRequests, context);
        this.supplier = supplier;
        this.readOnly = readOnly;
        // Stable IDs require getItemId to give the same value for the same order across data
        // changes; it uses articleOrderRequestID.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_delivery_order_request, parent, false
        );
        MyViewHolder myViewHolder = new MyViewHolder(itemView);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        OrderRequest orderRequest = listItems.get(position);

        // articleOrderRequestID, dueAmount and status must be non-null on every order, since they
        // are read here without checks.
        holder.tv_order_no.setText(orderRequest.articleOrderRequestID.toString());
        // The total is the due amount followed by the currency code, or by nothing when the order
        // has no currency.
        holder.tv_order_total.setText(
                String.format("%s %s", orderRequest.dueAmount.toString(),
                        orderRequest.currency != null ? orderRequest.currency.code : ""));

        // Both address lines are set to empty text when the address is missing, because a recycled
        // holder would otherwise keep the previous order's address.
        if (orderRequest.pickupAddress != null) {
            holder.tv_pickupAddress_line.setText(String.format("%s", orderRequest.pickupAddress.getAddress()));
        } else {
            holder.tv_pickupAddress_line.setText("");
        }

        if (orderRequest.deliveryAddress != null) {
            holder.tv_deliveryAddress_line.setText(String.format("%s", orderRequest.deliveryAddress.getAddress()));
        } else {
            holder.tv_deliveryAddress_line.setText("");
        }

        // A due date still in the future on an order with an operation mode is highlighted with a
        // prefix, as white text on the text_color tint. Otherwise the date is shown plainly in
        // black on a transparent tint, and when the order has no due date its timestamp, converted
        // with Util.dateAsUTC, is shown instead.
        if (orderRequest.operationMode != null && orderRequest.dueDate != null && orderRequest.dueDate.after(Calendar.getInstance().getTime())) {
            holder.tv_due_date.setText(" Due date @" + Util.formatDate(orderRequest.dueDate != null ? orderRequest.dueDate : Util.dateAsUTC(orderRequest.timeStamp), "dd MMM HH:mm"));
            // View.setBackgroundTintList exists only from Lollipop on, so older devices go through
            // ViewCompat; both paths apply the same tint, and the same split is used in the plain
            // branch.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.tv_due_date.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.text_color));
            } else {
                ViewCompat.setBackgroundTintList(holder.tv_due_date, cxt.getResources().getColorStateList(R.color.text_color));
            }
            // Text colour is set in both branches because holders are reused across orders.
            holder.tv_due_date.setTextColor(Color.WHITE);

        } else {
            holder.tv_due_date.setText(Util.formatDate(orderRequest.dueDate != null ? orderRequest.dueDate : Util.dateAsUTC(orderRequest.timeStamp), "dd MMM HH:mm"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                holder.tv_due_date.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.zxinglegacy_transparent));
            } else {
                ViewCompat.setBackgroundTintList(holder.tv_due_date, cxt.getResources().getColorStateList(R.color.zxinglegacy_transparent));
            }
            holder.tv_due_date.setTextColor(Color.BLACK);
        }
        // The status code is shown as it comes from the order, with no lookup or formatting.
        holder.tv_status.setText(orderRequest.status.code);
        holder.relParent.setOnClickListener(v -> {
            // Starting the screen needs a live Activity for startActivityForResult; with any other
            // context, or with a finishing Activity, the tap does nothing.
            if (cxt != null && cxt instanceof Activity && !((Activity) cxt).isFinishing()) {
                Intent intent = new Intent(cxt, DeliveryInfo.class);
                Bundle bundle = new Bundle();
                // The order and supplier go into the bundle wrapped in ObjectWrapperForBinder,
                // under the keys orderRequest and supplier.
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                // A null operationMode opens in "Request", as binding tolerated null. A Delivery
                // mode opens in "Assign", and any other mode opens in "Request".
                if (orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                    intent.putExtra("upsertDeliveryMode", "Assign");
                } else {
                    intent.putExtra("upsertDeliveryMode", "Request");
                }
                // putExtras adds the bundle's entries to the intent alongside the mode extra; the
                // request code lets the hosting Activity recognise the result.
                intent.putExtras(bundle);
                ((Activity) cxt).startActivityForResult(intent, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
            }
        });
    }


    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // A position past the end, or a null list, gives -1 instead of throwing.
        if (listItems != null && listItems.size() > position) {
            return listItems.get(position).articleOrderRequestID.intValue();
        } else {
            return -1;
        }
    }

    @Override
    public void clear() {
        // Only empties the list and sends no change notification, so the caller must notify the
        // adapter before the next layout.
        listItems.clear();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(OrderRequest differenceContent) {

    }

    @Override
    protected boolean checkValidity(OrderRequest myObject) {
        return true;
    }

    /**
     * Holds the card's text views and its tappable root, looked up once per inflated layout.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_order_no;
        private TextView tv_order_total;
        private TextView tv_pickupAddress_line;
        private TextView tv_deliveryAddress_line;
        private TextView tv_status;
        private TextView tv_due_date;
        private RelativeLayout relParent;

        MyViewHolder(View view) {
            super(view);
            tv_order_no = view.findViewById(R.id.tv_order_no);
            tv_order_total = view.findViewById(R.id.tv_order_total);
            tv_pickupAddress_line = (TextView) view.findViewById(R.id.tv_pickupAddress_line);
            tv_deliveryAddress_line = (TextView) view.findViewById(R.id.tv_deliveryAddress_line);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
            tv_due_date = (TextView) view.findViewById(R.id.tv_due_date);
            relParent = view.findViewById(R.id.relParent);

        }


    }
}
