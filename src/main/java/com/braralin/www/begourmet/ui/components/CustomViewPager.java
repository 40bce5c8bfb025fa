/*
 * Wraps ViewPager so that a flag decides whether touch events reach its paging logic at all.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be turned off; the pages themselves still get their
 * touches, and setCurrentItem still works.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off this returns false before reaching the super call, so the pager never
        // starts a drag.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false never steals a gesture from the child, so taps and scrolls inside a page
        // still reach it.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
