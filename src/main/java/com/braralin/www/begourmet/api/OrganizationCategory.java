/*
 * Category record with an int ID, a code string and a title.
 */
package com.braralin.www.begourmet.api;

public class OrganizationCategory {
    public int organizationCategoryID;
    public String code;
    public String title;

}
