/*
 * Click callbacks for ExtraOptionAdapter rows, one for checkbox items and one for radio button
 * items. Each receives the row's view holder, two ExtraOptions values and the row position.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.adapters.ExtraOptionAdapter;

public interface OnExtraOptionListener<T> {
    public void onCheckBoxItemClick(ExtraOptionAdapter.ItemViewHolder itemViewHolder, ExtraOptions extraOptions, ExtraOptions data, int position);

    public void onRadioButtonItemClick(ExtraOptionAdapter.ItemViewHolder itemViewHolder, ExtraOptions extraOptions, ExtraOptions data, int position);
}
