/*
 * DiffUtil callback that compares an old and a new list of Tables for a RecyclerView adapter. Item
 * identity is keyed on articleOrderRequestID, and content equality uses Tables' equals.
 */
package com.braralin.www.begourmet.api;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import javax.annotation.Nullable;

public class TablesDiffCallBack extends DiffUtil.Callback {
    private List<Tables> newTables;
    private List<Tables> oldTables;

    /**
     * Takes the new list before the old one, which is the reverse of DiffUtil's old/new order, so
     * callers must pass the arguments in this order.
     */
    public TablesDiffCallBack(List<Tables> newTables, List<Tables> oldTables) {
        this.newTables = newTables;
        this.oldTables = oldTables;
    }

    @Override
    public int getOldListSize() {
        return oldTables.size();
    }

    @Override
    public int getNewListSize() {
        return newTables.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        if(oldTables.get(oldItemPosition).articleOrderRequestID != null && newTables.get(newItemPosition).articleOrderRequestID != null)
        {
            return oldTables.get(oldItemPosition).articleOrderRequestID.equals(newTables.get(newItemPosition).articleOrderRequestID);
        }
        if(oldTables.get(oldItemPosition).articleOrderRequestID == null && newTables.get(newItemPosition).articleOrderRequestID != null)
        {
            return false;
        }
        if(oldTables.get(oldItemPosition).articleOrderRequestID != null && newTables.get(newItemPosition).articleOrderRequestID == null)
        {
            return false;
        }
        return true;

    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Tables declares no equals override, so this is true only when both positions hold the
        // same instance.
        return oldTables.get(oldItemPosition).equals(newTables.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {

        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
