/*
 * Generic pair of a code and a title, each of any type.
 */
package com.braralin.www.begourmet.api.entities;

public class CodeTitlePair<C, T> {
    public C code;
    public T title;
}
