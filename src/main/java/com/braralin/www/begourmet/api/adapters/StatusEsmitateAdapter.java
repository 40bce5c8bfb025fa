/*
 * Shows one row per StatusEstimate, with its code, a checkbox and an interval spinner, and writes
 * the user's choices back into the list objects passed in. Every row's spinner shares one
 * ArrayAdapter, which the constructor builds by calling populateIntervals. Tapping a row flips the
 * model's isChecked and rebinds that row, so the checkbox follows the model and the spinner shows
 * only while it is checked. Picking a spinner value stores it in the model's interval.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.StatusEstimate;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;

public class StatusEsmitateAdapter extends RecyclerView.Adapter<StatusEsmitateAdapter.ViewHolder> {
    private Context context;
    private ArrayList<StatusEstimate> estimateItems;
    /**
     * Interval values from Util.generateSlots, used as the spinner choices of every row.
     */
    private ArrayList<Integer> intervals;
    private AlertDialog alertDialog;
    private Resources res;
    /**
     * One adapter serves all spinners, so it must exist before the first bind; the constructor's
     * call to populateIntervals guarantees that.
     */
    ArrayAdapter<Integer> adapter;

    public StatusEsmitateAdapter(Context context, ArrayList<StatusEstimate> estimateItems) {
        this.estimateItems = estimateItems;
        this.context = context;
        this.res = context.getResources();
        populateIntervals();
    }

    @NonNull
    @Override
    public StatusEsmitateAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_estimate, parent, false);
        return new StatusEsmitateAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusEsmitateAdapter.ViewHolder holder, int position) {
        StatusEstimate model = estimateItems.get(position);

        holder.tv_status.setText(model.code);
        holder.cb_status.setChecked(model.isChecked);
        holder.sp_interval.setAdapter(adapter);

        // With a null interval the spinner keeps whatever position it had before. getPosition
        // returns -1 when the stored value is not among the intervals.
        if(model.interval != null) {
            holder.sp_interval.setSelection(adapter.getPosition(model.interval));
        }

        if(holder.cb_status.isChecked()) {
            holder.sp_interval.setVisibility(View.VISIBLE);
        } else {
            holder.sp_interval.setVisibility(View.GONE);
        }

        // The click is taken on the whole row layout, not on the box. The new state is the
        // opposite of the box's current state, and notifyItemChanged rebinds the row so the
        // checkbox and the spinner's visibility follow the model.
        holder.ll_item.setOnClickListener(view -> {
            model.isChecked = !holder.cb_status.isChecked();
            notifyItemChanged(position);
        });

        // Attached after the stored selection is restored; each selection writes the chosen
        // Integer straight into this row's model.
        holder.sp_interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                model.interval = (Integer) adapterView.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return estimateItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_status;
        private CheckBox cb_status;
        private Spinner sp_interval;
        private LinearLayout ll_item;


        ViewHolder(View view) {
            super(view);
            tv_status = view.findViewById(R.id.tv_status);
            cb_status = view.findViewById(R.id.cb_status);
            sp_interval = view.findViewById(R.id.sp_interval);
            ll_item = view.findViewById(R.id.ll_item);
        }

    }

    /**
     * Rebuilds intervals and replaces the shared adapter; rows bound earlier keep the old adapter
     * until they are bound again.
     */
    public void populateIntervals() {
        intervals = Util.generateSlots(5, 120, 5);
        adapter = new ArrayAdapter<>(context, R.layout.spinner_item, intervals);
    }
}
