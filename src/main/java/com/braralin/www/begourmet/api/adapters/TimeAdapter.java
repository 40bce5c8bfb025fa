/*
 * Lists time slots and lets the user pick a range by tapping two of them. In onBindViewHolder, the
 * public count field decides which click listener each row gets: 0 means nothing is picked, 1
 * means a start slot is picked, and 2 or more means a full range is set. Each click changes the
 * TimeItem selected flags and selectedStart/selectedEnd, then calls notifyDataSetChanged. Every
 * row then rebinds with a listener that matches the new count and draws the edge, middle or
 * single-slot background. getSelected hands both range ends to callers, and a DatePickerSelector
 * host gets ActivateButton(true) while a range is complete.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.TimeItem;
import com.braralin.www.begourmet.ui.DatePickerSelector;

import java.util.ArrayList;
import java.util.List;

public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.ViewHolder> {



    private Context context;
    private ArrayList<TimeItem> timeItems;
    /**
     * Selection step: 0 means none, 1 means a start is chosen, 2 means the range is complete.
     * Rebinding reads this value to pick each row's click listener, so it must change together
     * with the selected flags.
     */
    public int count = 0;
    /**
     * Range ends are references into timeItems and are compared by identity in onBindViewHolder.
     * selectedEnd stays null until a second slot is tapped.
     */
    public TimeItem selectedStart = null;
    public TimeItem  selectedEnd = null;

    public TimeAdapter(Context context, ArrayList<TimeItem> timeItems){
        this.timeItems = timeItems;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.time_item, parent, false);

        return new ViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //pregunta si hay algo seleccionado
        final TimeItem ti = timeItems.get(position);
        holder.time.setText(ti.getTime());

        // The range start and end get a side rounded by whichever has the lower ID. For example,
        // start ID 3 and end ID 7 gives the start the left shape and the end the right shape, and
        // a reversed tap order swaps them. Other selected slots in a complete range get the full
        // shape, and a lone start gets the plain cyan border. Unselected slots reset to white,
        // which also replaces any background left on a recycled view.
        if(selectedStart != null && selectedEnd != null && ti == selectedStart && ti.isSelected() == true){
            if(selectedStart.getID() < selectedEnd.getID()) {
                holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan_left);
            }
            else if(selectedStart.getID() > selectedEnd.getID()){
                holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan_right);
            }
        }
        else if(selectedStart != null && selectedEnd != null && ti == selectedEnd && ti.isSelected()){
            if(selectedStart.getID() < selectedEnd.getID()){
                holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan_right);
            }
            else if (selectedStart.getID() > selectedEnd.getID()){
                holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan_left);
            }
        }
        else if(selectedStart != null && selectedEnd != null && ti.isSelected()){
            holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan_full);
        }
        else if(selectedStart != null && selectedEnd == null && ti.isSelected()){
            holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_cyan);
        }
        else if(!ti.isSelected()){
            holder.time.setBackgroundResource(R.drawable.drawable_shape_rectangle_border_white);
        }

        // Slots that are not free get a red text colour; free slots get the layout's default
        // colour back.
        if(ti.isFree() == false){
            holder.time.setTextColor(Color.parseColor("#FF0000"));
        }
        else{
            holder.time.setTextColor(holder.defaultTextColors);
        }

        // A complete range is on screen, so the host's button is switched on. The next tap on any
        // row starts over: it clears every flag and both ends, selects only the tapped slot,
        // switches the button off and leaves count at 1.
        if(count >= 2){
            if(context instanceof DatePickerSelector)
                ((DatePickerSelector)context).ActivateButton(true);
            holder.itemView.setOnClickListener(view -> {
                clearSelection();
                count = 0;
                ti.setSelected(!ti.isSelected());
                holder.time.setBackgroundResource(ti.isSelected() ? R.drawable.drawable_shape_rectangle_border_cyan : R.drawable.drawable_shape_rectangle_border_white);
                notifyDataSetChanged();
                count ++;
                if(context instanceof DatePickerSelector)
                    ((DatePickerSelector)context).ActivateButton(false);

                selectedStart = ti;
            });
        }
        else if(count == 1){

            // Second tap. Tapping the start slot again deselects it and returns count to 0.
            // Tapping another slot marks it and fills in the range between it and the first
            // selected slot.
            holder.itemView.setOnClickListener(view -> {
                ti.setSelected(!ti.isSelected());
                holder.time.setBackgroundResource(ti.isSelected() ? R.drawable.drawable_shape_rectangle_border_cyan : R.drawable.drawable_shape_rectangle_border_white);
                if(!ti.isSelected()){
                    selectedStart = null;
                    count = 0;
                    notifyDataSetChanged();
                    return;
                }
                setSelectedInterval(position);
                count ++;
            });
        }
        else if(count == 0) {

            // First tap: toggles this slot and records it as the start. notifyDataSetChanged only
            // schedules a rebind, so when the rows bind again count already reads 1 and they get
            // the second-tap listener.
            holder.itemView.setOnClickListener(view -> {
                ti.setSelected(!ti.isSelected());
                holder.time.setBackgroundResource(ti.isSelected() ? R.drawable.drawable_shape_rectangle_border_cyan : R.drawable.drawable_shape_rectangle_border_white);
                notifyDataSetChanged();
                selectedStart = ti;
                count ++;
            });
        }

    }

    @Override
    public int getItemCount() {
        return timeItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView time;
        private final ColorStateList defaultTextColors;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.tvTime);
            // The colours are taken from the freshly inflated view, before any red is applied, so
            // a recycled holder can be restored to the layout default.
            defaultTextColors = time.getTextColors();
        }

    }

    /**
     * Returns start then end in tap order, which may put the later slot first. The list is empty
     * unless both ends are set.
     */
    public ArrayList<TimeItem> getSelected() {
        ArrayList<TimeItem> selected = new ArrayList<>();
        if(selectedEnd != null && selectedStart != null){
            selected.add(selectedStart);
            selected.add(selectedEnd);
        }
        return selected;
    }

    /**
     * Scans from index 0 for the first selected slot other than the tapped one, falling back to
     * index 0 if there is none. That slot becomes the start and the tapped slot the end, and the
     * slots between them are marked. subList excludes its upper bound: start 2 and tapped 5 marks
     * 2, 3 and 4, while 5 is already selected by the click. Tapping 1 against start 4 marks 1, 2
     * and 3.
     */
    private void setSelectedInterval(int position){
        int previousIndex = 0;

        for (int i = 0; i < timeItems.size(); i++) {
            if (timeItems.get(i).isSelected() && i != position) {
                previousIndex = i;
                break;
            }
        }

        selectedStart = new TimeItem();
        selectedEnd = new TimeItem();
        selectedStart = timeItems.get(previousIndex);
        selectedEnd = timeItems.get(position);

        List<TimeItem> subListItems;
        if (previousIndex < position)
            subListItems = timeItems.subList(previousIndex, position);
        else
            subListItems = timeItems.subList(position, previousIndex);

        for (TimeItem item: subListItems) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Unmarks every slot and drops both ends; callers reset count themselves.
     */
    private void clearSelection() {
        for (int i = 0; i < timeItems.size(); i++) {
            timeItems.get(i).setSelected(false);
        }
        selectedStart = null;
        selectedEnd = null;
    }

}
