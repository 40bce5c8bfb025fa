/*
 * Type record with a nullable Integer ID, a code and a title.
 */
package com.braralin.www.begourmet.api;

public class OrganizationType {
    public Integer organizationTypeID;
    public String code;
    public String title;
}
