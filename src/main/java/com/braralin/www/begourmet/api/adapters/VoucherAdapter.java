/*
 * Shows vouchers as cards in a RecyclerView, each with a title, description, discount amount or
 * percentage, logo, validity line and nested list of organizations. onBindViewHolder fills one row
 * from a Voucher and decides which panels are visible. A tap on the row, or on an organization
 * when no screen listener is set, reaches the constructor's listener with that row's voucher. The
 * adapter works on the caller's list in place: clearAll and onNewData both change that same list
 * and then notify the RecyclerView.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder>  {

    /**
     * The caller's list, kept by reference, so clearAll and onNewData also change the list the
     * screen passed in.
     */
    private ArrayList<Voucher> items;
    private Context context;
    private Resources res;
    private AlertDialog alertDialog;
    private OnSelectedValueChangeListener listener;
    /**
     * When set from outside, this one listener is given to every row's organization list; when
     * null, onBindViewHolder makes a per-row listener instead.
     */
    public OnSelectedValueChangeListener organizationListener;
    private User user;
    private Session session;


    public VoucherAdapter(Context cxt, ArrayList<Voucher> objects, OnSelectedValueChangeListener listener) {
        this.items = objects;
        this.listener = listener;
        res = cxt.getResources();
        context = cxt;
        session = new Session(cxt);
        user = session.getUser();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_voucher_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Voucher item = items.get(position);

        holder.tv_title.setText(item.title != null ? item.title : "");
        holder.tv_title.setVisibility(item.title != null ? View.VISIBLE : View.GONE);

        holder.tv_description.setText(item.description != null ? item.description : "");
        holder.ll_description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);

        // Reset to visible first because a recycled holder may still carry GONE from an earlier
        // voucher; the branches below hide it again where needed.
        holder.ll_value_panel.setVisibility(View.VISIBLE);

        // A fixed amount wins over a percentage: an amount of 5 with no symbol and currency code
        // EUR shows "5 EUR", while an amount of zero hides the value panel.
        if (item.amount != null) {
            holder.tv_discount.setText(String.format("%s %s", item.amount.toString(), item.symbol != null ? item.symbol : (item.currency != null ? item.currency.code : "")));
            if (item.amount.floatValue() == 0.0f){
                holder.ll_value_panel.setVisibility(View.GONE);
            }
        }else{
            // Without an amount, only the percent value type shows a value, e.g. a value of 15
            // gives "15%"; any other or missing type hides the panel.
            if (item.valueType != null && item.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) {
                holder.tv_discount.setText(item.value + "%");
            }else{
                holder.ll_value_panel.setVisibility(View.GONE);
            }
        }


        // Logo source in order of preference: the voucher's own logo cropped to a Dim110 square,
        // then the first organization's logo fitted inside the view, then the app logo. The first
        // two fall back to the restaurant drawable if loading fails.
        if (item.logo != null && !item.logo.equals("")) {
            Picasso.get().load(item.logo).error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .resize( (int) res.getDimension(R.dimen.Dim110), (int) res.getDimension(R.dimen.Dim110)).centerCrop()
                    .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                    .into(holder.iv_logo);

        } else {
            if (item.organizations != null && item.organizations.size() > 0 && item.organizations.get(0).logo != null) {
                Picasso.get().load(item.organizations.get(0).logo).error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .fit().centerInside()
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                        .into(holder.iv_logo);

            }else{
                Picasso.get().load(R.drawable.ic_logo).fit().centerInside()
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                        .into(holder.iv_logo);
            }
        }

        // The click listener is set again on every bind, so a recycled row always reports the
        // voucher it currently shows.
        holder.relParent.setOnClickListener(view -> {if(listener != null) listener.onSelectedValueChange(item, view);});

        // Validity text: a start still in the future shows "Valid between start - end" or "Valid
        // from start". A past or missing start shows "Valid until end", and with no end the line
        // is hidden. For example, a start tomorrow with no end gives "Valid from" followed by
        // tomorrow in dd.MM.yy.
        if (item.startDate == null && item.endDate == null){
            holder.ll_extra_info.setVisibility(View.GONE);
        }else{
            holder.ll_extra_info.setVisibility(View.VISIBLE);

            if (item.startDate != null && item.startDate.after(new Date())) {

                if (item.endDate != null)
                    holder.tv_valid_interval.setText(String.format("Valid between %s - %s", Util.formatDate(item.startDate, "dd.MM.yy"), Util.formatDate(item.endDate, "dd.MM.yy")));
                else   holder.tv_valid_interval.setText(String.format("Valid from %s", Util.formatDate(item.startDate, "dd.MM.yy")));
            }else{
                if (item.endDate != null)
                    holder.tv_valid_interval.setText(String.format("Valid until %s", Util.formatDate(item.endDate, "dd.MM.yy")));
                else {
                    holder.ll_extra_info.setVisibility(View.GONE);
                }
            }
        }

        if (item.organizations != null && item.organizations.size()> 0){
            holder.ll_organizations.setVisibility(View.VISIBLE);

            // Without a listener from the screen, each row gets its own, which hands on the
            // voucher of that row.
            OnSelectedValueChangeListener rowOrganizationListener = organizationListener;
            if (rowOrganizationListener == null) {
                rowOrganizationListener = new OnSelectedValueChangeListener() {
                    @Override
                    public void onSelectedValueChange(Object selectedObject) {
                    }

                    @Override
                    public void onSelectedValueChange(Object selectedObject, View view) {
                        if (listener != null)
                            listener.onSelectedValueChange(item, view);
                    }
                };
            }

            // A new nested adapter is made on each bind and kept on the holder, replacing the one
            // from the previously shown voucher.
            holder.mAdapter = new SimpleOrganizationItemsAdapter(context, item.organizations, rowOrganizationListener);
            holder.rv_organizations.setAdapter(holder.mAdapter);
            // Sizes the nested list's view pool for view type 0 to this voucher's organization
            // count; for example, three organizations allow three recycled views.
            holder.rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, item.organizations.size());
            // apply the pool size again once the nested list has been laid out
            new Handler().post(() -> holder.rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, item.organizations.size()));
        }else {
            holder.ll_organizations.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }

    public void onNewData(List<Voucher> newVouchers){
        // The diff is computed before the list is cleared because it needs the old contents. It is
        // dispatched after the new contents are in place, so the RecyclerView sees the final
        // positions.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallBack(newVouchers, items));
        items.clear();
        items.addAll(newVouchers);
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public long getItemId(int position) {
        // The voucher ID is narrowed to int and widened back to long; RecyclerView uses it only
        // when stable ids are switched on.
        return items.get(position).voucherID.intValue();
    }

    /**
     * Holds the views of one voucher row, looked up once per inflated row, plus the nested
     * organization adapter of the voucher it currently shows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title, tv_description, tv_discount, tv_valid_interval, tv_organizations;
        private ImageView iv_logo, iv_organization_logo;
        private LinearLayout relParent;
        private LinearLayout ll_extra_info, ll_value_panel, ll_description, ll_organizations;
        private RecyclerView rv_organizations;
        private SimpleOrganizationItemsAdapter mAdapter;

        ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_description = itemView.findViewById(R.id.tv_description);
            tv_discount = itemView.findViewById(R.id.tv_discount);
            iv_organization_logo = itemView.findViewById(R.id.iv_organization_logo);
            iv_logo = itemView.findViewById(R.id.iv_logo);
            relParent = itemView.findViewById(R.id.relParent);
            ll_extra_info = itemView.findViewById(R.id.ll_extra_info);
            tv_valid_interval = itemView.findViewById(R.id.tv_valid_interval);
            ll_value_panel = itemView.findViewById(R.id.ll_value_panel);
            ll_description = itemView.findViewById(R.id.ll_description);
            ll_organizations = itemView.findViewById(R.id.ll_organizations);
            rv_organizations = itemView.findViewById(R.id.rv_organizations);

        }
    }
}
