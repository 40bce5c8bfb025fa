/*
 * Describes a user type by numeric ID, title and code.
 */
package com.braralin.www.begourmet.api.entities;

public class UserType {
    public int userTypeID;
    public String title, code;
}
