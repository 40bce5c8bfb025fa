/*
 * A MapView that sets a public flag once the user starts dragging over it, and carries public
 * height and width fields for other code to fill. The three constructors only pass through to
 * MapView, so it can be built from code or inflated from a layout.
 */
package com.braralin.www.begourmet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class CustomMap extends MapView {

    public boolean cameraIsMoving;
    /**
     * Nothing here assigns these, so they stay 0 until other code sets them.
     */
    public int mapHeight;
    public int mapWidth;

    public CustomMap(Context context) {
        super(context);
    }

    public CustomMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any drag sets cameraIsMoving, which nothing here resets. The event still goes to super, so
     * map gestures keep working.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                cameraIsMoving = true;
                break;
        }

        return super.onInterceptTouchEvent(motionEvent);
    }
}
