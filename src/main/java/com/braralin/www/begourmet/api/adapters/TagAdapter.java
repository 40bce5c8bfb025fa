/*
 * Shows a list of tag strings, either as plain labels or, when a change listener is given, as
 * checkboxes allowing one tag to be selected at a time. The selection is a single string in
 * selectedItem. Clicking a box updates it, reports it to the listener and rebinds every row, and
 * each bind sets the box's checked state from that string. onNewData swaps in a new list with a
 * DiffUtil-computed update.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder>  {

    private Context context;
    private List<String> items;
    private Session session;
    private Resources res;
    private AlertDialog alertDialog;
    /**
     * Public so callers can read or preset the selection; rows are compared to it with equals, so
     * duplicate tag strings show as checked together.
     */
    public  String selectedItem;
    private OnSelectedValueChangeListener listener;


    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_title;
        private CheckBox checkBox;
        private LinearLayout rel_parent;

        ViewHolder(View v) {
            super(v);

            tv_title = v.findViewById(R.id.tv_title);
            checkBox = v.findViewById(R.id.checkbox);
            rel_parent = v.findViewById(R.id.rel_parent);
        }

    }

    public TagAdapter(Context context, List<String> items) {
        this.items = items;
        res = context.getResources();
        this.context = context;
        session = new Session(context);
    }

    /**
     * Supplying a listener switches rows to the selectable layout and enables the checkbox
     * handling in onBindViewHolder.
     */
    public TagAdapter(Context context, List<String> items, OnSelectedValueChangeListener listener) {
        this(context, items);
        this.listener = listener;
    }

    @Override
    public TagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(listener == null ? R.layout.item_tag : R.layout.item_tag_selectable, parent, false);

        return new TagAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull TagAdapter.ViewHolder holder, final int position) {

        final String tag = items.get(position);

        if (holder.tv_title != null)
            holder.tv_title.setText(tag);
        if (holder.checkBox != null)
            holder.checkBox.setText(tag);

        if (listener != null) {
            if (holder.checkBox != null) {

                holder.checkBox.setOnClickListener(v -> {

                    // Checking a box makes its tag the selection, replacing any other; unchecking
                    // clears the selection only if this tag was the selected one.
                    if (((CheckBox) v).isChecked()) {
                        if (!checkSelectedItem(tag)) {
                            selectedItem = tag;
                        }
                    } else {
                        if(checkSelectedItem(tag)) {
                            selectedItem = null;
                        }
                    }

                    if(listener != null)
                        listener.onSelectedValueChange(selectedItem);

                    //notify data set must be the last instruction
                    notifyDataSetChanged();
                });

                // Checked state is set on every bind because recycled views keep the state of the
                // row they last showed.
                if (selectedItem != null && checkSelectedItem(tag)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    private boolean checkSelectedItem(String tag) {
        return selectedItem != null && tag.equals(selectedItem);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onNewData(List<String> newItems) {
        // The diff is computed against the current contents before they are cleared, so newItems
        // must be a different list object from items; after the copy the changes are dispatched as
        // item-level updates.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallBack(newItems, items));
        items.clear();
        items.addAll(newItems);
        result.dispatchUpdatesTo(TagAdapter.this);
    }

    public long getItemId(int position) {
        final String value = items.get(position);
        return getUniqueId(position, position);
    }

    /**
     * Feeds both values into a SHA-1 hasher and returns the first eight bytes of the digest as a
     * long; getItemId passes the position for both arguments.
     */
    protected long getUniqueId(long first, long second) {
        return Hashing.sha1().newHasher().putLong(first).putLong(second).hash().asLong();
    }

}
