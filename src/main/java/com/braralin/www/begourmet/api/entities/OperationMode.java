/*
 * Holds an operation mode's numeric ID, code and title.
 */
package com.braralin.www.begourmet.api.entities;

public class OperationMode {
    public Integer operationModeID;
    public String code;
    public String title;
}
