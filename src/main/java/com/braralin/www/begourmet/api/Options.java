/*
 * Tree node: children holds nested Options, min and max are strings, price is a float.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class Options {
    public String _id;
    public String title;
    public String type;
    public String min;
    public String max;
    public List<Options> children;
    public float price;
    public Boolean selectable;
    public String externalCode;
}
