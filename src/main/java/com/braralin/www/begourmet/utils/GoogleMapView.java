package com.braralin.www.begourmet.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class GoogleMapView extends MapView {

    public boolean cameraIsMoving;

    public GoogleMapView(Context context) {
        super(context);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMapView(Context context, AttributeSet attrs, int defStyle) {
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
