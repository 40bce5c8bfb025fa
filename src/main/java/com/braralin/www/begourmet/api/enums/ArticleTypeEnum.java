/*
 * Holds a single article type, Subscription, whose boxed Integer ID 5 is returned by
 * getArticleTypeID.
 */
package com.braralin.www.begourmet.api.enums;

public enum ArticleTypeEnum {

    Subscription(5);

    private Integer articleTypeID;

    ArticleTypeEnum(Integer articleTypeID) {
        this.articleTypeID = articleTypeID;
    }

    public Integer getArticleTypeID() {
        return articleTypeID;
    }
}
