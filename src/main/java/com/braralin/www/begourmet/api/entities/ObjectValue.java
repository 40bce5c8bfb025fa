/*
 * Generic wrapper holding one value of type T.
 */
package com.braralin.www.begourmet.api.entities;

public class ObjectValue <T>{
    public T value;
}
