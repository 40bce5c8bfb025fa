/*
 * Shows suppliers as checkboxes that work as a single choice: selectedItem holds at most one
 * supplier, and rows are matched to it by organizationID. A click updates that choice and sends it
 * to the listener, possibly as null. It then rebinds all rows so only the matching box stays
 * checked.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SupplierCheckboxAdapter extends BaseAdapter<Supplier, SupplierCheckboxAdapter.ViewHolder> {

    public Supplier selectedItem = null;
    private OnSelectedValueChangeListener listener;

    public SupplierCheckboxAdapter(Context context, List<Supplier> models, OnSelectedValueChangeListener listener) {
        super (models, context);
        this.listener = listener;
    }


    @NonNull
    @Override
    public SupplierCheckboxAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_box, parent, false);
        return new SupplierCheckboxAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SupplierCheckboxAdapter.ViewHolder holder, int position) {
        Supplier model = listItems.get(position);

        holder.checkbox.setText(model.title);
        holder.checkbox.setOnClickListener(view -> {
            // The box's state after the click decides the result. Checked selects this supplier
            // unless its id already matches; unchecked clears the choice only if this row held it.
            if(((CheckBox)view).isChecked()) {
                if(!checkSelectedItem(model)) {
                    selectedItem = model;
                }
            } else if(checkSelectedItem(model)) {
                selectedItem = null;
            }

            if(listener != null)
                listener.onSelectedValueChange(selectedItem);

            // Redraws every row so the box of the previously chosen supplier is unchecked.
            notifyDataSetChanged();
        });

        if(selectedItem != null && checkSelectedItem(model)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
    }

    private boolean checkSelectedItem(Supplier model) {
        // Compares the ids with equals, so two supplier objects with the same organizationID count
        // as the same choice. selectedItem's id must not be null.
        return selectedItem != null && (selectedItem.organizationID.equals(model.organizationID));
    }

    @Override
    public long getItemId(int i) {
        // The organizationID itself serves as the row id, unboxed to long.
        return listItems.get(i).organizationID;
    }

    /**
     * Mixes two longs into one id through SHA-1, reading the hash as a long; the same pair always
     * gives the same value.
     */
    protected long getUniqueId(long first, long second) {
        return Hashing.sha1().newHasher()
                .putLong(first)
                .putLong(second).hash()
                .asLong();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.checkbox);
        }
    }

    public boolean isValid() {
        return true;
    }

    @Override
    protected boolean checkValidity(@NotNull Supplier item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(@NotNull Supplier item) {

    }
}
