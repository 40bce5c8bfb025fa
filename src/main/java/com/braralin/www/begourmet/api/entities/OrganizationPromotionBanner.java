/*
 * Holds a promotion banner's title, logo and banner type.
 */
package com.braralin.www.begourmet.api.entities;

public class OrganizationPromotionBanner{
    public String title;
    public String logo;
    public BannerType bannerType;
}
