/*
 * Wraps a single nullable integer execution time value.
 */
package com.braralin.www.begourmet.api.entities;

public class ExecutionTime {
    public Integer value;
}
