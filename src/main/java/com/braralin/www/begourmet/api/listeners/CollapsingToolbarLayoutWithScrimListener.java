/*
 * Extends CollapsingToolbarLayout so that one optional listener is told whenever the scrim state
 * is set, letting other code react to the scrims being shown or hidden.
 */
package com.braralin.www.begourmet.api.listeners;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class CollapsingToolbarLayoutWithScrimListener extends CollapsingToolbarLayout {

    private ScrimListener scrimListener = null;

    public CollapsingToolbarLayoutWithScrimListener(Context context) {
        super(context);
    }

    public CollapsingToolbarLayoutWithScrimListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingToolbarLayoutWithScrimListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setScrimsShown(boolean shown, boolean animate) {
        // The superclass updates the scrims first, so the listener hears of the change after it is
        // applied. It is called on every invocation with the requested value, whether or not that
        // differs from the previous one.
        super.setScrimsShown(shown, animate);
        if (scrimListener != null) {
            scrimListener.onScrimShown(shown);
        }
    }

    public interface ScrimListener {
        void onScrimShown(boolean scrimShown);
    }

    /**
     * Passing null removes the listener.
     */
    public void setScrimListener(ScrimListener scrimListener) {
        this.scrimListener = scrimListener;
    }
}
