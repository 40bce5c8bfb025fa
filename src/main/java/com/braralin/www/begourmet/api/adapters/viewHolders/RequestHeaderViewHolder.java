/*
 * Keeps the title TextView of a request section header row, resolved once in the constructor for
 * bind code to fill on each bind.
 */
package com.braralin.www.begourmet.api.adapters.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;

public final class RequestHeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvTitle;

    public RequestHeaderViewHolder(View view) {
        super(view);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

    }
}
