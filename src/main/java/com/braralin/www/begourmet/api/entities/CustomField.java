/*
 * A titled field with a flag for whether it is required.
 */
package com.braralin.www.begourmet.api.entities;

public class CustomField {
    public String title;
    public Boolean required;
}
