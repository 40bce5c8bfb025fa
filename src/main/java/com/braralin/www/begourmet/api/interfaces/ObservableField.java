/*
 * Declares no methods, so it only marks a type, and implementing it adds no obligations.
 */
package com.braralin.www.begourmet.api.interfaces;

public interface ObservableField<T> {
}
