/*
 * Caches the date, status, amount, order ID, phone and name views of an order row with its root
 * LinearLayout. It hides a row by making that root GONE and also shrinking it to zero size.
 */
package com.braralin.www.begourmet.api.adapters.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;

public final class MyViewHolder extends RecyclerView.ViewHolder {
    public final TextView date;
    public final TextView status;
    public final TextView amount;
    public final TextView orderID;
    public final TextView phone;
    public final TextView name;

    public final LinearLayout relParent;

    public MyViewHolder(View view) {
        super(view);
        date = (TextView) view.findViewById(R.id.tvDate);
        status = (TextView) view.findViewById(R.id.tvStatus);
        amount = (TextView) view.findViewById(R.id.tvAmount);
        orderID = (TextView) view.findViewById(R.id.tvOrderID);
        phone = (TextView) view.findViewById(R.id.tvPhone);
        name = (TextView) view.findViewById(R.id.tvName);
        relParent = (LinearLayout) view.findViewById(R.id.relParent);

    }

    public void setVisibility(boolean isVisible, int pos) {
        // The cast holds only while relParent is the item root placed by the RecyclerView; a
        // nested view would carry another LayoutParams type.
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) relParent.getLayoutParams();
        if (isVisible) {
            // Both dimensions are reset here because a recycled holder may still hold the 0x0 size
            // set when it last showed a hidden item.
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;
            relParent.setVisibility(View.VISIBLE);
        } else {
            // Collapse the row so a hidden item takes no space in the list
            relParent.setVisibility(View.GONE);
            param.height = 0;
            param.width = 0;
        }
        // Reapplying the params triggers a relayout, so the size change takes effect.
        relParent.setLayoutParams(param);
    }
}
