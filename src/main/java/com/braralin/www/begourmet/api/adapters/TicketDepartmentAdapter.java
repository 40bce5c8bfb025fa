/*
 * Shows suppliers as checkbox buttons and lets at most one be chosen, tracking it by
 * organizationID in selectedDepartmentID. Items come from BaseAdapter's listItems. Clicking a
 * button updates the selection, reports it to the listener and rebinds every row, so each button's
 * checked state matches the new selection.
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

import java.util.List;

public class TicketDepartmentAdapter extends BaseAdapter<Supplier, TicketDepartmentAdapter.ViewHolder> {

    private OnSelectedValueChangeListener listener;
    /**
     * Holds a supplier's organizationID, not a department id; null means nothing is selected.
     */
    public Integer selectedDepartmentID;

    class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox btn_department;

        ViewHolder(View v) {
            super(v);
            btn_department = (CheckBox) v.findViewById(R.id.btn_department);
        }

    }

    public TicketDepartmentAdapter(Context context, List<Supplier> items, OnSelectedValueChangeListener listener) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_department, parent, false);

        return new TicketDepartmentAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull TicketDepartmentAdapter.ViewHolder holder, final int position) {

        final Supplier supplier = listItems.get(position);
        holder.btn_department.setText(supplier.title);
        holder.btn_department.setOnClickListener(v -> {

            // A checked click selects this supplier and an unchecked click clears the selection;
            // the listener receives the Integer id or null.
            selectedDepartmentID = ((CheckBox) v).isChecked() ? supplier.organizationID : null;

            if(listener != null)
                listener.onSelectedValueChange(selectedDepartmentID);

            //notifyDataSetChanged() must be the last instruction
            notifyDataSetChanged();
        });

        // Checked state is reapplied on every bind because recycled buttons keep the checked state
        // of the row they last showed.
        if(selectedDepartmentID != null && selectedDepartmentID.equals(supplier.organizationID)) {
            holder.btn_department.setChecked(true);
        } else {
            holder.btn_department.setChecked(false);
        }
    }

    /**
     * This picker reports itself valid whatever the selection: checkValidity returns false,
     * isValid returns true and removeValidationMessage does nothing.
     */
    @Override
    protected boolean checkValidity(Supplier entity) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        final Supplier value = listItems.get(position);
        return value.organizationID;
    }

    @Override
    protected void removeValidationMessage(Supplier entity) {

    }
}
