/*
 * One privilege entry: id, title, code and an active flag.
 */
package com.braralin.www.begourmet.api;

public class Privileges {
    public String _id;
    public String title;
    public String code;
    public Boolean isActive;
}
