/*
 * Holds a tier's title, status and review along with lists of detail elements and limit elements.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Review;

import java.util.ArrayList;

public class Tier {

    public String title;
    public String status;
    public Review review;

    public ArrayList<TierDetailElement> tierDetailElements;
    public ArrayList<TierLimitElement> tierLimitElements;
}
