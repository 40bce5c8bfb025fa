/*
 * Plain data holder for a rating type's title and description.
 */
package com.braralin.www.begourmet.api.entities;

public class RatingType {
    public String title;
    public String description;
}
