/*
 * A holder for one review. All five values are set once in the constructor and read through
 * getters.
 */
package com.braralin.www.begourmet.api.entities;

/**
 * One review as the review lists show it. The initials hold the reviewer's avatar URL, which the
 * list loads as the reviewer's picture.
 */
public class ReviewItem {
    private String initials;
    private String name;
    private String description;
    private String title;
    /**
     * Kept as the float that was given; nothing here limits its range.
     */
    private float rating;

    public ReviewItem(String initials, String name, String description, String title, float rating) {
        this.initials = initials;
        this.name = name;
        this.description = description;
        this.title = title;
        this.rating = rating;
    }

    public String getInitials() {
        return initials;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public float getRating() {
        return rating;
    }
}
