/*
 * Operation modes as enum constants that carry their stored strings, plus parallel int IDs and
 * text constants that the two static lookups switch on. getName turns a mode string into the label
 * to show, and getSelectedIcon turns it into a drawable resource ID for the selected state. The
 * text constants match the enum strings except accommodationText, which is "B&B" while
 * Accommodation carries "Accommodation", so both lookups also list that literal as a case.
 * toString returns the stored string instead of the constant name.
 */
package com.braralin.www.begourmet.api.enums;

import androidx.annotation.NonNull;

import com.braralin.www.begourmet.R;

public enum OperationModeEnum {

    Pickup("Pickup"),
    Order("Order"),
    Delivery("Delivery"),
    RoomService("Room-service"),
    PreOrder("Pre-order"),
    PoolBeach("Pool-Beach"),
    Office("Office"),
    Accommodation("Accommodation"),
    Minibar("Minibar"),
    Purchase("Purchase"),
    Shipping("Shipping"),
    Subscription("Subscription"),
    ;

    private final String operationsMode;

    /**
     * The IDs run 1 to 11 and then skip to 13 for subscription; none is stored on the enum
     * constants or read by the methods in this enum.
     */
    public final static int pickup = 1;
    public final static int order = 2;
    public final static int delivery = 3;
    public final static int roomService = 4;
    public final static int preOrder = 5;
    public final static int poolBeach = 6;
    public final static int office = 7;
    public final static int accommodation = 8;
    public final static int minibar = 9;
    public final static int purchase = 10;
    public final static int shipping = 11;
    public final static int subscription = 13;

    /**
     * These must stay compile-time constant strings because they are case labels below; all of
     * them except accommodationText equal the matching enum string.
     */
    public final static String pickupText = "Pickup";
    public final static String orderText = "Order";
    public final static String deliveryText = "Delivery";
    public final static String roomServiceText = "Room-service";
    public final static String preOrderText = "Pre-order";
    public final static String poolBeachText = "Pool-Beach";
    public final static String officeText = "Office";
    public final static String accommodationText = "B&B";
    public final static String minibarText = "Minibar";
    public final static String purchaseText = "Purchase";
    public final static String shippingText = "Shipping";
    public final static String subscriptionText = "Subscription";

    OperationModeEnum(String operationsMode) {
        this.operationsMode = operationsMode;
    }

    /**
     * Maps a mode string to its display label, matching case by case; a null or unknown input
     * returns an empty string.
     */
    public static String getName(String operationMode) {
        // This guard is needed because switching on a null String throws NullPointerException.
        if (operationMode == null) return "";
        switch (operationMode){
            case OperationModeEnum.pickupText:
                return OperationModeEnum.pickupText;
            // Order is shown as "Dine"; every other case except "Accommodation" returns its input
            // unchanged.
            case OperationModeEnum.orderText:
                return "Dine";
            case OperationModeEnum.deliveryText:
                return OperationModeEnum.deliveryText;
            case OperationModeEnum.roomServiceText:
                return OperationModeEnum.roomServiceText;
            case OperationModeEnum.preOrderText:
                return OperationModeEnum.preOrderText;
            case OperationModeEnum.poolBeachText:
                return OperationModeEnum.poolBeachText;
            case OperationModeEnum.officeText:
                return OperationModeEnum.officeText;
            // Both "B&B" and the enum string "Accommodation" are shown as "B&B".
            case "Accommodation":
            case OperationModeEnum.accommodationText:
                return OperationModeEnum.accommodationText;
            case OperationModeEnum.minibarText:
                return OperationModeEnum.minibarText;
            case OperationModeEnum.purchaseText:
                return OperationModeEnum.purchaseText;
            case OperationModeEnum.shippingText:
                return OperationModeEnum.shippingText;
            case OperationModeEnum.subscriptionText:
                return OperationModeEnum.subscriptionText;
        }
        return "";
    }

    /**
     * Maps a mode string to its selected-state drawable; operationMode must not be null, since
     * there is no guard and switching on null throws NullPointerException.
     */
    public static int getSelectedIcon(String operationMode) {
        switch (operationMode){
            case OperationModeEnum.pickupText:
                return R.drawable.ic_operation_mode_pick_up_selected;
            case OperationModeEnum.orderText:
                return R.drawable.ic_operation_mode_dine_selected;
            case OperationModeEnum.deliveryText:
                return R.drawable.ic_operation_mode_delivery_selected;
            case OperationModeEnum.roomServiceText:
                return R.drawable.ic_operation_mode_room_selected;
            case OperationModeEnum.preOrderText:
                return R.drawable.ic_operation_mode_pre_order_selected;
            case OperationModeEnum.poolBeachText:
                return R.drawable.ic_operation_mode_pool_beach_selected;
            case OperationModeEnum.officeText:
                return R.drawable.ic_operation_mode_office_selected;
            case OperationModeEnum.minibarText:
                return R.drawable.ic_operation_mode_minibar_selected;
            // Uses the enum string "Accommodation" literally; getName also matches "B&B".
            case "Accommodation":
                return R.drawable.ic_operation_mode_accommodation_selected;
            case OperationModeEnum.subscriptionText:
                return R.drawable.ic_operation_mode_subscription_selected;
        }
        // Any string without a case, including "Purchase", "Shipping" and "B&B", falls back to the
        // dine icon, the same one "Order" gets.
        return R.drawable.ic_operation_mode_dine_selected;
    }

    public String getOperationsMode() {
        return operationsMode;
    }

    /**
     * Returns the stored string rather than the constant name, for example RoomService prints
     * "Room-service" and PreOrder prints "Pre-order".
     */
    @NonNull
    @Override
    public String toString() {
        return operationsMode;
    }
}
