/*
 * LinearLayoutManager whose smoothScrollToPosition uses a scroller with a fixed, slower speed per
 * pixel; other layout behaviour is inherited.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class MyCustomLayoutManager extends LinearLayoutManager {

    /**
     * Time for one inch of scrolling. At 160 dpi this gives 3000 / 160 = 18.75 ms per pixel, and
     * at 480 dpi 6.25 ms, so one inch always takes three seconds.
     */
    private static final float MILLISECONDS_PER_INCH = 3000f;
    private Context mContext;

    public MyCustomLayoutManager(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state, final int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {

            // This controls the direction in which smoothScroll looks
            // for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return MyCustomLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            // This returns the milliseconds it takes to
            // scroll one pixel.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Dividing by densityDpi turns time per inch into time per pixel.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        // The target position is set before the scroller is handed to the RecyclerView.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
