/*
 * Lists order extra charges as "title: amount currency" rows. The public fields alignToLeft,
 * isIncludedTax, supplier and currencyCode are read while rows are created or bound. alignToLeft
 * is only read in onCreateViewHolder, so changing it later affects only newly created holders.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.OrderExtraCharge;
import com.braralin.www.begourmet.api.entities.Supplier;

import java.util.ArrayList;

public class ExtraChargeAdapter extends BaseAdapter<OrderExtraCharge, ExtraChargeAdapter.MyViewHolder> {

    public Boolean alignToLeft = false; // default
    public Supplier supplier;

    private boolean readOnly;

    public Boolean isIncludedTax = false;
    public String currencyCode = "";

    @Override
    protected boolean checkValidity(OrderExtraCharge entity) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(OrderExtraCharge entity) {

    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvTotal;

        MyViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvTotal = itemView.findViewById(R.id.tvTotal);

            // Each new holder overwrites the adapter's res field with its view's Resources.
            res = itemView.getResources();
        }
    }

    public ExtraChargeAdapter(ArrayList<OrderExtraCharge> objects, Context context) {
        super(objects, context);
    }

    @Override
    public ExtraChargeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate( (alignToLeft ? R.layout.item_extra_charge_left : R.layout.item_extra_charge), parent, false);
        return new ExtraChargeAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ExtraChargeAdapter.MyViewHolder holder, int position) {
        OrderExtraCharge item = listItems.get(position);

        // With title "Service" and isIncludedTax true this shows "Service (includ.) : ", and with
        // false it shows "Service: ".
        holder.tvTitle.setText(item.title + ((isIncludedTax) ? " (includ.) " : "").concat(": "));
        // The currency is supplier.currency.code when both are non-null, otherwise currencyCode.
        // An amount of 2.5 with "USD" shows "2.5 USD", and a null amount leaves a leading space.
        holder.tvTotal.setText(String.format("%s %s", (item.amount != null ? item.amount.toString() : ""), ((supplier != null && supplier.currency != null) ? supplier.currency.code : ""+ currencyCode +"")));
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void clear() {
        listItems.clear();
    }
}
