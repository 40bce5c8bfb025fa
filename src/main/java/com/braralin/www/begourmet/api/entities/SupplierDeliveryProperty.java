/*
 * Groups the lists of transport, weight, content and communication types that a supplier offers
 * for delivery.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class SupplierDeliveryProperty {
    public List<DeliveryTransportType> transportTypes;
    public List<DeliveryWeightType> weightTypes;
    public List<DeliveryContentType> contentTypes;
    public List<CommunicationType> communicationTypes;
}
