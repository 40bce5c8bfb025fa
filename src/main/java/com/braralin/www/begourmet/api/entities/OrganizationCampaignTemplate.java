/*
 * Campaign template listing article categories, articles, bonus products, conditions, a discount
 * and operation mode codes.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Discount;

import java.util.List;

public class OrganizationCampaignTemplate {
    public List<ArticleCategory> articleCategories;
    public List<Product> articles;
    public List<Product> bonuses;
    public List<OrganizationCampaignCondition> conditions;
    public Discount discount;
    public List<String> operationModes;
}
