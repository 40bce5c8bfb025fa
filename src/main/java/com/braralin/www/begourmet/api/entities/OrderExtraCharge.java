/*
 * Holds one extra charge line on an order (ID, title, amount, split flag) and copies itself
 * through Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

public class OrderExtraCharge implements Cloneable {
    public Integer extraChargeID;
    public String title;
    public Float amount;
    public boolean isSplit;

    public OrderExtraCharge(Integer extraChargeID, String title, Float amount, boolean isSplit) {
        this.extraChargeID = extraChargeID;
        this.title = title;
        this.amount = amount;
        this.isSplit = isSplit;
    }

    /**
     * Builds the copy by passing this object through Convert's toJSONElement and then fromJSON,
     * not by Object.clone.
     */
    @Override
    public OrderExtraCharge clone() throws CloneNotSupportedException {
        String temp = new Convert<OrderExtraCharge>().toJSONElement(this, OrderExtraCharge.class);
        return new Convert<OrderExtraCharge>().fromJSON(temp, OrderExtraCharge.class);
    }

    /**
     * Turns any exception from clone into a null return, so callers must check for null.
     */
    public OrderExtraCharge cloneObject() {
        try {
            return this.clone();
        } catch (Exception ee) {
            return null;
        }
    }
}
