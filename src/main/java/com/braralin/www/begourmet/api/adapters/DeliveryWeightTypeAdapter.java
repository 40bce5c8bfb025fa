/*
 * Shows delivery weight types as a single-choice list of checkboxes built on BaseAdapter, with the
 * choice kept in the public selectedItem. A click sets or clears selectedItem from the box's new
 * checked state, tells the listener and rebinds every row, so only the row whose weightTypeID
 * matches stays checked. isValid shows a toast and returns false when the base class's required
 * flag is set and no weight is chosen.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.DeliveryWeightType;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.List;

public class DeliveryWeightTypeAdapter extends BaseAdapter<DeliveryWeightType, DeliveryWeightTypeAdapter.ViewHolder> {
    private OnSelectedValueChangeListener listener;
    /**
     * Null means no weight is chosen; rows are matched against it by weightTypeID, not by
     * reference.
     */
    public DeliveryWeightType selectedItem = null;

    public DeliveryWeightTypeAdapter(Context cxt, List<DeliveryWeightType> values, OnSelectedValueChangeListener listener) {
        super(values, cxt);
        this.listener = listener;
    }

    @Override
    public boolean isValid() {
        if(required && selectedItem == null) {
            Toast.makeText(cxt, "Weight is mandatory", Toast.LENGTH_SHORT).show();
            return false;
        }
        else
            return true;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_check_box, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DeliveryWeightType listItem = listItems.get(position);
        holder.checkbox.setText(listItem.title);
        // Rebinding all rows after each click clears any other checked box, which keeps at most
        // one weight selected.
        holder.checkbox.setOnClickListener(view -> {
            selectedItem = ((CheckBox)view).isChecked() ? listItem : null;
            if(listener!= null)listener.onSelectedValueChange(selectedItem);
            notifyDataSetChanged();
        });
        // The checked state is set on every bind because recycled rows would otherwise keep the
        // state of an earlier item.
        if(selectedItem != null && selectedItem.weightTypeID.equals(listItem.weightTypeID)){
            holder.checkbox.setChecked(true);
        }else{
            holder.checkbox.setChecked(false);
        }
    }

    @Override
    public long getItemId(int position) {
        return listItems.get(position).weightTypeID.intValue();
    }

    protected long getUniqueId(final long left, final long right) {
        // combine both ids into a single SHA-1 based value
        return Hashing.sha1().newHasher().putLong(left).putLong(right).hash().asLong();
    }
    @Override
    protected boolean checkValidity(DeliveryWeightType item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(DeliveryWeightType item) {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
