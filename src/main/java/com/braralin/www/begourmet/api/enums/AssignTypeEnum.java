/*
 * Assignment kinds whose getAssignType string equals the constant's own name, for example Group
 * gives "Group".
 */
package com.braralin.www.begourmet.api.enums;

public enum AssignTypeEnum {

    Favorite("Favorite"),
    Group("Group"),
    External("External")
    ;
    private String assignType;

    AssignTypeEnum(String assignType) {
        this.assignType = assignType;
    }


    public String getAssignType() {
        return assignType;
    }
}
