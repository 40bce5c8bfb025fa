/*
 * Pairs an ArticleCategory with a status string and keeps a final copy of the category's title
 * taken at construction, so a null category fails immediately.
 */
package com.braralin.www.begourmet.api.adapters;

import com.braralin.www.begourmet.api.entities.ArticleCategory;

class  RequestOrderDetailsGroup {
    public  RequestOrderDetailsGroup(ArticleCategory articleCategory, String status) {
        this.title = articleCategory.title;
        this.articleCategory = articleCategory;
        this.status = status;

    }
    public ArticleCategory articleCategory;
    public String status;
    private final String title;

    public String getTitle() {
        return title;
    }
}
