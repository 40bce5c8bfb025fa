/*
 * Holds an optional lower and upper bound, either of which may be null.
 */
package com.braralin.www.begourmet.api.entities;

public class ValueLimit {
    public Float min, max;
}
