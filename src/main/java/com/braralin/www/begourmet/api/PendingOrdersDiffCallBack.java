/*
 * Tells RecyclerView's DiffUtil how two lists of pending order requests differ, so that only
 * changed rows are updated. Item identity needs the order request id, the visible flag and the
 * status code to match. Content equality is left to OrderRequest.equals.
 */
package com.braralin.www.begourmet.api;

import androidx.recyclerview.widget.DiffUtil;

import com.braralin.www.begourmet.api.entities.OrderRequest;

import java.util.List;

import javax.annotation.Nullable;

public class PendingOrdersDiffCallBack extends DiffUtil.Callback {

    private List<OrderRequest> oldPendingOrderToReplaces;
    private List<OrderRequest> newPendingOrderToReplaces;

    /**
     * The new list is the first argument and the old list the second, the reverse of the field
     * order.
     */
    public PendingOrdersDiffCallBack(List<OrderRequest> newPendingOrderToReplaces, List<OrderRequest> oldPendingOrderToReplaces) {
        this.newPendingOrderToReplaces = newPendingOrderToReplaces;
        this.oldPendingOrderToReplaces = oldPendingOrderToReplaces;


    }

    @Override
    public int getOldListSize() {
        return oldPendingOrderToReplaces.size();
    }

    @Override
    public int getNewListSize() {
        return newPendingOrderToReplaces.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // A change in visibility or status code makes DiffUtil treat the row as removed and
        // reinserted rather than changed. Both status fields must be non-null.
        return oldPendingOrderToReplaces.get(oldItemPosition).articleOrderRequestID
                .equals(newPendingOrderToReplaces.get(newItemPosition).articleOrderRequestID)
                &&
                oldPendingOrderToReplaces.get(oldItemPosition).visible
                .equals(newPendingOrderToReplaces.get(newItemPosition).visible)
                &&
                oldPendingOrderToReplaces.get(oldItemPosition).status.code
                .equals(newPendingOrderToReplaces.get(newItemPosition).status.code);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Only reached for pairs that areItemsTheSame accepted.
        return oldPendingOrderToReplaces.get(oldItemPosition)
                .equals(newPendingOrderToReplaces.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base implementation returns null, so changed rows get a full rebind with no partial
        // payload.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
