/*
 * Generic pair of a display title and a value of type T.
 */
package com.braralin.www.begourmet.api.entities;

public class BaseEntity<T> {
    public String title;
    public T value;
}
