/*
 * A titled value together with a running sum and a count.
 */
package com.braralin.www.begourmet.api.entities;

public class Children {
    public String title;
    public float value;
    public float sum;
    public int count;
}
