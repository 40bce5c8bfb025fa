package com.braralin.www.begourmet.api.interfaces;

/**
 * Generic callback pair: onSelect passes a chosen item of type T, and updateData asks the
 * implementer to refresh without an argument.
 */
public interface BaseInterface<T> {
    void onSelect(T data);

    void updateData();
}
