/*
 * Review of an article or organization, with its text, overall rating and detailed ratings, cancel
 * flag, timestamp and reviewing user, plus the __v and _id fields as given.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.UserReview;

import java.util.ArrayList;
import java.util.Date;

public class Review {
    public Integer articleReviewID;
    public Integer organizationReviewID;
    public Integer articleID;
    public Integer userID;
    public Integer organizationID;
    public String title;
    public String review;
    public float rating;
    public boolean isCanceled;
    public ArrayList<ReviewDetails> ratings;
    public Date timeStamp;
    public UserReview user;
    public Integer __v;
    public String _id;

}
