/*
 * Counts the total items for one operation mode code.
 */
package com.braralin.www.begourmet.api.entities;

public class OperationModePageInfo {
    public String operationMode;
    public Integer totalItems;
}
