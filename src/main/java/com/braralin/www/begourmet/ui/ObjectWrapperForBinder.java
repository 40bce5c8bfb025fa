/*
 * A Binder subclass that holds one final reference, set when it is built; whoever reads it casts
 * the result of getData to the type it expects.
 */
package com.braralin.www.begourmet.ui;

import android.os.Binder;

/**
 * Carries any object between screens in the same process through Bundle.putBinder, so the object
 * needs no Parcelable or Serializable form; getData returns the same instance.
 */
public class ObjectWrapperForBinder<T> extends Binder {

    private final T mData;

    public ObjectWrapperForBinder(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}
