/*
 * Shows filter items as checkboxes and writes each tick back into its FilterItem. In
 * single-selection mode, every tick clears all items first and then redraws the list, so at most
 * one stays selected. Any change sets filterChanged, and getSelected collects the items currently
 * selected.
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
import com.braralin.www.begourmet.api.FilterItem;

import java.util.ArrayList;
import java.util.Random;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    private int count = 0;
    private ArrayList<FilterItem> filterItems;
    private Context context;
    private Random mRandom = new Random();
    private boolean singleSelection = false;
    /**
     * Set to true by any checkbox change or clearSelection. No code shown here ever sets it back
     * to false.
     */
    public boolean filterChanged = false;

    public FilterAdapter(Context context, ArrayList<FilterItem> filterItems, boolean singleSelection) {
        this.filterItems = filterItems;
        this.context = context;
        this.singleSelection = singleSelection;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final FilterItem item = filterItems.get(position);
        holder.cbFilter.setText(item.getTitle());
        // detach the recycled holder's listener so setChecked doesn't update the previously bound item
        holder.cbFilter.setOnCheckedChangeListener(null);
        holder.cbFilter.setChecked(item.isSelected());

        if (singleSelection) {
            // For example, with A selected, ticking B clears A and B, sets B, and redraws so only
            // B shows a tick. Unticking B leaves nothing selected.
            holder.cbFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The other visible checkboxes are rebound, so they lose their check mark too.
                clearSelection();
                item.setSelected(isChecked);
                filterChanged = true;
                notifyDataSetChanged();
            });
        } else {
            // Multi-select only updates the bound item, so no redraw is needed.
            holder.cbFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.setSelected(isChecked);
                filterChanged = true;
            });
        }
    }

    /**
     * Resets every item, including off-screen ones, and marks the filter as changed.
     */
    private void clearSelection() {
        for (int i = 0; i < filterItems.size(); i++) {
            filterItems.get(i).setSelected(false);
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

        ViewHolder(View itemView) {
            super(itemView);
            cbFilter = itemView.findViewById(R.id.cbFilter);
            llMaster = itemView.findViewById(R.id.llMaster);
        }
    }

    /**
     * Returns a new list in adapter order holding the selected items themselves. It is empty when
     * nothing is selected.
     */
    public ArrayList<FilterItem> getSelected() {
        ArrayList<FilterItem> selected = new ArrayList<>();
        for (int i = 0; i < filterItems.size(); i++) {
            if (filterItems.get(i).isSelected()) {
                selected.add(filterItems.get(i));
            }
        }
        return selected;
    }
}
