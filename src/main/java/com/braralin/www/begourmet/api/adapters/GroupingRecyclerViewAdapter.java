/*
 * Flattens a list of items into RecyclerView rows and inserts a header row wherever a
 * subclass-defined boundary falls between neighbouring items. Headers live in a SparseArray keyed
 * by adapter position, and items stay in a plain list. Each adapter position is either a header
 * key or a data index shifted back by the headers above it. Adding builds headers for the new
 * items only, while removing rebuilds every header from scratch. Subclasses supply the boundary
 * test, the header value and the view holders for both row kinds.
 */
package com.braralin.www.begourmet.api.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

abstract public class GroupingRecyclerViewAdapter<T, G, VH extends RecyclerView.ViewHolder, VG extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header rows use view type 0 and item rows use 1, and onCreateViewHolder routes each code to
     * the matching holder.
     */
    protected static final int VIEW_TYPE_GROUP = 0;

    /**
     * Keys are adapter positions, not data indexes, so each key already counts the headers placed
     * above it.
     */
    protected SparseArray<G> groups = new SparseArray<>();
    protected List<T> data;

    public GroupingRecyclerViewAdapter() {
        this.data = new ArrayList<>();
    }

    abstract protected boolean shouldCreateGroup(T previous, T current);

    abstract protected G createGroup(T data);

    abstract protected VH onCreateGroupItemViewHolder(ViewGroup parent);

    abstract protected void onBindGroupItemViewHolder(VH viewHolder, T data, int position);

    abstract protected VG onCreateGroupViewHolder(ViewGroup parent);

    abstract protected void onBindGroupViewHolder(VG viewHolder, G group, int position);

    public void addAll(List<T> listT){
        int currentSize = getItemCount();

        int oldDataSize = data.size();

        data.addAll(new ArrayList<>(listT));

        // Only indexes from the old size onward are examined, so existing headers keep their keys,
        // and the first new item is compared with the last old one. The key i + groups.size() is
        // the data index plus the headers placed so far. For data [a, b, c] with boundaries before
        // a and c, a gets key 0 and c gets 2 + 1 = 3, giving the rows header, a, b, header, c.
        for (int i = oldDataSize; i < data.size(); ++i) {
            T datum = data.get(i);
            if (shouldCreateGroup(i)) {
                groups.put(i + groups.size(), createGroup(datum));
            }
        }

        notifyItemRangeInserted(currentSize, getItemCount() - currentSize);
    }

    public void clear(){
        data.clear();
        groups.clear();
        notifyDataSetChanged();
    }

    public void reload(List<T> listT){
        clear();
        addAll(listT);
    }

    /**
     * Removing an item shifts every later position, so all header keys are discarded and
     * recomputed over the whole list before a full redraw. remove drops only the first element
     * equal to the object.
     */
    public void delete(T object) {
        groups.clear();
        data.remove(object);
        for (int i = 0; i < data.size(); ++i) {
            T datum = data.get(i);
            if (shouldCreateGroup(i)) {
                groups.put(i + groups.size(), createGroup(datum));
            }
        }
        notifyDataSetChanged();
    }

    public void deleteItems(List<T> objects) {
        groups.clear();
        for (T object : objects)
            data.remove(object);

        for (int i = 0; i < data.size(); ++i) {
            T datum = data.get(i);
            if (shouldCreateGroup(i)) {
                groups.put(i + groups.size(), createGroup(datum));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_GROUP ? onCreateGroupViewHolder(parent) : onCreateGroupItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (isGroupPosition(position)) {
            onBindGroupViewHolder((VG) viewHolder, groups.get(position), position);
        } else {
            T data = getData(position);
            // getData returns null for a position it cannot map to an item, and in that case the
            // row is left unbound.
            if (data != null) {
                onBindGroupItemViewHolder((VH) viewHolder, data, position);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isGroupPosition(position) ? VIEW_TYPE_GROUP : 1;
    }

    @Override
    public int getItemCount() {
        return groups.size() + data.size();
    }

    protected boolean shouldCreateGroup(int position) {
        if (position == 0) {
            return true;
        }

        T prevData = data.get(position - 1);
        T data = this.data.get(position);
        // A null on either side forces a boundary, so the subclass test never receives null. The
        // first item always opens a group.
        return prevData == null || data == null || shouldCreateGroup(prevData, data);
    }

    protected boolean isGroupPosition(int position) {
        return groups.get(position) != null;
    }

    protected T getData(int position) {
        int index = getDataPosition(position);
        return index >= -1 && index <= data.size() - 1 ? data.get(index) : null;
    }

    protected int getDataPosition(int position) {
        // Header positions have no data index and report -1.
        if (isGroupPosition(position)) {
            return -1;
        }

        // subtract the group headers placed at or before this adapter position
        int offset = 0;
        // SparseArray keeps its keys in ascending order, so the scan can stop at the first key
        // past the position.
        for (int i = 0; i < groups.size(); ++i) {
            if (groups.keyAt(i) > position) {
                break;
            }

            offset -= 1;
        }

        // With header keys 0 and 3, position 4 gives 4 - 2 = 2, which is the third item.
        return position + offset;
    }

    /**
     * Hashes both longs in order with SHA-1 and keeps the first 64 bits of the digest, so the same
     * pair in the same order always gives the same id.
     */
    protected long getUniqueId(long firstId, long secondId) {
        return Hashing.sha1().newHasher().putLong(firstId).putLong(secondId).hash().asLong();
    }
}
