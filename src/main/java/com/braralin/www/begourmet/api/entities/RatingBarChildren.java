/*
 * Pairs an Android RatingBar widget with the child entry it shows.
 */
package com.braralin.www.begourmet.api.entities;

import android.widget.RatingBar;

public class RatingBarChildren {
    public RatingBar ratingBar;
    public Children children;
}
