/*
 * Facebook sign-in request body, with app preset to "mobile".
 */
package com.braralin.www.begourmet.api;

public class RequestFacebook {
    public String code;
    public String app = "mobile";
    public String name;
    public String email;
    public String userID;

}
