/*
 * Shows the article lines of one order with name, status, total and quantity. Tapping a line whose
 * status code is not "Committed" opens PendingOrderElements with that line object placed in the
 * Intent's Bundle. IDs are stable and taken from each line's detail ID.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PendingOrderElements;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;

import java.util.List;

public class PendingOrderDetailsAdapter extends RecyclerView.Adapter<PendingOrderDetailsAdapter.MyViewHolder> {

    private List<ArticleOrderRequestDetails> listItems;
    private Resources res;
    private Context cxt;
    /**
     * User from the session, reloaded whenever a view holder is created.
     */
    User user;
    class MyViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView status;
        private TextView amount;
        private TextView quantity;
        private SwipeLayout relParent;

        MyViewHolder(View itemView) {
            super(itemView);
            status = (TextView) itemView.findViewById(R.id.tvStatus);
            amount = (TextView) itemView.findViewById(R.id.tvAmount);
            quantity = (TextView) itemView.findViewById(R.id.tvQuantity);
            name = (TextView) itemView.findViewById(R.id.tvName);
            relParent = (SwipeLayout)itemView.findViewById(R.id.relParent);
            // Each new holder writes the adapter's res and user fields, reading the session
            // through the adapter's context.
            res = itemView.getResources();
            Session session = new Session(cxt);
            user = session.getUser();

        }
    }

    public PendingOrderDetailsAdapter(List<ArticleOrderRequestDetails> listItems, Context cxt){

        this.listItems = listItems;
        this.cxt = cxt;
        // Stable IDs rely on getItemId returning the line's articleOrderRequestDetailID.
        setHasStableIds(true);
    }

    @Override
    public PendingOrderDetailsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pending_order_details, parent, false);

        return new PendingOrderDetailsAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PendingOrderDetailsAdapter.MyViewHolder holder, final int position) {
        final ArticleOrderRequestDetails order = listItems.get(position);
        holder.status.setText(String.format("Status: %s", order.status.code));
        holder.amount.setText(String.format("Total: %s",Util.formatValue(order.total)));
        holder.name.setText(String.format("%s",order.article.title));
        holder.quantity.setText(String.format("Quantity: %s",order.quantity));
        holder.relParent.setOnClickListener(v -> {
            // The status check runs at tap time against the captured line, so "Committed" lines
            // ignore taps.
            if (!order.status.code.equals("Committed")) {
                Intent i = new Intent(cxt, PendingOrderElements.class);
                Bundle b = new Bundle();
                // The line is wrapped in ObjectWrapperForBinder and stored as a binder under
                // "orderRequestDetails".
                b.putBinder("orderRequestDetails", new ObjectWrapperForBinder(order));
                i.putExtras(b);
                cxt.startActivity(i);
            }            });
    }

    @Override
    public long getItemId(final int position) {

        // The detail ID is narrowed to int before widening to long.
        return listItems.get(position).articleOrderRequestDetailID.intValue();
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
