/*
 * Review submission payload: article id, integer rating, text and title.
 */
package com.braralin.www.begourmet.api.entities;

public class ReviewRequest {
    public Integer articleID;
    public Integer rating;
    public String review;
    public String title;
}
