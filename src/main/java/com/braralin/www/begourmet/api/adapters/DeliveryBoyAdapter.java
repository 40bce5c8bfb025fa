/*
 * Lists employees, shown here as delivery staff, with single selection. Binding shows name, user
 * type, contact details, a status colour and an avatar loaded with Picasso, and it highlights the
 * row at selectedPosition. A click reports the employee to the listener and moves the highlight by
 * redrawing the old and new rows. onNewData diffs the new list against the old one on the userID
 * field, remaps selectedPosition to the item's new index, then replaces the contents in place.
 * clearSelection drops the highlight without telling the listener.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.Employee;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeliveryBoyAdapter extends RecyclerView.Adapter<DeliveryBoyAdapter.ViewHolder> {

    /**
     * A value of -1 means nothing is selected; every other value is an adapter position that
     * onNewData keeps in step with the list.
     */
    public int selectedPosition = -1;
    /**
     * When false, clicks do nothing: no listener call and no highlight change.
     */
    public boolean selectionEnabled = true;
    public OnObjectClickListener<Employee> mListener;
    private ArrayList<Employee> listItems;
    private Context context;
    private AlertDialog alertDialog;
    private Session session;
    private User user;
    private Resources res;

    public DeliveryBoyAdapter(Context context, ArrayList<Employee> list, OnObjectClickListener<Employee> listener) {
        listItems = list;
        this.context = context;
        res = context.getResources();
        this.mListener = listener;

        session = new Session(context);
        user = session.getUser();

        setHasStableIds(true);
    }

    @Override
    public DeliveryBoyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_delivery_boy, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DeliveryBoyAdapter.ViewHolder holder, int position) {
        final Employee data = listItems.get(position);

        holder.tvFullName.setText(data.firstName + " " + data.lastName);
        holder.tvUserType.setText(
                data.userType != null && data.userType.title != null ? data.userType.title : "");
        holder.tvPhone.setText(data.phone);
        holder.tvEmail.setText(data.email);

        // Selection state is set both ways because holders are recycled; the card's look follows
        // its selected state.
        if (selectedPosition == position) {
            holder.ll_card.setSelected(true);
        } else {
            holder.ll_card.setSelected(false);
        }

        // The status code is checked against Online, then Busy. A missing status or any other code
        // gets the offline colour.
        if (data.status != null && data.status.code.equals(StatusEnum.Online.getStatus())) {
            holder.tv_user_status.setBackgroundTintList(
                    context.getResources().getColorStateList(R.color.online));
        } else if (data.status != null && data.status.code.equals(StatusEnum.Busy.getStatus())) {
            holder.tv_user_status.setBackgroundTintList(
                    context.getResources().getColorStateList(R.color.busy));
        } else {
            holder.tv_user_status.setBackgroundTintList(
                    context.getResources().getColorStateList(R.color.offline));
        }

        // A non-empty avatar path is loaded, cropped to fit, with the default image on load error.
        // An empty or missing path loads the default image directly.
        if (data.avatarPath != null && !data.avatarPath.equals("")) {
            Picasso.get()
                    .load(data.avatarPath)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.delivery_boy_favorite)
                    .into(holder.iv_avatarPath);
        } else {
            Picasso.get()
                    .load(R.drawable.delivery_boy_favorite)
                    .fit()
                    .into(holder.iv_avatarPath);
        }

        // Clicks use the holder's current adapter position.
        holder.relParent.setOnClickListener(v -> {
            // Reading the position at click time keeps the right row after inserts or removals
            // since the bind. NO_POSITION, seen while the holder is being removed, makes the click
            // do nothing.
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION) {
                selectDeliveryBoy(listItems.get(currentPosition), currentPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * The listener is called first, then the old and new rows are redrawn. For example, with row 2
     * selected, clicking row 5 rebinds rows 2 and 5, so 2 loses and 5 gains the highlight.
     */
    private void selectDeliveryBoy(Employee data, int position) {
        if (selectionEnabled) {
            mListener.onClick(data);

            int previousItem = selectedPosition;
            if (previousItem != -1) { // means it's not the first click
                notifyItemChanged(previousItem);
            }
            selectedPosition = position;
            notifyItemChanged(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return listItems.get(position).userID;
    }

    public void onNewData(List<Employee> newItems) {
        // Holds the public userID field for DiffCallBack. If the lookup throws, the array keeps a
        // null entry and the diff still runs.
        Field[] field = null;

        try {
            field = new Field[1];

            field[0] = Employee.class.getField("userID");
        } catch (Exception e) {

        }

        // The diff is computed before clearing, since it needs the old items; selectedPosition is
        // moved to the selected item's new position, or -1 if it was removed.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallBack(newItems, listItems, field));
        if (selectedPosition != -1) {
            // For example, if the item selected at 3 now has one new item before it, the selection
            // becomes 4.
            selectedPosition = result.convertOldPositionToNew(selectedPosition);
        }
        listItems.clear();
        listItems.addAll(newItems);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Redraws only the previously highlighted row, and nothing at all when no row was selected.
     */
    public void clearSelection() {
        int previousPosition = selectedPosition;
        selectedPosition = -1;
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition);
        }
    }

    /**
     * Caches the row views once per holder so binds do not repeat the view lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv_avatarPath;
        private RelativeLayout relParent;
        private TextView tvFullName;
        private TextView tvUserType;
        private TextView tvPhone;
        private TextView tvEmail;
        private LinearLayout ll_card;
        private TextView tv_user_status;

        ViewHolder(View itemView) {
            super(itemView);
            relParent = itemView.findViewById(R.id.relParent);
            ll_card = itemView.findViewById(R.id.ll_card);
            tvFullName = itemView.findViewById(R.id.tvFullName);
            tvUserType = itemView.findViewById(R.id.tvUserType);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            tvEmail = itemView.findViewById(R.id.tvEmail);
            iv_avatarPath = itemView.findViewById(R.id.iv_avatarPath);
            tv_user_status = itemView.findViewById(R.id.tv_user_status);
        }
    }
}
