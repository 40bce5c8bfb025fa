/*
 * Shows reservation types as a row of radio buttons, checking the button whose reservationTypeID
 * equals selectedID. A tap on an unchecked type stores its ID, rebinds every row so the check
 * moves, and then reports the type to the BaseInterface listener. When a caller sets width and
 * count to positive values, rows created after that share the width in equal columns.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.ReservationType;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;

import java.util.ArrayList;
import java.util.List;

public class ReservationTypeAdapter extends RecyclerView.Adapter<ReservationTypeAdapter.ViewHolder> {

    private int prevPosition = -1;
    private ArrayList<ReservationType> items;
    private Resources res;
    private Context context;
    private AlertDialog alertDialog;
    /**
     * Together with count, sets the column width; the layout's own width is kept while either is
     * zero.
     */
    public int width = 0;
    public int count = 0;
    private Session session;
    private User user;
    private BaseInterface listener;
    /**
     * ID of the checked type; binding compares every row against it, so it alone decides which
     * button is checked.
     */
    private int selectedID;


    public ReservationTypeAdapter(Context context, ArrayList<ReservationType> items, BaseInterface listener, int selectedID) {
        this.items = items;
        this.res = context.getResources();
        this.context = context;
        this.listener = listener;
        this.selectedID = selectedID;
        this.session = new Session(context);
        this.user = session.getUser();

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reservation_type_column, parent, false);
        // Both values must be positive; this also keeps a zero count out of the division. For
        // example, a width of 900 and a count of 3 make each column 300 wide.
        if (width > 0 && count > 0) {
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    width / count,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ReservationType item = items.get(position);
        holder.rb_item.setText(item != null && item.title != null ? item.title : "");
        // Set on every bind in both directions, so a recycled button never keeps the checked state
        // of a row it showed earlier.
        if(item.reservationTypeID.equals(selectedID)) {
            holder.rb_item.setChecked(true);
        } else {
            holder.rb_item.setChecked(false);
        }

        holder.rb_item.setOnClickListener(view -> {
            toggleItem(item, position);
        });

    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public void toggleItem(ReservationType item, int position) {
        // A tap on the type that is already selected changes nothing and does not call the
        // listener.
        if(selectedID!=item.reservationTypeID) {
            selectedID = item.reservationTypeID;
            // Rebinds all rows so the old button unchecks and the new one checks before the
            // listener hears of the change.
            notifyDataSetChanged();
            listener.onSelect(item);
        }
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }

    public void onNewData(List<ReservationType> newData) {
        // Computed against the current items before they are overwritten, then dispatched once the
        // list holds the new data.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(newData, this.items));
        this.items.clear();
        this.items.addAll(newData);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).reservationTypeID;
    }



    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout relParent;
        private RadioButton rb_item;

        ViewHolder(View v) {
            super(v);
            relParent = (LinearLayout) v.findViewById(R.id.relParent);
            rb_item = (RadioButton) v.findViewById(R.id.rb_item);
        }
    }

}
