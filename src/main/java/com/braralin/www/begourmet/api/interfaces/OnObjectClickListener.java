/*
 * Generic click callback that hands the clicked item of type T to onClick.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnObjectClickListener<T> {
    public void onClick(T data);
}
