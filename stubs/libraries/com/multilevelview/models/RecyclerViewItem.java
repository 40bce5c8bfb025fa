/*
 * Stand-in for the unpublished com.muditsen.multilevelrecyclerview:multilevelview library: one item
 * of a tree shown in a MultiLevelRecyclerView, with its level, its children, whether these are
 * shown, and its current row in the adapter's list.
 */
package com.multilevelview.models;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewItem {

    private final int level;
    private final List<RecyclerViewItem> children = new ArrayList<>();
    private boolean expanded;
    private int position;

    public RecyclerViewItem(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The live list: items added to it are the ones the tree expands into.
     */
    public List<RecyclerViewItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
