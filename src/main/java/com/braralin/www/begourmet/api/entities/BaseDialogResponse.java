/*
 * Response envelope that adds a dialog of type V beside the typed payload.
 */
package com.braralin.www.begourmet.api.entities;

public class BaseDialogResponse<T, V> extends BaseResponse<T> {
    public V dialog;
}
