/*
 * Code and title pair describing one attribute, both plain public strings.
 */
package com.braralin.www.begourmet.api;

public class Attributes {
    public String code;
    public String title;
}
