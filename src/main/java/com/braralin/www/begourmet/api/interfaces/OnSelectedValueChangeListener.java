/*
 * Two overloads take an untyped Object, one also with a View. Implementers must define both, since
 * neither has a default.
 */
package com.braralin.www.begourmet.api.interfaces;

import android.view.View;

public interface OnSelectedValueChangeListener<T> {
        public void onSelectedValueChange(Object data);
        public void onSelectedValueChange(Object data, View view);
}
