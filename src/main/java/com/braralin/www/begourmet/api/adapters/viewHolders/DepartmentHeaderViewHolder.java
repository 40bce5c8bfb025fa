/*
 * Caches the title TextView of a department header row, found once when the holder is built, so
 * bind code can set its text without searching the view again.
 */
package com.braralin.www.begourmet.api.adapters.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;

public final class DepartmentHeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvTitle;

    public DepartmentHeaderViewHolder(View view) {
        super(view);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

    }
}
