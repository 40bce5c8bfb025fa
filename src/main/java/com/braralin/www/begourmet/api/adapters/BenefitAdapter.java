/*
 * Shows a list of benefits, one row each with a title, an optional amount with a currency code,
 * and a separator. Rows hold no user input, so the validation hooks do nothing and the list always
 * counts as valid. Item ids are built from a SHA-1 hash of the row position. Selection goes
 * outward only through selectBenefit, which hands the chosen Benefit to the listener.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Benefit;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.ArrayList;

public class BenefitAdapter extends BaseAdapter<Benefit, BenefitAdapter.ViewHolder> {


    public OnSelectedValueChangeListener listener;

    public BenefitAdapter(Context context, ArrayList<Benefit> list, OnSelectedValueChangeListener listener) {
        super(list, context);
        this.listener = listener;
    }


    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected boolean checkValidity(Benefit obj) {
        return false;
    }

    @Override
    protected void removeValidationMessage(Benefit obj) {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_benefit, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Benefit benefit = listItems.get(position);
        holder.tv_title.setText(benefit.title);

        // With no amount, the amount view is hidden completely. With an amount of 10 and a
        // currency code c, it shows "10 c". With no currency, it shows "10 " with a trailing
        // space.
        if (benefit.amount != null) {
            holder.tv_amount.setVisibility(View.VISIBLE);
            holder.tv_amount.setText(String.format("%s %s",
                            benefit.amount.toString(),
                            benefit.currency != null ?
                                            benefit.currency.code : ""));
        } else
            holder.tv_amount.setVisibility(View.GONE);


        // The bound position is always below the list size, so in effect every row except the
        // first shows the separator. Because holders are reused, both branches must set the
        // visibility, or a recycled first row would keep the separator.
        if (position > 0 && position < listItems.size())
            holder.rl_separator.setVisibility(View.VISIBLE);
        else
            holder.rl_separator.setVisibility(View.GONE);

    }

    public void selectBenefit(Benefit benefit) {
        // Nothing happens when no listener was given.
        if (listener != null)
            listener.onSelectedValueChange(benefit);
    }

    @Override
    public long getItemId(int position) {
        // Both hash inputs are the position, so the id depends only on the row's slot. A Benefit
        // that moves to a new position gets a new id. Guava's asLong takes the first eight bytes
        // of the hash.
        return getUniqueId(position, position);
    }

    // Stable id derived from a SHA-1 hash of both values
    protected long getUniqueId(long first, long second) {
        return Hashing.sha1().newHasher().putLong(first).putLong(second).hash().asLong();
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * relParent is looked up from the layout, but no code here reads it.
         */
        private RelativeLayout relParent;
        private RelativeLayout rl_separator;
        private TextView tv_title, tv_amount;


        ViewHolder(@NonNull View itemView) {
            super(itemView);
            relParent = itemView.findViewById(R.id.relParent);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            rl_separator = itemView.findViewById(R.id.rl_separator);
        }
    }


}
