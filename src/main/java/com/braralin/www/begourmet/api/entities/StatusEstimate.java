/*
 * Extends status with an optional interval and a checked flag.
 */
package com.braralin.www.begourmet.api.entities;

public class StatusEstimate extends Status {
    public Integer interval;
    public boolean isChecked;
}
