/*
 * Row of a multi-level recycler list. It wraps one ExtraOptions node, keeping references to that
 * node and to its parent node along with display text, price and radio, checkbox and selected
 * flags. The two Verification methods scan a flat list of rows and group them by level and by the
 * identity of the wrapped nodes: one finds an item's direct children, the other its siblings.
 * Comparison is by reference, so rows must wrap the very same ExtraOptions instances, not copies
 * such as those from ExtraOptions.cloneObject.
 */
package com.braralin.www.begourmet.api;

import com.multilevelview.models.RecyclerViewItem;

import java.util.ArrayList;
import java.util.List;

public class ExpandableItem extends RecyclerViewItem {
    public ExtraOptions element;
    public ExtraOptions parent;
    /**
     * Defaults are empty text and price with all flags false; the constructors override only the
     * flags they take.
     */
    public String text = "";
    public Boolean radio = false;
    public Boolean checkbox = false;
    public int ID;
    public Boolean selected = false;
    public String price = "";

    /**
     * @param level Level of item in hierarchy
     */

    public ExpandableItem(int level) {
        // Sets only the level; element and parent stay null, which matters for the reference
        // checks below.
        super(level);
    }

    public ExpandableItem(int ID, int level, ExtraOptions element, ExtraOptions parent, Boolean selected) {
        super(level);
        this.ID = ID;
        this.element = element;
        this.parent = parent;
        this.selected = selected;
    }

    /**
     * Sets radio, while checkbox keeps its false default.
     */
    public ExpandableItem(int ID, int level, Boolean radio, ExtraOptions element, ExtraOptions parent, Boolean selected) {
        super(level);
        this.ID = ID;
        this.radio = radio;
        this.element = element;
        this.parent = parent;
        this.selected = selected;
    }

    public ExpandableItem(int ID, int level, Boolean radio, Boolean checkbox, ExtraOptions element, ExtraOptions parent, Boolean selected) {
        super(level);
        this.ID = ID;
        this.radio = radio;
        this.checkbox = checkbox;
        this.element = element;
        this.parent = parent;
        this.selected = selected;
    }

    public ExtraOptions getElement() {
        return element;
    }

    public void setElement(ExtraOptions element) {
        this.element = element;
    }

    public ExtraOptions getParent() {
        return parent;
    }

    public void setParent(ExtraOptions parent) {
        this.parent = parent;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getRadio() {
        return radio;
    }

    public void setRadio(Boolean radio) {
        this.radio = radio;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns, in list order, rows one level below item whose parent is the same instance as
     * item's element, i.e. its direct children; e.g. a level-1 item wrapping node N matches
     * level-2 rows whose parent is N, and an empty list gives an empty result.
     */
    public List<ExpandableItem> Verification(List<ExpandableItem> list, ExpandableItem item) {
        List<ExpandableItem> resultList = new ArrayList<>();
        for (ExpandableItem it : list) {
            if ((it.getLevel() == item.getLevel() + 1) && (it.parent == item.element)) {
                resultList.add(it);
            }
        }

        return resultList;
    }

    /**
     * Returns rows on item's level that share its parent instance but wrap a different element,
     * i.e. its siblings without itself; top-level rows with null parents count as siblings since
     * null == null.
     */
    public List<ExpandableItem> VerificationExtra(List<ExpandableItem> list, ExpandableItem item) {
        List<ExpandableItem> resultList = new ArrayList<>();
        for (ExpandableItem it : list) {
            if ((it.getLevel() == item.getLevel()) && (it.parent == item.parent) && it.element != item.element) {
                resultList.add(it);
            }
        }

        return resultList;
    }

}
