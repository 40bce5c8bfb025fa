/*
 * Bottom bar buttons numbered 1 to 6, available both as enum constants through getBottomBarButton
 * and as plain int constants.
 */
package com.braralin.www.begourmet.api.enums;

public enum BottomBarButtonEnum {

    OperationMode(1),
    Book(2),
    ArticleCategories(3),
    CallWaiter(4),
    ScanQR(5),
    Toolbox(6)
    ;

    private Integer bottomBarButton;

    /**
     * These ints repeat the constructor arguments as compile-time constants, which can be switch
     * case labels; they must be kept equal to the enum values by hand.
     */
    public static final int operationMode = 1;
    public static final int book = 2;
    public static final int articleCategories = 3;
    public static final int callWaiter = 4;
    public static final int scanQr = 5;
    public static final int toolbox = 6;

    BottomBarButtonEnum(Integer bottomBarButton) {
        this.bottomBarButton = bottomBarButton;
    }

    public Integer getBottomBarButton() {
        return bottomBarButton;
    }
}
