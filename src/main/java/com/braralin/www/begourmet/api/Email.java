/*
 * Email address paired with a code string.
 */
package com.braralin.www.begourmet.api;

public class Email {
    public String email;
    public String code;
}
