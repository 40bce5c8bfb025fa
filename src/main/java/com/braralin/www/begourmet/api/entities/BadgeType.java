/*
 * Pair of identifier and title that describes a badge type.
 */
package com.braralin.www.begourmet.api.entities;

public class BadgeType {
    public Integer badgeTypeID;
    public String title;
}
