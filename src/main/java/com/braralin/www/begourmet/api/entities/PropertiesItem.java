/*
 * One on/off setting with a type, a title and a boolean value.
 */
package com.braralin.www.begourmet.api.entities;

public class PropertiesItem {
    public String type;
    public String title;
    public boolean value;
}
