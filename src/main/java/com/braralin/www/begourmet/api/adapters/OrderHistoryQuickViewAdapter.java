/*
 * Fills a list of past orders, one row per order, each showing the order number and time, a
 * heading, a logo, the total with currency and a colored status. The recycler view asks for row
 * views through onCreateViewHolder and fills them in onBindViewHolder, which reads only the order
 * at that position. Each row ID comes from the order's own ID, so rows keep their identity when
 * the list changes. Tapping a row passes its order to the listener given to the constructor, if
 * there is one.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderHistoryQuickViewAdapter extends BaseAdapter<OrderRequest, OrderHistoryQuickViewAdapter.MyViewHolder> {

    public Supplier supplier, partner;
    private BaseInterface<OrderRequest> listener;

    /**
     * The listener may be null; rows then ignore taps. Stable IDs are turned on here, which relies
     * on getItemId returning a distinct value for each order.
     */
    public OrderHistoryQuickViewAdapter(List<OrderRequest> listItems, Context cxt, BaseInterface<OrderRequest> listener) {
        super(listItems, cxt);
        this.listener = listener;
        this.setHasStableIds(true);
    }

    /**
     * Uses the order's ID narrowed to int, so every order needs a non-null ID, or unboxing throws
     * when the list is drawn.
     */
    @Override
    public long getItemId(int position) {
        return listItems.get(position).articleOrderRequestID.intValue();
    }

    /**
     * Looks up every row widget once, so binding only sets values.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_organization_title, tv_date, tv_order_detail, tv_status, tv_operation_mode;
        private ImageView iv_logo;
        private LinearLayout relParent;

        MyViewHolder(View itemView) {
            super(itemView);
            this.tv_organization_title = (TextView) itemView.findViewById(R.id.tv_organization_title);
            this.iv_logo = (ImageView) itemView.findViewById(R.id.iv_logo);
            this.tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            this.tv_order_detail = (TextView) itemView.findViewById(R.id.tv_order_detail);
            this.tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            this.tv_operation_mode = (TextView) itemView.findViewById(R.id.tv_operation_mode);
            this.relParent = (LinearLayout) itemView.findViewById(R.id.relParent);
            // These assign the adapter's inherited res and user fields, not holder fields, so each
            // new holder refreshes them from its view and the session.
            res = itemView.getResources();
            user = new Session(cxt).getUser();
        }

    }

    /**
     * Validation hooks the base adapter requires. Here checkValidity always reports false, isValid
     * always reports true and removeValidationMessage does nothing.
     */
    @Override
    protected boolean checkValidity(OrderRequest entity) {
        return false;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_history_quick_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final OrderRequest item = listItems.get(position);

        //Plotting values to UI
        holder.tv_date.setText(String.format("Order #%s - %s", item.articleOrderRequestID, Util.formatDate(Util.dateAsUTC(item.timeStamp), "dd/MM/yy @ HH:mm")));

        //Set organization title
        String organizationTitle = "";
        if (item.organization != null) {
            organizationTitle = item.organization.title;
        }

        if (item.operationMode != null) {

            switch (item.operationMode) {

                case "Accommodation":
                    organizationTitle = "B&B";
                    break;

                case "Pickup":
                    organizationTitle = "Pickup";
                    break;

                case "Delivery":
                    organizationTitle = "Delivery";
                    break;

                case "Room-service":
                    organizationTitle = "Room-service";
                    break;

                case "Pre-order":
                    organizationTitle = "Pre-order";
                    break;

                case "Order":
                    organizationTitle = "Order";
                    break;

                case "Office":
                    organizationTitle = "Office";
                    break;

                case "Minibar":
                    organizationTitle = "Minibar";
                    break;

                case "Pool-Beach":
                    organizationTitle = "Pool-Beach";
                    break;
            }

        }

        holder.tv_organization_title.setText(organizationTitle);

        //Check organization
        if (item.organization != null && item.organization.logo != null) {

            //Image logo
            Picasso.get()
                    .load(item.organization.logo)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_logo);

        } else {

            //Set placeholder
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_logo);

        }

        // Without a currency the code part is empty, so the text ends with a space after the
        // amount.
        holder.tv_order_detail.setText(String.format("Total: %s %s", Util.formatValue(item.total), (item.currency != null) ? item.currency.code : ""));
        holder.tv_status.setText((item.status != null) ? item.status.code : "");

        //Set statuses color
        if (item.status != null && item.status.code != null) {

            switch (item.status.code) {
                case "Pending":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.pending));
                    break;

                case "Assigned":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.assigned));
                    break;

                case "Processed":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.processed));
                    break;

                case "Committed":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.committed));
                    break;

                case "Canceled":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.canceled));
                    break;

                case "Processing":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.processing));
                    break;

                case "PickedUp":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.pickedUp));
                    break;

                case "Delivered":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.delivered));
                    break;

                case "Accepted":
                    holder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.accepted));
                    break;
            }

        }

        // Captures the bound order, so a tap reports the order shown in that row when it was
        // bound.
        holder.relParent.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSelect(item);
            }
        });

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(OrderRequest entity) {

    }
}
