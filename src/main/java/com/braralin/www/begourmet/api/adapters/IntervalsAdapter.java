/*
 * Lists date ranges as rows showing the day, the time span and an item count, with one range
 * selectable at a time. The selection is held in selectedItem and matched to rows by start date.
 * It is reported to the listener after every tap. BaseAdapter supplies the listItems storage.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.Util;

import java.util.List;

public class IntervalsAdapter extends BaseAdapter<DateRange, IntervalsAdapter.ViewHolder> {


    /**
     * This survives onNewData, so a new row with the same start date comes back highlighted.
     */
    public DateRange selectedItem = null;
    public OnSelectedValueChangeListener dateListener;
    private Context context;
    private Resources res;
    private AlertDialog alertDialog;
    private Session session;
    private User user;

    public IntervalsAdapter(Context c, List<DateRange> items, OnSelectedValueChangeListener dateListener) {
        super(items, c);

        this.dateListener = dateListener;
    }

    @Override
    protected boolean checkValidity(DateRange item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(DateRange item) {

    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_subscription_slot_detail, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DateRange dateInterval = listItems.get(position);

        // A range from 09:00 to 11:30 shows the weekday with day/month, then "09:00-11:30". A null
        // count shows as "0 items".
        holder.tv_date.setText(Util.formatDate(dateInterval.startDate, "EEE, dd/MM"));
        holder.tv_time_interval.setText(String.format("%s-%s", Util.formatDate(dateInterval.startDate, "HH:mm"), Util.formatDate(dateInterval.endDate, "HH:mm")));
        holder.tv_items_count.setText(String.format("%s items", dateInterval.count != null ? dateInterval.count : 0));
        holder.rel_parent.setOnClickListener((View v) -> selectDate(dateInterval));

        // Every bind sets the selected state either way, because a recycled view may still carry
        // the previous row's state.
        if (selectedItem != null && checkSelectedItem(dateInterval))
            holder.rel_parent.setSelected(true);
        else
            holder.rel_parent.setSelected(false);

    }

    /**
     * All rows are redrawn so the old highlight clears as the new one appears. The listener is
     * called only when one is set, and tapping the selected row selects it again.
     */
    public void selectDate(DateRange dateRange) {
        selectedItem = dateRange;
        notifyDataSetChanged();
        if (dateListener != null)
            dateListener.onSelectedValueChange(dateRange);
    }

    /**
     * Two ranges match when their start dates are equal, whatever their end dates. A null start
     * date on either side never matches.
     */
    private boolean checkSelectedItem(DateRange item) {
        if (selectedItem != null &&
                selectedItem.startDate != null &&
                item.startDate != null &&
                selectedItem.startDate.equals(item.startDate))
            return true;
        else
            return false;
    }

    @Override
    public void onNewData(List<DateRange> filteredModelList) {

        // The diff is taken against listItems before it is cleared and refilled in place, so
        // changes are dispatched as inserts, removals and moves rather than a full redraw.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(filteredModelList, listItems));
        listItems.clear();
        listItems.addAll(filteredModelList);
        diffResult.dispatchUpdatesTo(this);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_date;
        private TextView tv_time_interval;
        private TextView tv_items_count;
        private LinearLayout rel_parent;

        ViewHolder(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_time_interval = (TextView) view.findViewById(R.id.tv_time_interval);
            tv_items_count = (TextView) view.findViewById(R.id.tv_items_count);
            rel_parent = (LinearLayout) view.findViewById(R.id.rel_parent);
        }
    }
}
