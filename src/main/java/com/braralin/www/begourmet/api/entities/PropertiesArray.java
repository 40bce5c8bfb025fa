/*
 * One choice setting with its current value and its option and class lists.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class PropertiesArray {
    public String type;
    public String value;
    public String title;
    public List<String> options;
    public List<String> classList;

}
