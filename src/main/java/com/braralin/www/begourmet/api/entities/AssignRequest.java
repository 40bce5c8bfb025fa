/*
 * Delivery assignment for an order: pickup and delivery points and times, the assigned user and
 * organization, and the delivery details. It copies itself deeply through a JSON round trip in
 * Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

public class AssignRequest implements Cloneable {
    public String orderID;
    public Integer pickupPointID;
    public Integer deliveryPointID;
    public Date dueDate;

    public User user;
    public Supplier organization;

    /**
     * Only pickupTime and deliveryTime use the custom date adapter; dueDate and timeStamp use the
     * default date parsing.
     */
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date pickupTime;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date deliveryTime;

    public AssignRequestDetail details;
    public String detail;
    public Date timeStamp;


    @Override
    public AssignRequest clone() throws CloneNotSupportedException {
        String clonnedString = new Convert<AssignRequest>().toJSONElement(this, AssignRequest.class);
        return new Convert<AssignRequest>().fromJSON(clonnedString, AssignRequest.class);
    }

    /**
     * Returns null instead of throwing when the copy fails.
     */
    public AssignRequest cloneObject() {
        AssignRequest assignRequest = null;
        try {
            assignRequest = this.clone();
        } catch (Exception ignored) { }

        return assignRequest;
    }
}
