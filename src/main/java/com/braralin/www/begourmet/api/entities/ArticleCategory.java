/*
 * Category node in a tree, with its children, ancestors, visibility, discount, availability and
 * operation modes. The parent back-link is transient, so Java serialization and, by default, Gson
 * skip it and the parent–child cycle is not followed.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.utils.Convert;

import java.io.Serializable;
import java.util.List;

public class ArticleCategory implements Serializable, Cloneable {
    public Integer articleCategoryID;
    public String title;
    public String image;
    public Integer parentArticleCategoryID;
    public List<ArticleCategory> children;
    public int level = 1;
    public int position;
    public List<Integer> ancestors;
    public boolean isVisible;
    public Discount discount;
    public List<Availability> availability;
    public List<OperationMode> operationModes;

    public transient ArticleCategory parent;

    @Override
    public ArticleCategory clone() throws CloneNotSupportedException {
        // Deep copy made by a JSON round trip through Convert instead of Object.clone.
        String clonnedString = new Convert<ArticleCategory>().toJSONElement(this, ArticleCategory.class);
        return new Convert<ArticleCategory>().fromJSON(clonnedString, ArticleCategory.class);
    }

    /**
     * Swallows any failure and returns null, so callers must null-check the copy.
     */
    public ArticleCategory cloneObject() {
        ArticleCategory articleCategory = null;
        try {
            articleCategory = this.clone();
        } catch (Exception ignored) { }

        return articleCategory;
    }
}
