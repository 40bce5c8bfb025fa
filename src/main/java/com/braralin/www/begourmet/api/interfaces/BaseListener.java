package com.braralin.www.begourmet.api.interfaces;

/**
 * Two-outcome callback where both success and failure deliver a value of the same type T.
 */
public interface BaseListener<T> {
    void onFailed(T data);
    void onSuccess(T data);
}
