/*
 * Shows one operation-mode icon per mode string, in cells whose size comes from the public width,
 * count and height fields. Those fields are read only when a holder is created. They need to be
 * set before the RecyclerView creates holders, and later changes affect only new cells. Each bind
 * maps a known mode name to its icon, and any other name gets the dine icon.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;

import java.util.List;

public class OperationModeAdapter extends BaseAdapter<String, OperationModeAdapter.ViewHolder> {

    /**
     * width is the total space split across count cells, and height applies to each cell. A zero
     * value falls back as described below. For example, width 600 and count 4 give 150 px cells.
     */
    public int width = 0, count = 0, height = 0;

    public OperationModeAdapter(Context cxt, List<String> mList) {
        super(mList, cxt);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.celllayout, parent, false);

        // When width is positive, it is divided among count cells whenever count is also positive.
        // Otherwise width is used. If width is zero or less, the cell wraps its content; height
        // falls back the same way.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                width > 0 ? (count > 0 ? width / count : width) : RecyclerView.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : RecyclerView.LayoutParams.WRAP_CONTENT));
        // The cast holds because RecyclerView.LayoutParams extends MarginLayoutParams. Left, top
        // and right margins are Dim5, and the bottom margin is zero.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.setMargins((int) res.getDimension(R.dimen.Dim5), (int) res.getDimension(R.dimen.Dim5), (int) res.getDimension(R.dimen.Dim5), 0);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OperationModeAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String item = listItems.get(position);

        // Mode names match exactly, including case. An unknown name gets the dine icon, the same
        // as "Order". A null item would throw, as a Java string switch does on null.
        switch (item) {
            case "Order":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_dine);
                break;
            case "Room-service":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_room);
                break;
            case "Delivery":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_delivery);
                break;
            case "Pickup":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_pick_up);
                break;
            case "Accommodation":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_accommodation);
                break;
            case "Pool-Beach":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_pool_beach);
                break;
            case "Office":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_office);
                break;
            case "Minibar":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_minibar);
                break;
            case "Pre-order":
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_pre_order);
                break;

            default:
                holder.img.setBackgroundResource(R.drawable.ic_operation_mode_dine);
                break;
        }

    }

    @Override
    protected boolean checkValidity(String item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(String item) {

    }

    /**
     * Unlike the notification adapters, this adapter reports itself as not valid. Its other
     * validation hooks are stubs.
     */
    @Override
    public boolean isValid() {
        return false;
    }


    /**
     * Holds only the icon view, found once per inflated cell.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView img;

        private ViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
        }
    }

}
