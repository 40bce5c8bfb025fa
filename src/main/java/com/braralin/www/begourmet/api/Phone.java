/*
 * Phone number held as a code and the number itself.
 */
package com.braralin.www.begourmet.api;

public class Phone {
    public String code;
    public String phone;
}
