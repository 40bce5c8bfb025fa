/*
 * Lists delivery content types as checkboxes and keeps the checked ones in the public
 * selectedItems list, matching items by contentTypeID rather than by object identity. Each tap
 * updates that list, hands it to the listener and redraws every row, and binding sets each
 * checkbox from the list, so the checked state follows the data even when rows are recycled.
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
import com.braralin.www.begourmet.api.entities.DeliveryContentType;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

public class DeliveryContentTypeAdapter extends BaseAdapter<DeliveryContentType, DeliveryContentTypeAdapter.ViewHolder> {
    /**
     * Callers may read this list or fill it before binding to pre-check rows; the listener
     * receives this same list object.
     */
    public List<DeliveryContentType> selectedItems = new ArrayList<>();
    private OnSelectedValueChangeListener listener;

    public DeliveryContentTypeAdapter(Context cxt,
                                      List<DeliveryContentType> deliveryContentTypes, OnSelectedValueChangeListener listener) {
        super(deliveryContentTypes, cxt);
        this.listener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_check_box, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeliveryContentType deliveryContentType = listItems.get(position);

        holder.checkbox.setText(deliveryContentType.title);
        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // below do not run this code.
        holder.checkbox.setOnClickListener(v -> {
            if (((CheckBox) v).isChecked()) {
                // The ID check keeps the same content type from being added twice.
                if (!checkSelectedItem(deliveryContentType)) {
                    selectedItems.add(deliveryContentType);
                }
            } else if (checkSelectedItem(deliveryContentType)) {
                selectedItems.remove(deliveryContentType);
            }

            if (listener != null) {
                listener.onSelectedValueChange(selectedItems);
            }
            // Redraws all rows so every checkbox matches the updated list.
            notifyDataSetChanged();
        });

        if (selectedItems != null && checkSelectedItem(deliveryContentType)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
    }

    /**
     * Linear scan comparing contentTypeID with equals; a null list counts as nothing selected, and
     * each selected item's contentTypeID must be non-null.
     */
    private boolean checkSelectedItem(DeliveryContentType item) {
        if (selectedItems != null) {
            for (DeliveryContentType selectItem : selectedItems) {
                if (selectItem.contentTypeID.equals(item.contentTypeID)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public long getItemId(int position) {
        return listItems.get(position).contentTypeID.intValue();
    }

    /**
     * Hashes the two IDs in order with SHA-1 and keeps 64 bits of the digest as one ID for the
     * pair; two different pairs can still give the same value.
     */
    protected long getUniqueId(long stateId, long subStateId) {
        return Hashing.sha1()
                .newHasher()
                .putLong(stateId)
                .putLong(subStateId)
                .hash().asLong();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(DeliveryContentType differenceContent) {

    }

    @Override
    protected boolean checkValidity(DeliveryContentType myObject) {
        return false;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);

            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
