/*
 * Lists Supplier organizations as item_organization_row rows showing a title and a rounded logo. A
 * row tap is forwarded to an optional OnSelectedValueChangeListener together with the tapped view.
 * The constructor keeps the list, the listener and the context's resources, and onBindViewHolder
 * uses all three.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class SimpleOrganizationItemsAdapter extends RecyclerView.Adapter<SimpleOrganizationItemsAdapter.ViewHolder> {
    private Resources res;
    private Context cxt;
    private List<Supplier> listItems;
    /**
     * Fixed at construction; when null, rows never get a click listener, so either every row
     * responds to taps or none does.
     */
    private OnSelectedValueChangeListener<Supplier> listener;

    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_organization_title;
        private ImageView iv_organization_logo;
        private LinearLayout ll_parent;
        ViewHolder(View view) {
            super(view);
            tv_organization_title = view.findViewById(R.id.tv_organization_title);
            iv_organization_logo = view.findViewById(R.id.iv_organization_logo);
            ll_parent = view.findViewById(R.id.ll_parent);
        }
    }

    public SimpleOrganizationItemsAdapter(Context context, List<Supplier> listItems, OnSelectedValueChangeListener<Supplier> listener) {
        this.listItems = listItems;
        this.listener = listener;
        res = context.getResources();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_organization_row, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Supplier item = listItems.get(position);

        // A null title is shown as an empty string.
        holder.tv_organization_title.setText(item.title != null ? item.title : "");
        // A null or empty logo shows the bundled ic_logo without rounding. A real URL is fitted
        // inside the view with corner radius Dim15 and margin Dim1, with a spinner while loading
        // and ic_logo on error.
        if (item.logo != null && !item.logo.equals("")) {
            Picasso.get()
                    .load(item.logo)
                    .fit()
                    .centerInside()
                    .error(R.drawable.ic_logo)
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim15), (int)res.getDimension(R.dimen.Dim1)))
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_organization_logo);
        } else {
            Picasso.get()
                    .load(R.drawable.ic_logo)
                    .into(holder.iv_organization_logo);
        }

        // The lambda captures this row's item, so a recycled holder gets a new listener pointing
        // at its current supplier on each bind.
        if(listener!=null){
            holder.ll_parent.setOnClickListener(view -> onOrganizationSelect(item,view));
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int index) {
        // The ID is organizationID narrowed to int and then widened to long; a null organizationID
        // throws.
        return listItems.get(index).organizationID.intValue();
    }

    /**
     * Checks listener again before the call, which keeps the method harmless if it is reached when
     * no listener was given.
     */
    private void onOrganizationSelect(Supplier organization, View view) {
        if(listener!=null){
            listener.onSelectedValueChange(organization, view);
        }
    }
}
