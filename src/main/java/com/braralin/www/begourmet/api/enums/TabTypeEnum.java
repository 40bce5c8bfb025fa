/*
 * Screen tab kinds with a display string and a position-based ID. The int constants menu through
 * contact repeat those IDs as compile-time values.
 */
package com.braralin.www.begourmet.api.enums;

public enum TabTypeEnum {
    Menu("Menu"),
    Places("Places"),
    Partners("Partners"),
    About("About"),
    Location("Location"),
    Review("Review"),
    Contact("Contact");

    /**
     * Each value matches getTabTypeID() of its namesake; for example, Review is sixth, so review
     * is 6. Reordering the enum breaks that match without any error.
     */
    public static final int menu = 1;
    public static final int places = 2;
    public static final int partners = 3;
    public static final int about = 4;
    public static final int location = 5;
    public static final int review = 6;
    public static final int contact = 7;

    private String tabType;

    TabTypeEnum(String status) {
        this.tabType = status;
    }

    public String getTabType() {
        return tabType;
    }

    public Integer getTabTypeID() {
        return ordinal() + 1;
    }
}
