/*
 * A LinearLayoutManager whose one change is to report no support for predictive item animations.
 * The constructor passes the orientation and reverse flag straight through.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear layout manager without predictive item animations, so a list whose data is replaced
 * between layouts is laid out from the adapter as it stands.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the pre-layout pass it would run to animate
        // adapter changes.
        return false;
    }
}
