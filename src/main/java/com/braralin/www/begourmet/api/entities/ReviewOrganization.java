/*
 * Review of an organization carrying a title, text and rating list.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class ReviewOrganization {
    public Integer organizationID;
    public String title;
    public String review;
    public List<Rating> ratings;
}
