/*
 * One titled entry in a review's detailed ratings, with its value.
 */
package com.braralin.www.begourmet.api.entities;

public class ReviewDetails {
    public String title;
    public float value;
}
