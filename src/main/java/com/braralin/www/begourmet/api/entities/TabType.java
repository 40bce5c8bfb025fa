/*
 * Pairs a tab type identifier with its title.
 */
package com.braralin.www.begourmet.api.entities;

public class TabType {
    public Integer tabTypeID;
    public String title;
}
