/*
 * Picks where a RecyclerView fling settles, replacing LinearSnapHelper's choice with one based on
 * X velocity: first visible item, last visible item or the current snap item.
 */
package com.braralin.www.begourmet.utils;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This class defined the behaviour of the scroller: one by one
 */
public class SnapHelperOneByOne extends LinearSnapHelper {
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Only layout managers that can report a scroll direction are handled; others get no snap
        // target.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);

        if( currentView == null ){
            return RecyclerView.NO_POSITION;
        }

        final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

        int firstItemPosition = llm.findFirstVisibleItemPosition();
        int lastItemPosition = llm.findLastVisibleItemPosition();
        int currentPosition = layoutManager.getPosition(currentView);
        int targetPosition = firstItemPosition;
        // Example: a velocity of 900 targets the last visible item, exactly 400 keeps the snap
        // view's position, and 120 or any leftward (negative) speed falls back to the first
        // visible item.
        if (velocityX > 400) {
            targetPosition = lastItemPosition;
        } else if (velocityX >= 400) {
            targetPosition = currentPosition;
        }

        // The first or last visible position is NO_POSITION when no item is laid out.
        if (targetPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        return targetPosition;
    }
}
