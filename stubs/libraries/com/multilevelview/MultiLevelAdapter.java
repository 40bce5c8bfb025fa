/*
 * Stand-in for the unpublished com.muditsen.multilevelrecyclerview:multilevelview library: the
 * adapter over the flat list of the tree's visible items; an item's view type is its level.
 */
package com.multilevelview;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.List;

public abstract class MultiLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerViewItem> items;

    @SuppressWarnings("unchecked")
    public MultiLevelAdapter(List<? extends RecyclerViewItem> items) {
        // Kept by reference: the subclass reads the same list that expanding fills.
        this.items = (List<RecyclerViewItem>) items;
        updatePositions();
    }

    List<RecyclerViewItem> getItems() {
        return items;
    }

    void updatePositions() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPosition(i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLevel();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
