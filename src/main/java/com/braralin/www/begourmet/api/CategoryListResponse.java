/*
 * Category entry with its own ID, its parent's ID and a title, plus a lookup by title over a list.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class CategoryListResponse {
    public int articleCategoryID;
    public int parentArticleCategoryID;
    public String title;

    /**
     * Despite its name this matches by title, not ID: a linear scan returning the first item whose
     * title equals the argument, or null when none matches or the list is empty; an item with a
     * null title throws NullPointerException.
     */
    public CategoryListResponse FindCategoryByID(List<CategoryListResponse> list, String title) {
        for (CategoryListResponse item : list) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        return null;
    }
}
