/*
 * Reduced article reference: its ID plus its category as an ArticleCategoryPartial.
 */
package com.braralin.www.begourmet.api.entities.partials;

public class ProductPartial implements Cloneable {

    public Integer articleID;
    public ArticleCategoryPartial articleCategory;

    public ProductPartial() {
    }
}
