/*
 * Shows a list of Status entries as status_band_item rows, each with the status code as text and
 * an icon loaded from its image. List storage, the context and the res field come from
 * BaseAdapter, and this class supplies the view holder, binding and the three validation hooks.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Status;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StatusBandAdapter extends BaseAdapter<Status, StatusBandAdapter.MyViewHolder>{

    public StatusBandAdapter(List<Status> listItems, Context cxt) {
        super(listItems,cxt);
    }

    /**
     * checkValidity returns false for every status, whatever its content.
     */
    @Override
    protected boolean checkValidity(Status item) {
        return false;
    }

    /**
     * isValid returns true whatever the items hold.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Has no body, so calls from the base class change nothing here.
     */
    @Override
    protected void removeValidationMessage(Status item) {

    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_text;
        private ImageView iv_icon;
        private RelativeLayout btnClose;
        private RelativeLayout relParent;

        MyViewHolder(View itemView) {
            super(itemView);
            tv_text = itemView.findViewById(R.id.tv_text);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            relParent = itemView.findViewById(R.id.relParent);
            // res is the field inherited from BaseAdapter, set again from each new row's view.
            res = itemView.getResources();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.status_band_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Status item = listItems.get(position);

        // A null code is shown as an empty string so a recycled row doesn't keep old text.
        holder.tv_text.setText(item.code != null? item.code : "");

        // Rows with an image URL use defaulticon while loading and on error; rows without one load
        // defaulticon directly.
        if(item.image!= null){
            Picasso.get()
                    .load(item.image)
                    .error(R.drawable.defaulticon)
                    .placeholder(R.drawable.defaulticon)
                    .into(holder.iv_icon);
        }
        else {
            Picasso.get()
                    .load(R.drawable.defaulticon)
                    .error(R.drawable.defaulticon)
                    .placeholder(R.drawable.defaulticon)
                    .into(holder.iv_icon);
        }
    }


}
