/*
 * Shows suppliers as selectable tiles with a name and logo, and records the chosen ones as
 * organization IDs in a list supplied by the caller. Tapping a tile adds its ID to that list or
 * removes it, then redraws the tile so its selected state follows the list. The list is mutated in
 * place, so the caller reads the selection from its own reference.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OutletAdapter extends RecyclerView.Adapter<OutletAdapter.ViewHolder> {

    private ArrayList<Supplier> organizations;
    /**
     * Organization IDs of the selected tiles; the adapter changes this caller-owned list directly.
     */
    private ArrayList<Integer> selectedDepartments;
    private AlertDialog alertDialog;
    private Session session;
    private Resources res;
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private RelativeLayout rl_logo;
        private RelativeLayout relParent;
        private ImageView iv_logo;
        ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tvName);
            rl_logo = (RelativeLayout) itemView.findViewById(R.id.rl_logo);
            relParent = (RelativeLayout) itemView.findViewById(R.id.relParent);
            iv_logo = (ImageView) itemView.findViewById(R.id.iv_logo);
        }
    }

    private Context context;
    /**
     * The supplier and selection lists are held by reference, not copied.
     */
    public OutletAdapter(Context context, ArrayList<Supplier> organizations,ArrayList<Integer> selectedDepartments){

        this.organizations = organizations;
        this.selectedDepartments = selectedDepartments;
        res = context.getResources();
        this.context = context;
    }

    @Override
    public OutletAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_outlet, parent, false);

        return new OutletAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Supplier organization = organizations.get(position);

        holder.name.setText(organization.title);
        // The listener captures the supplier and position from this bind and toggles that
        // supplier's membership in the selection.
        holder.relParent.setOnClickListener(view -> {
            toggleOrganization(organization,position);
        });

        // A null or empty logo URL shows the progress animation drawable, which is also the
        // placeholder and error image.
        if (organization.logo != null && !organization.logo.equals(""))
            Picasso.get().load(organization.logo).error(R.drawable.progress_animation).placeholder(R.drawable.progress_animation).into(holder.iv_logo);
        else
            Picasso.get().load(R.drawable.progress_animation).error(R.drawable.progress_animation).placeholder(R.drawable.progress_animation).into(holder.iv_logo);

        // Selected state comes only from whether the supplier's organizationID is in the list, so
        // a recycled view always gets the state of its current supplier.
        if (selectedDepartments != null && selectedDepartments.size() > 0 &&
                selectedDepartments.contains(organization.organizationID)){
            holder.relParent.setSelected(true);
        } else {
            holder.relParent.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return organizations.size();
    }

    /**
     * Removes the ID when present, otherwise appends it; the first tap on a tile selects it and
     * the second clears it.
     */
    private void toggleOrganization(Supplier department, int position) {

        if (selectedDepartments != null && selectedDepartments.size() > 0 &&
                selectedDepartments.contains(department.organizationID)){
            selectedDepartments.remove(department.organizationID);
        } else {
            selectedDepartments.add(department.organizationID);
        }

        // Redraws only the tapped tile, since no other tile's state depends on this ID.
        notifyItemChanged(position);
    }

}
