package com.braralin.www.begourmet.ui;

import android.os.Binder;

/**
 * Carries any object between screens in the same process through Bundle.putBinder, so the object
 * needs no Parcelable or Serializable form; getData returns the same instance.
 */
public class ObjectWrapperForBinder extends Binder {

    private final Object mData;

    public ObjectWrapperForBinder(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
