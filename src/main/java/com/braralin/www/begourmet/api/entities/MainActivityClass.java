/*
 * Holds a Class object for an activity together with a list of titled field values.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class MainActivityClass {
    public Class activity;
    public List<MainActivityClassField> fields;
}
