/*
 * Stand-in for the unpublished com.github.smarteist:autoimageslider library: a ViewPager over a
 * SliderViewAdapter with a row of dots for the pages, turning to the next page every few seconds
 * once the auto cycle is started. Cycle direction 0 goes back, 1 goes forward, 2 goes back and
 * forth.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cycle = this::turnPage;
    private SliderViewAdapter<?> adapter;
    private int selectedColor = 0xFFFFFFFF;
    private int unselectedColor = 0x88FFFFFF;
    private int direction = 1;
    private boolean forward = true;
    private int scrollTimeInSec = 2;
    private boolean cycling;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showIndicator();
            }
        });
        showIndicator();
    }

    /**
     * The dots change without animation, whatever the type.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    /**
     * Pages slide as in a plain ViewPager, whatever the animation.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setAutoCycleDirection(int direction) {
        this.direction = direction;
        forward = direction != 0;
    }

    public void setIndicatorSelectedColor(int color) {
        selectedColor = color;
        showIndicator();
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
        showIndicator();
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void startAutoCycle() {
        cycling = true;
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    private void turnPage() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count > 1) {
            int current = pager.getCurrentItem();
            if (direction == 2 && (forward ? current == count - 1 : current == 0)) {
                forward = !forward;
            }
            // Wrapping from the last page to the first smooth-scrolls back across every page,
            // where the library can loop through an infinite adapter.
            pager.setCurrentItem(((forward ? current + 1 : current - 1) + count) % count, true);
        }
        if (cycling) {
            handler.postDelayed(cycle, scrollTimeInSec * 1000L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling) {
            startAutoCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private void showIndicator() {
        int count = adapter == null ? 0 : adapter.getCount();
        while (indicator.getChildCount() > count) {
            indicator.removeViewAt(indicator.getChildCount() - 1);
        }
        while (indicator.getChildCount() < count) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == pager.getCurrentItem() ? selectedColor : unselectedColor);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
