/*
 * Binds a list of status filter items to checkboxes. Ticking or unticking one updates that item's
 * selected flag, marks filterChanged and asks the hosting Requests screen to filter again.
 * getSelected then returns the items currently chosen.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.StatusFilterItem;
import com.braralin.www.begourmet.ui.Requests;

import java.util.ArrayList;

public class RequestStatusFilterAdapter extends RecyclerView.Adapter<RequestStatusFilterAdapter.ViewHolder> {
    private ArrayList<StatusFilterItem> filterItems;
    private Context context;
    /**
     * Set to true by any toggle and never reset in this class, so whoever reads it decides when to
     * clear it.
     */
    public boolean filterChanged = false;

    public RequestStatusFilterAdapter(Context c, ArrayList<StatusFilterItem> filterItems) {
        this.filterItems = filterItems;
        this.context = c;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.status_filter_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        final StatusFilterItem classItem = filterItems.get(position);
        holder.cbFilter.setText(classItem.getTitle());
        // The old listener is removed before setChecked so that restoring a recycled checkbox's
        // state does not fire the previous item's listener, change its data or trigger a filter.
        holder.cbFilter.setOnCheckedChangeListener(null);
        holder.cbFilter.setChecked(classItem.isSelected());
        // The Context must be a Requests activity, or the cast fails on the first toggle.
        holder.cbFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            classItem.setSelected(isChecked);
            filterChanged = true;
            ((Requests) context).Filter();

        });
    }

    private void clearSelection() {
        for (int i = 0; i < this.filterItems.size(); i++) {
            this.filterItems.get(i).setSelected(false);
        }
        filterChanged = true;
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbFilter;
        private LinearLayout llMaster;
        ViewHolder(View v) {
            super(v);
            cbFilter = v.findViewById(R.id.cbFilter);
            llMaster = v.findViewById(R.id.llMaster);
        }
    }

    /**
     * Builds a new list of the selected items in list order; it is empty when none are selected.
     */
    public ArrayList<StatusFilterItem> getSelected() {
        ArrayList<StatusFilterItem> selectedItems = new ArrayList<StatusFilterItem>();
        for (int i = 0; i < filterItems.size(); i++)
            if (filterItems.get(i).isSelected())
                selectedItems.add(filterItems.get(i));
        return selectedItems;
    }
}
