/*
 * Lists pending orders with date, status, amount, order number, phone and customer name, and opens
 * PendingOrderDetails for a tapped order. onNewData diffs the new list against the current one
 * with PendingOrdersDiffCallBack and dispatches the changes, and the payload overload of
 * onBindViewHolder refreshes only the fields named in a change payload. IDs are stable, taken from
 * each order's articleOrderRequestID.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.PendingOrdersDiffCallBack;
import com.braralin.www.begourmet.api.adapters.viewHolders.MyViewHolder;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PendingOrderDetails;
import com.braralin.www.begourmet.utils.Util;

import java.util.List;

public class PendingOrdersAdapter extends RecyclerView.Adapter<MyViewHolder> {

    private List<OrderRequest> listItems;
    private Context cxt;
    User user;
    public PendingOrdersAdapter(List<OrderRequest> listItems, Context cxt){

        this.listItems = listItems;
        this.cxt = cxt;
        // Stable IDs rely on getItemId returning the order ID for each position.
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pending_order, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final OrderRequest order = listItems.get(position);
        // The timestamp is formatted as day.month.year hour:minute, for example "05.03.2024
        // 14:30".
        holder.date.setText(String.format("Date: %s",Util.formatDate(order.timeStamp, "dd.MM.yyyy HH:mm")));
        holder.status.setText(String.format("Status: %s",order.status.code));
        holder.amount.setText(String.format("Amount: %s",Util.formatValue(order.total)));
        holder.orderID.setText(String.format("Order: %s",order.articleOrderRequestID.toString()));
        holder.phone.setText(((order.user == null || order.user.phone == null)? "" : order.user.phone));
        // Shows only the first letter of the last name; an empty or null last name shows no
        // initial.
        holder.name.setText(String.format("Name: %s", displayName(order.user)));
        // The order's article lines go under "articles" and its status code under "status", each
        // wrapped in ObjectWrapperForBinder.
        holder.relParent.setOnClickListener(v -> {
            Intent i = new Intent(cxt, PendingOrderDetails.class);
            Bundle b = new Bundle();
            b.putBinder("articles", new ObjectWrapperForBinder(order.articleOrderRequestDetails));
            b.putBinder("status", new ObjectWrapperForBinder(order.status.code));
            i.putExtras(b);
            cxt.startActivity(i);


        });

        holder.setVisibility(order.visible, position);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position, final List<Object> payloads) {
        // With no payload, the base class runs the full two-argument bind.
        if (payloads.isEmpty())
            super.onBindViewHolder(holder, position, payloads);
        else {
            // Only the first payload is read, and it is expected to be a Bundle whose keys name
            // the fields that changed.
            Bundle o = (Bundle)payloads.get(0);
            for (String key : o.keySet()) {
                // The name is rebuilt from the order at this position in listItems.
                if (key.equals("name"))
                    holder.name.setText(String.format("Name: %s", displayName(listItems.get(position).user)));
                if (key.equals("phone"))
                    holder.phone.setText("0700000000");
            }

        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {

        return listItems.get(position).articleOrderRequestID.intValue();
    }

    private static String displayName(User u) {
        if (u == null)
            return "";
        String initial = (u.lastName == null || u.lastName.isEmpty()) ? "" : u.lastName.substring(0, 1);
        // A user with first name "Ana" and last name "Ionescu" gives "Ana I".
        return u.firstName + " " + initial;
    }

    public void onNewData(final List<OrderRequest> list) {
        // The diff compares the new list with the current listItems before they are replaced, and
        // the list is then refilled in place.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new PendingOrdersDiffCallBack(list, listItems));
        result.dispatchUpdatesTo(this);
        this.listItems.clear();
        this.listItems.addAll(list);
    }
}
