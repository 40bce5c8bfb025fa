/*
 * Lists per-mode settings, each wrapped in ObjectValue, so a null wrapper (setting absent) differs
 * from a present wrapper whose value is null. Boolean entries are switches such as required phone
 * or email and disabled scanning. Integer entries hold times, order amount bounds, a visibility
 * area and a due date quantum.
 */
package com.braralin.www.begourmet.api.entities;

public class OperationModeProperty {
    public ObjectValue<Boolean> phoneRequired;
    public ObjectValue<Boolean> emailRequired;
    public ObjectValue<Integer> deliveryTime;
    public ObjectValue<Integer> pickupTime;
    public ObjectValue<Integer> executionTime;
    public ObjectValue<Integer> minOrderAmount;
    public ObjectValue<Integer> maxOrderAmount;
    public ObjectValue<Boolean> optionalContactInfo;
    public ObjectValue<Boolean> optionalDeliveryInfo;
    public ObjectValue<Boolean> selectSalesPartner;
    public ObjectValue<Boolean> mandatorySalesPartner;
    public ObjectValue<Integer> visibilityArea;
    public ObjectValue<Boolean> allowSelectionOfDueDate;
    public ObjectValue<Integer> dueDateQuantum;
    public ObjectValue<Boolean> disableAutoScan;
    public ObjectValue<Boolean> disableScan;
}
