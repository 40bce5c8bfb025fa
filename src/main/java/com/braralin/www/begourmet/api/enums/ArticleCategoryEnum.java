/*
 * Holds a single article category, Pub_Restaurant, whose boxed Integer ID 6 is returned by
 * getArticleCategory.
 */
package com.braralin.www.begourmet.api.enums;

public enum ArticleCategoryEnum {

    Pub_Restaurant(6);

    private Integer articleCategory;

    ArticleCategoryEnum(Integer articleCategory) {
        this.articleCategory = articleCategory;
    }

    public Integer getArticleCategory() {
        return articleCategory;
    }
}
