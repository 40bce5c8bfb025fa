/*
 * Reduced article category that carries only its ID, for payloads that refer to a category without
 * its details.
 */
package com.braralin.www.begourmet.api.entities.partials;

public class ArticleCategoryPartial {

    public Integer articleCategoryID;

    public ArticleCategoryPartial() {
    }
}
