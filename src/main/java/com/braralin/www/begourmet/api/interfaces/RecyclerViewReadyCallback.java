/*
 * Callback interface with a single no-argument method, onLayoutReady.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface RecyclerViewReadyCallback {
    void onLayoutReady();
}
