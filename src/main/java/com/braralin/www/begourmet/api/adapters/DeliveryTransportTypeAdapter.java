/*
 * Shows delivery transport types as a single-choice list of checkboxes built on BaseAdapter,
 * keeping the chosen type in the public selectedItem. Checking a box sets selectedItem, unchecking
 * clears it, the listener is told either way, and every row is rebound so only the row whose
 * transportTypeID matches stays checked. isValid shows a toast and returns false when the base
 * class's required flag is set and nothing is chosen.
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
import com.braralin.www.begourmet.api.entities.DeliveryTransportType;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.List;

public class DeliveryTransportTypeAdapter extends BaseAdapter<DeliveryTransportType, DeliveryTransportTypeAdapter.ViewHolder> {
    private OnSelectedValueChangeListener listener;
    /**
     * Null means no choice; rows are matched against it by transportTypeID rather than by
     * reference.
     */
    public DeliveryTransportType selectedItem = null;

    public DeliveryTransportTypeAdapter(Context cxt, List<DeliveryTransportType> values, OnSelectedValueChangeListener listener) {
        super(values, cxt);
        this.listener = listener;
    }
    @Override
    public boolean isValid() {
        if(required && selectedItem == null) {
            Toast.makeText(cxt, "Vehicle type is mandatory", Toast.LENGTH_SHORT).show();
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
        final DeliveryTransportType listItem = listItems.get(position);
        holder.checkbox.setText(listItem.title);
        // Rebinding every row after a click unchecks any other box, which makes the list
        // single-choice.
        holder.checkbox.setOnClickListener(view -> {
            selectedItem = ((CheckBox)view).isChecked() ? listItem : null;
            if(listener!= null)listener.onSelectedValueChange(selectedItem);
            notifyDataSetChanged();
        });
        // The checked state is set on every bind because recycled rows would otherwise keep the
        // state of an earlier item.
        if(selectedItem != null && selectedItem.transportTypeID.equals(listItem.transportTypeID)){
            holder.checkbox.setChecked(true);
        }else{
            holder.checkbox.setChecked(false);
        }
    }

    @Override
    public long getItemId(int position) {
        return listItems.get(position).transportTypeID.intValue();
    }

    protected long getUniqueId(final long left, final long right) {
        // combine both ids into a single SHA-1 based value
        return Hashing.sha1().newHasher().putLong(left).putLong(right).hash().asLong();
    }
    @Override
    protected boolean checkValidity(DeliveryTransportType item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(DeliveryTransportType item) {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
