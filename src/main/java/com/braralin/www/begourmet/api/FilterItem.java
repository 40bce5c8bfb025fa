/*
 * A holder for one filter option. Its title, code and group title are fixed at construction, and
 * the selected flag is its only mutable state.
 */
package com.braralin.www.begourmet.api;

/**
 * One checkbox of the search filter. The code is what the search sends; the root title names the
 * filter group the item belongs to, such as "Cuisine".
 */
public class FilterItem {
    private String title;
    private boolean selected;
    private String code;
    private String rootTitle;

    public FilterItem(String title, boolean selected, String code, String rootTitle) {
        this.title = title;
        this.selected = selected;
        this.code = code;
        this.rootTitle = rootTitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changes the item in place, so every holder of this object sees the new selection.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getRootTitle() {
        return rootTitle;
    }
}
