/*
 * Generic title and value pair; the no-argument constructor leaves both null, and the other
 * constructor sets both.
 */
package com.braralin.www.begourmet.api.entities;

public class MainActivityClassField<T> {
    public String title;
    public T value;

    public MainActivityClassField() {
    }

    public MainActivityClassField(String v, T value) {
        this.title = v;
        this.value = value;
    }
}
