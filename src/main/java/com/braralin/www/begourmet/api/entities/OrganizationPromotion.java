/*
 * Groups an organization's promotion badges and banners.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class OrganizationPromotion {
    public List<Badge> badges;
    public List<OrganizationPromotionBanner> banners;
}
