/*
 * Base adapter for interval lists in which each item is shown as one of four row kinds: gap,
 * detail, hidden or plain. Subclasses choose the kind through three predicates and supply a create
 * and a bind method for each kind. getItemViewType and onBindViewHolder ask the predicates in the
 * same order, so each holder is bound as the kind it was created for. Items sit in a single list
 * with no extra rows.
 */
package com.braralin.www.begourmet.api.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

abstract public class IntervalsRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> data;

    public IntervalsRecyclerViewAdapter() {
        this.data = new ArrayList<>();
    }

    /**
     * These predicates must give the same answer for the same item and position across the type
     * and bind calls, or a holder is bound as the wrong kind.
     */
    abstract protected boolean isGap(T data, int position);

    abstract protected boolean isDetail(T data, int position);

    abstract protected boolean isHidden(T data, int position);

    abstract protected VH onCreateGapViewHolder(ViewGroup parent);

    abstract protected VH onCreateHiddenViewHolder(ViewGroup parent);

    /**
     * Overloads the framework's two-argument method and creates plain rows.
     */
    abstract protected VH onCreateViewHolder(ViewGroup parent);

    abstract protected void onBindGapViewHolder(VH viewHolder, T data, int position);

    abstract protected void onBindHiddenViewHolder(VH viewHolder, T data, int position);

    abstract protected void onBindDetailViewHolder(VH viewHolder, T data, int position);

    abstract protected void onBindViewHolder(VH viewHolder, T data, int position);

    abstract protected VH onCreateDetailViewHolder(ViewGroup parent);

    /**
     * The inserted range starts at the old count and spans the new items: 5 rows plus 3 added
     * notifies positions 5 to 7.
     */
    public void addAll(List<T> listT){
        int currentSize = getItemCount();

        data.addAll(new ArrayList<>(listT));

        notifyItemRangeInserted(currentSize, getItemCount() - currentSize);
    }

    public void clearAll(){
        data.clear();
        notifyDataSetChanged();
    }

    public void reload(List<T> listT){
        clearAll();
        addAll(listT);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The codes come from getItemViewType, and any code other than 1, -1 or 2 gets a plain
        // row.
        switch (viewType) {
            case 1 :
                viewHolder = onCreateGapViewHolder(parent);
                break;
            case -1 :
                viewHolder = onCreateHiddenViewHolder(parent);
                break;
            case 2 :
                viewHolder = onCreateDetailViewHolder(parent);
                break;
            default :
                viewHolder = onCreateViewHolder(parent);

        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        T data = this.data.get(position);
        // Gap takes precedence over detail, and detail over hidden: an item that is both hidden
        // and detail gets code 2.
        if (isGap(data, position)) {
            return 1;
        } else if (isDetail(data, position)) {
            return 2;
        } else if (isHidden(data, position)) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        T data = this.data.get(position);
        if (isGap(data, position)) {
            onBindGapViewHolder((VH) viewHolder, data, position);
        } else if (isDetail(data, position)) {
            onBindDetailViewHolder((VH) viewHolder, data, position);
        } else if (isHidden(data, position)) {
            onBindHiddenViewHolder((VH) viewHolder, data, position);
        } else {
            onBindViewHolder((VH) viewHolder, data, position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Hashes both longs in order with SHA-1 and keeps the first 64 bits, so the same pair in the
     * same order always yields the same id.
     */
    protected long getUniqueId(long firstId, long secondId) {
        return Hashing.sha1().newHasher().putLong(firstId).putLong(secondId).hash().asLong();
    }
}
