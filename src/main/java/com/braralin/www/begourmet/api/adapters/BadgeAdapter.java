/*
 * Shows badges as tappable chips, each with a title, an optional logo loaded with Picasso, and
 * background and text colors taken from the badge or from app color resources. A tap passes the
 * badge to the OnSelectedValueChangeListener. The base adapter's validation hooks are filled in
 * trivially: no badge is ever marked unavailable and no messages are kept.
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

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Badge;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BadgeAdapter extends BaseAdapter<Badge, BadgeAdapter.ViewHolder> {

    /**
     * When true, logos stay hidden even for badges that have one.
     */
    public boolean hideLogo;
    public OnSelectedValueChangeListener listener;

    public BadgeAdapter(Context cxt, ArrayList<Badge> data, OnSelectedValueChangeListener listener) {

        super(data, cxt);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_badge, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Badge badge = this.listItems.get(position);

        holder.tv_title.setText(badge.title);

        if (badge.logo != null && !badge.logo.equals("") && !this.hideLogo) {

            // Shows the progress drawable while loading and the transparent logo if loading fails.
            Picasso.get().load(badge.logo)
                    .error(R.drawable.ic_logo_transparent)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_logo);

            holder.iv_logo.setVisibility(View.VISIBLE);
        }
        else {

            holder.iv_logo.setVisibility(View.GONE);
        }

        // backgroundColor must be a string that Color.parseColor accepts, such as "#RRGGBB" or
        // "#AARRGGBB"; any other non-empty string makes it throw IllegalArgumentException. A null
        // or empty value falls back to the primary button color.
        if (badge.backgroundColor != null && !badge.backgroundColor.equals("")) {

            // From Lollipop on, the View method is called directly; older versions go through
            // ViewCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                holder.relParent.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(badge.backgroundColor)));
            }
            else {

                ViewCompat.setBackgroundTintList(holder.relParent, ColorStateList.valueOf(Color.parseColor(badge.backgroundColor)));
            }
        }
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                holder.relParent.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.button_primary_color));
            }
            else {

                ViewCompat.setBackgroundTintList(holder.relParent, cxt.getResources().getColorStateList(R.color.button_primary_color));
            }
        }

        // The text color tints both the logo's background and the title so they match; without
        // one, both are white.
        if (badge.textColor != null && !badge.textColor.equals("")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                holder.iv_logo.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(badge.textColor)));
            }
            else {

                ViewCompat.setBackgroundTintList(holder.iv_logo, ColorStateList.valueOf(Color.parseColor(badge.textColor)));
            }

            holder.tv_title.setTextColor(Color.parseColor(badge.textColor));
        }
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                holder.iv_logo.setBackgroundTintList(cxt.getResources().getColorStateList(R.color.white));
            }
            else {

                ViewCompat.setBackgroundTintList(holder.iv_logo, cxt.getResources().getColorStateList(R.color.white));
            }

            holder.tv_title.setTextColor(ContextCompat.getColor(this.cxt, R.color.white));
        }

        holder.relParent.setOnClickListener(v -> BadgeAdapter.this.selectBadge(badge));
    }

    @Override
    public int getItemCount() {

        return this.listItems.size();
    }

    /**
     * The ID is derived from the position alone, so IDs follow positions rather than badges.
     */
    @Override
    public long getItemId(int position) {

        return this.getUniqueId(position, position);
    }

    /**
     * Does nothing when no listener is set.
     */
    public void selectBadge(Badge item) {

        if (this.listener != null) {

            this.listener.onSelectedValueChange(item);
        }
    }

    @Override
    public boolean isValid() {

        return true;
    }

    /**
     * No badge is ever reported as unavailable, so removeValidationMessage has nothing to remove.
     */
    @Override
    protected boolean checkValidity(Badge item) {

        return false;
    }

    @Override
    protected void removeValidationMessage(Badge item) {

    }

    /**
     * Both longs are hashed in order with SHA-1, and the first eight digest bytes form the ID.
     */
    protected long getUniqueId(long key1, long key2) {

        return Hashing.sha1()
                .newHasher()
                .putLong(key1)
                .putLong(key2)
                .hash()
                .asLong();
    }


    /**
     * Holds the chip's container, title and logo; relParent receives both the background tint and
     * the click.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_title;
        private ImageView iv_logo;
        private RelativeLayout relParent;


        ViewHolder(View view) {
            super(view);

            this.relParent = view.findViewById(R.id.relParent);
            this.tv_title = view.findViewById(R.id.tv_title);
            this.iv_logo = view.findViewById(R.id.iv_logo);
        }
    }

}
