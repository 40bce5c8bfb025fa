/*
 * Single callback that passes a list position and an order string to Refresh.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnIncrementListener {
        public void Refresh(int position, String order);
}
