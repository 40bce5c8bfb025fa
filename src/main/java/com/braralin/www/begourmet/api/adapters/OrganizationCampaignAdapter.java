/*
 * Shows organization campaigns as tappable badges, each tinted from its own badge colors or from
 * app defaults. Binding sets the background tint, the icon tint and the title color on every row,
 * so a reused row never keeps another campaign's colors. Each row's ID comes from its campaign ID,
 * and a tap passes the campaign and the tapped view to the listener.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.List;

public class OrganizationCampaignAdapter extends BaseAdapter<OrganizationCampaign, OrganizationCampaignAdapter.ViewHolder> {

    /**
     * Public and settable by callers; nothing in this adapter reads or changes it.
     */
    public OrganizationCampaign selectedItem = null;

    private OnSelectedValueChangeListener listener;

    public OrganizationCampaignAdapter(Context cxt, List<OrganizationCampaign> listItems, OnSelectedValueChangeListener listener) {
        super(listItems, cxt);
        this.listener = listener;
    }

    /**
     * Uses the campaign ID narrowed to int, so every campaign needs a non-null ID.
     */
    @Override
    public long getItemId(int position) {
        return listItems.get(position).organizationCampaignID.intValue();
    }

    /**
     * Hashes two longs with SHA-1 and keeps the first 8 bytes as a long. getItemId does not call
     * it.
     */
    protected long getUniqueId(long id1, long id2) {
        final HashFunction hf = Hashing.sha1();
        final Hasher hasher = hf.newHasher();
        hasher.putLong(id1);
        hasher.putLong(id2);
        return hasher.hash().asLong();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout relParent;
        private TextView tv_title;
        private ImageView iv_logo;

        ViewHolder(View itemView) {
            super(itemView);

            this.relParent = itemView.findViewById(R.id.relParent);
            this.tv_title = itemView.findViewById(R.id.tv_title);
            this.iv_logo = itemView.findViewById(R.id.iv_logo);

        }

    }

    /**
     * Validation hooks the base adapter requires. Here checkValidity always reports false, isValid
     * always reports true and removeValidationMessage does nothing.
     */
    @Override
    protected boolean checkValidity(OrganizationCampaign entity) {
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization_campaign, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final OrganizationCampaign item = listItems.get(position);

        holder.tv_title.setText(item.title);

        // A non-empty color string such as "#FF5722" becomes a single-color tint. It must be a
        // format Color.parseColor accepts, or binding throws. With a missing or empty color, the
        // primary button color resource is used.
        if (item.badge != null && item.badge.backgroundColor != null && !item.badge.backgroundColor.equals("")) {
            // Lollipop and newer set the tint on the view itself. Older versions go through
            // ViewCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.relParent.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(item.badge.backgroundColor)));
            } else {
                ViewCompat.setBackgroundTintList(holder.relParent, ColorStateList.valueOf(Color.parseColor(item.badge.backgroundColor)));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.relParent.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.button_primary_color));
            } else {
                ViewCompat.setBackgroundTintList(holder.relParent, cxt.getResources().getColorStateList(R.color.button_primary_color));
            }
        }

        // The badge text color also tints the icon background, so title and icon match. Without
        // it, both fall back to white.
        if (item.badge != null && item.badge.textColor != null && !item.badge.textColor.equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.iv_logo.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(item.badge.textColor)));
            } else {
                ViewCompat.setBackgroundTintList(holder.iv_logo, ColorStateList.valueOf(Color.parseColor(item.badge.textColor)));
            }

            holder.tv_title.setTextColor(Color.parseColor(item.badge.textColor));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.iv_logo.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.white));
            } else {
                ViewCompat.setBackgroundTintList(holder.iv_logo, cxt.getResources().getColorStateList(R.color.white));
            }

            holder.tv_title.setTextColor(ContextCompat.getColor(cxt, R.color.white));
        }


        // The view is passed along with the campaign so the listener knows which row was tapped. A
        // null listener makes taps do nothing.
        holder.relParent.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSelectedValueChange(item, view);
            }
        });

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(OrganizationCampaign entity) {

    }
}
