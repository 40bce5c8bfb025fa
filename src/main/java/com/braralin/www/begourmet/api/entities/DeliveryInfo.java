/*
 * Groups three assignment records of one delivery and copies them deeply through a JSON round trip
 * in Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

import java.io.Serializable;

public class DeliveryInfo implements Serializable, Cloneable {
    public AssignRequest assignRequest;
    public AssignRequest assignReject;
    public AssignRequest assignOrder;

    @Override
    public DeliveryInfo clone() throws CloneNotSupportedException {
        String clonnedString = new Convert<DeliveryInfo>().toJSONElement(this, DeliveryInfo.class);
        return new Convert<DeliveryInfo>().fromJSON(clonnedString, DeliveryInfo.class);
    }

    /**
     * Any failure yields null instead of an exception, so the caller must check.
     */
    public DeliveryInfo cloneObject() {
        DeliveryInfo deliveryInfo = null;
        try {
            deliveryInfo = this.clone();
        } catch (Exception ignored) { }

        return deliveryInfo;
    }
}
