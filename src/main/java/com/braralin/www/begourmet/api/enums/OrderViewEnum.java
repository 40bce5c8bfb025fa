/*
 * Two order views whose display texts contain spaces, "Your order" and "Table order", returned by
 * getOrderView.
 */
package com.braralin.www.begourmet.api.enums;

public enum OrderViewEnum {

    YourOrder("Your order"),
    TableOrder("Table order");

    private String orderView;

    OrderViewEnum(String orderView) {
        this.orderView = orderView;
    }

    public String getOrderView() {
        return orderView;
    }
}
