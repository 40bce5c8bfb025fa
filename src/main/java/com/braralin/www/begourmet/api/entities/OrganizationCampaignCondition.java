/*
 * Sets the scope of a campaign condition: article categories, articles, and value and distance
 * limits.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class OrganizationCampaignCondition {
    public List<ArticleCategory> articleCategories;
    public List<Product> articles;
    public ValueLimit valueLimit;
    public ValueLimit distanceLimit;
}
