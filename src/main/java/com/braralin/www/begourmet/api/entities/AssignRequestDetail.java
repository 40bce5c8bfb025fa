/*
 * Delivery options for an assignment: content type, weight, transport and several communication
 * types.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class AssignRequestDetail {
    public String contentType;

    public DeliveryWeightType weightType;
    public List<CommunicationType> communicationTypes; //- array
    public DeliveryTransportType transportType;
}
