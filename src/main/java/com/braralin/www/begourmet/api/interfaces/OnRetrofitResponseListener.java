/*
 * One-method callback that delivers a successful result of type T and has no failure path.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface OnRetrofitResponseListener<T> {
    public void onSuccess(T data);
}
