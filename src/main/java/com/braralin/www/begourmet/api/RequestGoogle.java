/*
 * Google sign-in request body. app is preset to "mobile" and is private, with no accessor in this
 * class.
 */
package com.braralin.www.begourmet.api;

public class RequestGoogle {
    public String code;
    private String app = "mobile";
    public String name;
    public String email;
    public String userID;
    public String firstName;
    public String lastName;

}
