/*
 * Lists a department's bookable time slots, and the base adapter shows each one as a gap row after
 * a break, a detail row with participant and seat counts, a hidden row, or a plain row. The
 * classification reads the department's reservation properties, so the department passed in
 * decides which rows become gaps and details. Tapping any row except a hidden one forwards its
 * time to the listener. onNewData swaps in a new list through a DiffUtil diff.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.DepartmentSchedulerDate;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.listeners.DepartmentSchedulerListener;
import com.braralin.www.begourmet.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IntervalSchedulerAdapter extends IntervalsRecyclerViewAdapter<DepartmentSchedulerDate, IntervalSchedulerAdapter.ViewHolder> {


    public DepartmentSchedulerListener dateListener;
    private Context context;
    private Resources res;
    private AlertDialog alertDialog;
    private Session session;
    private User user;
    private DepartmentScheduler department;

    public IntervalSchedulerAdapter(Context context, List<DepartmentSchedulerDate> objects, DepartmentScheduler department, DepartmentSchedulerListener dateListener) {
        super();

        addAll(objects);

        res = context.getResources();
        this.context = context;

        // The signed-in user is read once here from the session.
        session = new Session(context);
        user = session.getUser();

        this.department = department;
        this.dateListener = dateListener;
    }

    @Override
    protected ViewHolder onCreateGapViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_scheduler_gap_slot, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    protected void onBindGapViewHolder(ViewHolder holder, DepartmentSchedulerDate date, int position) {
        // All four row kinds show the slot time as a 24-hour HH:mm string.
        holder.tv_date.setText(Util.formatDate(date.date, "HH:mm"));

        holder.rel_parent.setOnClickListener((View v) -> selectDate(date.date, position));
    }

    @Override
    protected ViewHolder onCreateHiddenViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_scheduler_hidden_slot, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    protected void onBindHiddenViewHolder(ViewHolder holder, DepartmentSchedulerDate date, int position) {
        // Hidden rows get no click listener, so they cannot be selected.
        holder.tv_date.setText(Util.formatDate(date.date, "HH:mm"));
    }

    @Override
    protected ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_scheduler_slot, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, DepartmentSchedulerDate date, int position) {
        holder.tv_date.setText(Util.formatDate(date.date, "HH:mm"));

        holder.rel_parent.setOnClickListener((View v) -> selectDate(date.date, position));
    }

    @Override
    protected ViewHolder onCreateDetailViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_scheduler_slot_detail, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    protected void onBindDetailViewHolder(ViewHolder holder, DepartmentSchedulerDate date, int position) {
        holder.tv_date.setText(Util.formatDate(date.date, "HH:mm"));

        // A null count shows as 0, and only counts above one take the plural: count 3 gives "3
        // participants" and count 1 gives "1 participant".
        holder.tv_participant_no.setText(String.format("%s participant%s", date.count != null ? date.count : 0, (date.count != null && date.count > 1) ? "s" : ""));
        holder.tv_seat_no.setText(String.format("%s seat%s", date.getSeatNo(), date.getSeatNo() > 1 ? "s" : ""));
        holder.rel_parent.setOnClickListener((View v) -> selectDate(date.date, position));
    }

    @Override
    protected boolean isGap(DepartmentSchedulerDate date, int position) {
        // The first and last slots are never gaps, since the position must be above zero and below
        // size - 1.
        if (position > 0 && data != null) {
            if (data.size() - 1 > position) {
                DepartmentSchedulerDate previousDate = data.get(position - 1);
                // A hidden previous slot never starts a gap.
                if (previousDate != null && !previousDate.isHidden) {
                    Calendar previousCalendar = Calendar.getInstance();
                    previousCalendar.setTime(previousDate.date);
                    // With a quantum of 30, a previous slot at 12:00 and this slot at 13:00 give
                    // 12:30, which is before 13:00, so this slot is a gap; a slot at 12:30 is not.
                    // Without a quantum, any slot later than the previous one counts as a gap.
                    if (department != null &&
                            department.properties != null &&
                            department.properties.reservation != null &&
                            department.properties.reservation.properties != null &&
                            department.properties.reservation.properties.quantum != null) {
                        previousCalendar.add(Calendar.MINUTE, department.properties.reservation.properties.quantum);
                    }
                    if (previousCalendar.getTime().before(date.date)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected boolean isDetail(DepartmentSchedulerDate date, int position) {
        // The answer depends only on the department. When collective bookings are accepted, every
        // row that is not already a gap becomes a detail row, hidden rows included.
        return department != null && department.properties != null && department.properties.reservation != null && department.properties.reservation.properties != null
                && department.properties.reservation.properties.acceptCollective != null && department.properties.reservation.properties.acceptCollective;
    }

    @Override
    protected boolean isHidden(DepartmentSchedulerDate date, int position) {
        return date.isHidden;
    }

    @Override
    public int getItemCount() {
        // Every row comes straight from data, with no extra rows added.
        return data.size();
    }

    /**
     * Only the date reaches the listener; position is ignored.
     */
    public void selectDate(Date date, int position) {
        dateListener.onDateChanged(date);
    }

    public void onNewData(List<DepartmentSchedulerDate> filteredModelList) {

        // The diff has to be computed while data still holds the old rows, before the list is
        // cleared and refilled in place.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(filteredModelList, data));
        data.clear();
        data.addAll(filteredModelList);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public long getItemId(int position) {
        // The slot's epoch milliseconds serve as its id, so two slots at the same instant share an
        // id.
        return data.get(position).date.getTime();
    }

    /**
     * One holder class serves all four layouts. A view id missing from a layout leaves that field
     * null, and only the detail binder touches the participant and seat fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_date;
        private TextView tv_participant_no;
        private TextView tv_seat_no;
        private LinearLayout rel_parent;

        ViewHolder(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_participant_no = (TextView) view.findViewById(R.id.tv_participant_no);
            tv_seat_no = (TextView) view.findViewById(R.id.tv_seat_no);
            rel_parent = (LinearLayout) view.findViewById(R.id.rel_parent);
        }
    }
}
