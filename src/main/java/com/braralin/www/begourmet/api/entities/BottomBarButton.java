/*
 * Serializable bottom bar entry; the only constructor sets title and position and leaves buttonID
 * null.
 */
package com.braralin.www.begourmet.api.entities;

import java.io.Serializable;

public class BottomBarButton implements Serializable, Cloneable {
    public String title;
    public int position;
    public Integer buttonID;
    public BottomBarButton(String title, int position) {
        this.position = position;
        this.title = title;
    }
}
