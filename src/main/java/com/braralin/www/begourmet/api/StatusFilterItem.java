/*
 * A title with a mutable selected flag; only the selection changes after construction.
 */
package com.braralin.www.begourmet.api;

/**
 * One checkbox of the request status filter.
 */
public class StatusFilterItem {
    private String title;
    private boolean selected;

    public StatusFilterItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
