/*
 * Defines which article categories, articles and operation modes a partnership settlement covers,
 * and the discount it gives.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Discount;

import java.util.List;

public class PartnershipSettlement {
    public List<ArticleCategory> articleCategories;
    public List<Product> articles;
    public List<String> operationModes;
    public Discount discount;
}
