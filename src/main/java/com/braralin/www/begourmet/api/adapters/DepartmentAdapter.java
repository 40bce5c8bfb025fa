/*
 * Shows suppliers as checkbox rows and keeps one selected organization ID at a time, which it
 * reports to an OnSelectedValueChangeListener. Two lists are kept: the inherited listItems, which
 * is what is displayed, and allItems, an unfiltered copy that the filter searches. Because of
 * this, addAll and onNewData refresh both lists. A click stores the choice in selectedDepartmentID
 * and rebinds every row, and onBindViewHolder works out each checkbox's state from that single
 * field.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;

import java.util.ArrayList;
import java.util.List;

public class DepartmentAdapter extends BaseAdapter<Supplier, DepartmentAdapter.ViewHolder> implements Filterable {
    private List<Supplier> allItems = new ArrayList<>();

    /**
     * Organization ID of the checked row, or null when none is checked. It is public, so callers
     * can set it before binding to preselect a row.
     */
    public Integer selectedDepartmentID;

    private OnSelectedValueChangeListener listener;

    @Override
    protected boolean checkValidity(Supplier entity) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(Supplier entity) {

    }

    public DepartmentAdapter(Context context, List<Supplier> objects, OnSelectedValueChangeListener listener) {
        super(objects, context);
        this.listener = listener;
        // allItems is a separate list used for filtering and diffing. When objects is null it
        // stays empty, so every filter then yields an empty list.
        if (objects != null) {
            allItems = new ArrayList<>(objects);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_department, parent, false);
        DepartmentAdapter.ViewHolder vh = new DepartmentAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Supplier item = listItems.get(position);

        holder.btn_department.setText(item.title);
        // The click listener is replaced on every bind, so it always closes over the item now in
        // this row. After the click, isChecked is the new state: unchecking sends null and clears
        // the selection, while checking sends item.organizationID.
        holder.btn_department.setOnClickListener(v -> {

            Integer department = ((CheckBox)v).isChecked() ? item.organizationID : null;
            this.selectedDepartmentID = department;

            if (this.listener != null) {
                this.listener.onSelectedValueChange(department);
            }

            // Rebinding all rows unchecks whichever row held the previous selection, because each
            // bind compares against selectedDepartmentID.
            notifyDataSetChanged();
        });

        // check the Department, if it is equal to selected restaurant
        if(selectedDepartmentID != null && selectedDepartmentID.equals(item.organizationID)) {
            holder.btn_department.setChecked(true);
        } else {
            holder.btn_department.setChecked(false);
        }

        // if this is department is the last index
        if (position == listItems.size() -1) {
            // hide separator
            holder.rl_separator.setVisibility(View.GONE);
        } else {
            holder.rl_separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row IDs come from organizationID, so rows with the same organization share an ID.
     */
    @Override
    public long getItemId(int position) {
        return listItems.get(position).organizationID.intValue();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox btn_department;
        private View rl_separator;

        ViewHolder(View itemView) {
            super(itemView);

            btn_department = itemView.findViewById(R.id.btn_department);
            rl_separator = itemView.findViewById(R.id.rl_separator);
        }
    }

    @Override
    public void addAll(List<Supplier> departments) {
        // allItems is replaced with a fresh copy, so later filter queries search the new set.
        super.addAll(departments);
        allItems = new ArrayList<>(departments);
    }

    @Override
    public void onNewData(List<Supplier> items) {
        super.onNewData(items);

        // The diff compares the new items against allItems before allItems is overwritten; after
        // clear() the old contents would be gone. The updates are dispatched to this adapter.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(items, allItems));
        allItems.clear();
        allItems.addAll(items);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence s) {

                String search = s.toString();
                FilterResults results = new FilterResults();

                // An empty query restores a copy of the full list. Otherwise matching is a
                // case-insensitive substring test on the whole query, so "pi" matches "Pizza
                // Place".
                if (search.isEmpty()) {
                    results.values = new ArrayList<>(allItems);
                } else {
                    search.trim().split(" ");
                    List<Supplier> filteredList= new ArrayList<>();
                    for (Supplier department : allItems) {
                        if (department.title.toLowerCase().contains(search.toLowerCase())) {
                            filteredList.add(department);
                        }
                    }
                    results.values = filteredList;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence s, FilterResults results) {
                // Only the shown list is replaced; allItems is kept, which lets a later empty
                // query bring every row back.
                listItems = (ArrayList<Supplier>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
