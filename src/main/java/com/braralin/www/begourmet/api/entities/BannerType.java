/*
 * Pair of identifier and title that describes a banner type.
 */
package com.braralin.www.begourmet.api.entities;

public class BannerType {
    public Integer bannerTypeID;
    public String title;
}
