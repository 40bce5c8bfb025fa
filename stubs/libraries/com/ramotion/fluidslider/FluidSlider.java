/*
 * Stand-in for the unpublished com.ramotion.fluidslider:fluid-slider library: a bar whose bubble
 * sits at a position from 0 to 1 and shows the bubble text, with a start and an end text at the
 * ends. Dragging moves the position; the Kotlin-lambda listeners hear the start and end of a drag
 * and every new position, also one that is set from code.
 */
package com.ramotion.fluidslider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class FluidSlider extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float position;
    private String bubbleText = "";
    private String startText = "";
    private String endText = "";
    private Function1<? super Float, Unit> positionListener;
    private Function0<Unit> beginTrackingListener;
    private Function0<Unit> endTrackingListener;

    public FluidSlider(Context context) {
        this(context, null);
    }

    public FluidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 20 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
        if (positionListener != null) {
            positionListener.invoke(this.position);
        }
    }

    public void setPositionListener(Function1<? super Float, Unit> listener) {
        this.positionListener = listener;
    }

    public void setBeginTrackingListener(Function0<Unit> listener) {
        this.beginTrackingListener = listener;
    }

    public void setEndTrackingListener(Function0<Unit> listener) {
        this.endTrackingListener = listener;
    }

    public void setBubbleText(String text) {
        bubbleText = text;
        invalidate();
    }

    public void setStartText(String text) {
        startText = text;
        invalidate();
    }

    public void setEndText(String text) {
        endText = text;
        invalidate();
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(float size) {
        paint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2.5f * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The library's slider lifts its bubble out of the bar with a fluid animation while
        // dragging; this stub always keeps the circle inside the bar.
        float y = getHeight() / 2f;
        float x = radius + position * (getWidth() - 2 * radius);
        float textY = y - (paint.descent() + paint.ascent()) / 2;
        // Bar and bubble colours are fixed here, while the library lets the bar, bubble and text
        // colours be set.
        paint.setColor(Color.rgb(98, 0, 238));
        canvas.drawRoundRect(0, y - radius, getWidth(), y + radius, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(startText, radius, textY, paint);
        canvas.drawText(endText, getWidth() - radius, textY, paint);
        canvas.drawCircle(x, y, radius * 0.9f, paint);
        paint.setColor(Color.rgb(98, 0, 238));
        canvas.drawText(bubbleText, x, textY, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - 2 * radius;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (beginTrackingListener != null) beginTrackingListener.invoke();
                // fall through: the press moves the bubble too
            case MotionEvent.ACTION_MOVE:
                setPosition(width <= 0 ? 0f : (event.getX() - radius) / width);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (endTrackingListener != null) endTrackingListener.invoke();
                return true;
            default:
                return true;
        }
    }
}
