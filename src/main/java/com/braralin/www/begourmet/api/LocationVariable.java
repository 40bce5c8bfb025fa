/*
 * A single-slot observer. setVariable does not keep the value; it hands it straight to the current
 * listener, so a listener set later never sees earlier values.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.LocationParameters;

/**
 * Holds one listener and forwards location changes to it; calls do nothing while no listener is
 * set.
 */
public class LocationVariable {

    private onValueChangeListener mValueChangeListener;

    public interface onValueChangeListener{
        void onChange(LocationParameters locationParameters);
    }

    public void setVariable(LocationParameters locationParameters){
        if (mValueChangeListener != null){
            mValueChangeListener.onChange(locationParameters);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setValueChangeListener(onValueChangeListener mValueChangeListener) {
        this.mValueChangeListener = mValueChangeListener;
    }
}
