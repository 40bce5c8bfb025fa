/*
 * Shows communication types as a multi-select checkbox list and tracks the chosen ones in
 * selectedItems. Selection is matched by communicationTypeID, not by object identity, so preset
 * entries from another source still show as checked. Each click adds or removes the item, hands
 * the whole selection to the listener and rebinds every row so the checkbox states match
 * selectedItems.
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
import com.braralin.www.begourmet.api.entities.CommunicationType;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

public class CommunicationTypeAdapter extends BaseAdapter<CommunicationType, CommunicationTypeAdapter.ViewHolder> {

    private OnSelectedValueChangeListener listener;

    /**
     * Public so a caller can preset or read the selection; entries are matched to rows by
     * communicationTypeID.
     */
    public List<CommunicationType> selectedItems = new ArrayList<>();

    public CommunicationTypeAdapter(
                              Context context,
                              List<CommunicationType> listItems,
                              OnSelectedValueChangeListener listener) {
        super(listItems, context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public CommunicationTypeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_check_box, viewGroup, false);
        CommunicationTypeAdapter.ViewHolder vh = new CommunicationTypeAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CommunicationTypeAdapter.ViewHolder viewHolder, final int position) {
        final CommunicationType communicationType = listItems.get(position);

        viewHolder.checkbox.setText(communicationType.title);

        // The click fires after the CheckBox has already toggled, so isChecked gives the new
        // state.
        viewHolder.checkbox.setOnClickListener(v -> {
            boolean checked = ((CheckBox) v).isChecked();
            CommunicationType checkedItem = checkSelectedItem(communicationType);
                // Adds only when no entry with the same ID is present, and removes the stored
                // entry found by ID, which may be a different object than this row's.
                if (checked) {
                    if (checkedItem == null)
                        selectedItems.add(communicationType);
                } else if (checkedItem != null)
                    selectedItems.remove(checkedItem);

            if (listener != null) {
                // The listener receives the live selectedItems list itself.
                listener.onSelectedValueChange(selectedItems);
            }

            notifyDataSetChanged();
        });


        // setChecked does not trigger the OnClickListener above, so binding never changes the
        // selection.
        if (selectedItems != null && checkSelectedItem(communicationType) != null)
            viewHolder.checkbox.setChecked(true);
        else
            viewHolder.checkbox.setChecked(false);
    }

    // Returns the selected entry with the same communicationTypeID, or null
    private CommunicationType checkSelectedItem(CommunicationType communicationType) {
        if (selectedItems != null) {
            for (CommunicationType ct : selectedItems) {
                if (ct == null || ct.communicationTypeID == null || communicationType == null || communicationType.communicationTypeID == null || !ct.communicationTypeID.equals(communicationType.communicationTypeID))
                    continue;
                return ct;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's communicationTypeID as an int.
        return listItems.get(position).communicationTypeID.intValue();
    }

    protected long getUniqueId(long index, long id) {
        // Hashes the index and then the id with SHA-1 and takes the first eight bytes of the
        // digest as a long.
        return Hashing.sha1().newHasher().putLong(index).putLong(id).hash().asLong();
    }

    @Override
    protected boolean checkValidity(CommunicationType item) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(CommunicationType item) {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View v) {
            super(v);
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }
}
