/*
 * Base adapter for one flat list that mixes group rows and item rows. Subclasses classify each
 * element with isGroup. The base class maps that answer to view type 0 or 1, creates the matching
 * holder and calls the matching bind method with the holder, element and position. addAll, clear
 * and reload change the data list and send the matching change notices.
 */
package com.braralin.www.begourmet.api.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

public abstract class NestedRecyclerViewAdapter<T, VG extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int VIEW_TYPE_GROUP = 0;

    protected List<T> data = new ArrayList<>();

    /**
     * Copies the incoming list before appending, so later changes to the caller's list leave the
     * adapter unaffected, and null adds nothing. The notice uses the count from before the add.
     * For example, 3 rows plus 2 new ones gives notifyItemRangeInserted(3, 2).
     */
    public void addAll(List<T> dataList) {
        int currentCount = this.getItemCount();
        if(dataList != null){
            data.addAll( new ArrayList<>(dataList));
        }
        notifyItemRangeInserted(currentCount,this.getItemCount() - currentCount);
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * clear sends a full change notice first, and addAll then reports the new rows as an insert
     * starting at 0.
     */
    public void reload(List<T> dataList) {
        this.clear();
        this.addAll(dataList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 0 gets an item holder.
        return viewType == VIEW_TYPE_GROUP ? onCreateGroupViewHolder(parent): onCreateItemViewHolder(parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isGroup(data.get(position)) ? VIEW_TYPE_GROUP : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = data.get(position);
        if (isGroup(item)) {
            // The unchecked casts hold only if isGroup gives the same answer at bind time as when
            // the view type was computed.
            onBindGroupViewHolder((VG) holder,item, position);
        } else {
            onBindItemViewHolder((VH)holder, item, position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Combines a group id and a child id into one id by SHA-1 hashing both.
    protected long getUniqueId(long group, long child) {
        // The argument order matters, so (1, 2) and (2, 1) feed different bytes to the hash.
        // asLong keeps only the first eight bytes of the digest.
        return Hashing.sha1().newHasher().putLong(group).putLong(child).hash().asLong();
    }

    protected abstract boolean isGroup(T o);

    protected abstract VG onCreateGroupViewHolder(ViewGroup parent);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent);

    protected abstract void onBindGroupViewHolder(VG holder, T item, int position);

    protected abstract void onBindItemViewHolder(VH holder, T item,int position);
}
