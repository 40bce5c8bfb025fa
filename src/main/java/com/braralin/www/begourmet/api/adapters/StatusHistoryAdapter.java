/*
 * Lists Status entries as a vertical step history: each row shows the status code, the time of its
 * timestamp and an icon picked from the status id. Every row except the last shows a connector
 * view, so the steps read as a chain. Rows come from listItems, which BaseAdapter holds and the
 * constructor fills. The validation hooks BaseAdapter requires return fixed answers, since this
 * list takes no input.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.utils.Util;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class StatusHistoryAdapter extends BaseAdapter<Status, StatusHistoryAdapter.MyViewHolder> {

    public StatusHistoryAdapter(List<Status> data, Context context) {
        super(data, context);
        // Passes the list both to the base constructor and to addAll; how BaseAdapter stores it
        // decides what listItems holds.
        addAll(data);
    }

    @NonNull
    @Override
    public StatusHistoryAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_step, parent, false);
        return new StatusHistoryAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusHistoryAdapter.MyViewHolder holder, int position) {
        Status status = listItems.get(position);

        holder.tv_status_text.setText(status.code);

        // When there is no timestamp, the time text is not written here.
        if(status.timeStamp != null) {
            holder.tv_time_text.setText(Util.formatDate(status.timeStamp, "HH:mm"));
        }

        // Each known StatusEnum value maps to its own icon. The comparison is by reference with
        // ==, and any other value, null included, falls through to progress_animation.
        if(status.statusID == StatusEnum.pending) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_pending);

        } else if(status.statusID == StatusEnum.canceled) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_canceled);

        } else if (status.statusID == StatusEnum.committed) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_committed);

        } else if (status.statusID == StatusEnum.processing) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_processing);

        } else if (status.statusID == StatusEnum.rejected) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_denied);

        } else if (status.statusID == StatusEnum.processed) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_processed);

        } else if (status.statusID == StatusEnum.assigned) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_assigned);

        } else if (status.statusID == StatusEnum.requested) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_requested);

        } else if (status.statusID == StatusEnum.accepted) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_accepted);

        } else if (status.statusID == StatusEnum.pickedUp) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_picked_up);

        } else if (status.statusID == StatusEnum.delivered) {
            holder.iv_status_logo.setImageResource(R.drawable.ic_status_delivered);
        } else {
            holder.iv_status_logo.setImageResource(R.drawable.progress_animation);
        }

        // With three statuses, positions 0 and 1 show the connector and position 2 (size minus
        // one) hides it.
        if (position < listItems.size() - 1) {
            holder.ll_next_status.setVisibility(View.VISIBLE);
        } else {
            holder.ll_next_status.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_status_logo;
        private TextView tv_status_text;
        private LinearLayout ll_time_panel;
        private LinearLayout ll_time_icon;
        private TextView tv_time_text;
        private LinearLayout ll_next_status;

        MyViewHolder(View view) {
            super(view);
            iv_status_logo = view.findViewById(R.id.iv_status_logo);
            tv_status_text = view.findViewById(R.id.tv_status_text);
            tv_time_text = view.findViewById(R.id.tv_time_text);
            ll_time_panel = view.findViewById(R.id.ll_time_panel);
            ll_time_icon = view.findViewById(R.id.ll_time_icon);
            ll_next_status = view.findViewById(R.id.ll_next_status);
            // Fills the res field, which this class does not declare, from the item view's
            // resources.
            res = view.getResources();
        }

    }

    /**
     * Validation hooks: there is no message to remove, checkValidity reports false for any item,
     * and isValid reports true for the whole list.
     */
    @Override
    protected void removeValidationMessage(@NotNull Status  item) { }

    @Override
    protected boolean checkValidity(@NotNull Status  item) { return false; }

    @Override
    public boolean isValid() { return  true; }

    /**
     * Empties the backing list without notifying the RecyclerView.
     */
    @Override
    public void clear() {
        listItems.clear();
    }
}
