/*
 * Edits a list of children's ages in a RecyclerView, one EditText per entry, through the listItems
 * held by BaseAdapter. When editable, each row's text watcher writes the typed value straight back
 * into the list at that row's position, so the list always holds the current input. readOnly
 * disables every field instead. Validation is a no-op: isValid always reports true.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;

import java.util.List;

public class ChildrenAgeAdapter extends BaseAdapter<Integer, ChildrenAgeAdapter.ViewHolder> {

    /**
     * Read only while binding, so changing it affects rows only after they are bound again.
     */
    public boolean readOnly;

    public ChildrenAgeAdapter(Context context,
                              List<Integer> listItems) {
        super(listItems, context);
    }

    @NonNull
    @Override
    public ChildrenAgeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_children_age, viewGroup, false);
        ChildrenAgeAdapter.ViewHolder vh = new ChildrenAgeAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ChildrenAgeAdapter.ViewHolder viewHolder, final int position) {

        Integer item = listItems.get(position);
        // The old watcher comes off before setText, so filling in the field neither writes into
        // the previous position nor fires for this one.
        if (viewHolder.watcher != null) {
            viewHolder.et_age.removeTextChangedListener(viewHolder.watcher);
            viewHolder.watcher = null;
        }
        // A null age shows as an empty field.
        viewHolder.et_age.setText(item != null ? item.toString() : "");

        // A read-only row gets no watcher, since the old one was already removed above.
        if (readOnly) {
            viewHolder.et_age.setEnabled(false);
        } else {
            // Each bind replaces the previous watcher, so a recycled field writes only into the
            // position it is currently bound to.
            viewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // non-numeric input is stored as 0
                    if (listItems != null && listItems.size() > position) {
                        listItems.set(position, s.toString().matches("\\d+") ? Integer.parseInt(s.toString()) : 0);
                    }
                }
            };
            viewHolder.et_age.addTextChangedListener(viewHolder.watcher);
            viewHolder.et_age.setEnabled(true);
        }
    }

    private void onTextChanged(Integer item, int position) {
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    protected boolean checkValidity(Integer item) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(Integer item) {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private EditText et_age;
        /**
         * Kept on the holder so the next bind can detach it.
         */
        private TextWatcher watcher;

        ViewHolder(View v) {
            super(v);
            et_age = (EditText) v.findViewById(R.id.et_age);
        }
    }
}
