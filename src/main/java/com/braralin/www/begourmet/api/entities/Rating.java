/*
 * Rating summary: a title, a description, a float value, a count and two child lists.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.ArrayList;

public class Rating {
    public String title;
    public String description;
    public float value;
    public int count;
    public ArrayList<Children> values;
    public ArrayList<Children> types;
}
