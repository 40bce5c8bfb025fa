/*
 * Adapter callbacks: one reports a checked-state change at a position, and the other passes the
 * previous and newly highlighted items.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnAdapterItemChangedListener<T> {
    public void onItemChanged(T data, int position, boolean isChecked);
    public void onItemHighlight(T oldData, int oldPosition, T newData);
}
