/*
 * Binds an operation mode code to its set of properties.
 */
package com.braralin.www.begourmet.api.entities;

public class OperationModeProperties {
    public String operationMode;
    public OperationModeProperty properties;
}
