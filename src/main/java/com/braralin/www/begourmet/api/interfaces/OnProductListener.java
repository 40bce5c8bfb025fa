/*
 * Reports a changed execution time as an Integer and a changed price as a Float.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnProductListener<T> {
    public void onExecutionTimeChanged(Integer executionTime);

    public void onPriceChanged(Float price);
}
