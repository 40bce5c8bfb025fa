/*
 * Paired callbacks for checking and unchecking, each passing the affected item of type T.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnToggleListener<T> {
    public void onCheck(T data);
    public void onUncheck(T data);
}
