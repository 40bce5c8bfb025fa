/*
 * Stand-in for the unpublished com.muditsen.multilevelrecyclerview:multilevelview library: a
 * RecyclerView over a MultiLevelAdapter whose toggleItemsGroup shows an item's children below it,
 * or takes them away with all their open descendants.
 */
package com.multilevelview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.List;

public class MultiLevelRecyclerView extends RecyclerView {

    public MultiLevelRecyclerView(Context context) {
        this(context, null);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void toggleItemsGroup(int position) {
        MultiLevelAdapter adapter = (MultiLevelAdapter) getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        List<RecyclerViewItem> items = adapter.getItems();
        RecyclerViewItem item = items.get(position);
        if (item.isExpanded()) {
            int end = position + 1;
            while (end < items.size() && items.get(end).getLevel() > item.getLevel()) {
                items.get(end).setExpanded(false);
                end++;
            }
            items.subList(position + 1, end).clear();
            item.setExpanded(false);
            adapter.updatePositions();
            adapter.notifyItemRangeRemoved(position + 1, end - position - 1);
        } else if (item.hasChildren()) {
            items.addAll(position + 1, item.getChildren());
            item.setExpanded(true);
            adapter.updatePositions();
            adapter.notifyItemRangeInserted(position + 1, item.getChildren().size());
        }
        adapter.notifyItemChanged(position);
    }
}
