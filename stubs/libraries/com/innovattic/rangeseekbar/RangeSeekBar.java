/*
 * Stand-in for the unpublished com.innovattic:range-seek-bar library: a bar with a minimum and a
 * maximum thumb between the layout's android:min (default 0) and android:max (default 100). The
 * nearer thumb follows a drag, and the listener hears the start, each change and the end.
 */
package com.innovattic.rangeseekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    public interface SeekBarChangeListener {
        void onStartedSeeking();

        void onStoppedSeeking();

        void onValueChanged(int minValue, int maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int min;
    private final int max;
    private int minThumbValue;
    private int maxThumbValue;
    private boolean draggingMin;
    private SeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sorted by attribute id, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
        minThumbValue = min;
        maxThumbValue = max;
        radius = 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * radius), heightMeasureSpec));
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMinThumbValue(int value) {
        minThumbValue = Math.max(min, Math.min(value, maxThumbValue));
        invalidate();
    }

    public void setMaxThumbValue(int value) {
        maxThumbValue = Math.min(max, Math.max(value, minThumbValue));
        invalidate();
    }

    private float toX(int value) {
        float width = getWidth() - 2 * radius;
        return radius + (max == min ? 0 : width * (value - min) / (max - min));
    }

    private int toValue(float x) {
        float width = getWidth() - 2 * radius;
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - radius) / width));
        return Math.round(min + fraction * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.rgb(0, 121, 107));
        canvas.drawLine(toX(minThumbValue), y, toX(maxThumbValue), y, paint);
        canvas.drawCircle(toX(minThumbValue), y, radius, paint);
        canvas.drawCircle(toX(maxThumbValue), y, radius, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - minThumbValue) < Math.abs(value - maxThumbValue)
                        || (value < minThumbValue);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartedSeeking();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStoppedSeeking();
                return true;
            default:
                return true;
        }
        if (draggingMin) {
            setMinThumbValue(value);
        } else {
            setMaxThumbValue(value);
        }
        if (listener != null) listener.onValueChanged(minThumbValue, maxThumbValue);
        return true;
    }
}
