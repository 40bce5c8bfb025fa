/*
 * Groups a supplier's configuration blocks, which cover bottom bar buttons, reservation settings
 * and types, display mode, ticket, operation mode and delivery. Session stores the whole object as
 * one JSON string under "supplier.properties", and TableCheckResponse carries it as its only
 * field.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.BottomBarButton;
import com.braralin.www.begourmet.api.entities.ReservationType;
import com.braralin.www.begourmet.api.entities.SupplierDeliveryProperty;
import com.braralin.www.begourmet.api.entities.SupplierPropertiesDisplayMode;
import com.braralin.www.begourmet.api.entities.SupplierPropertiesOperationItem;
import com.braralin.www.begourmet.api.entities.SupplierPropertiesReservation;
import com.braralin.www.begourmet.api.entities.SupplierPropertiesTicket;

import java.util.List;

public class SupplierProperties {

    public List<BottomBarButton> bottomBarButtons;
    public SupplierPropertiesReservation reservation;
    public SupplierPropertiesDisplayMode displayMode;
    public SupplierPropertiesTicket ticket;
    public List<ReservationType> reservationTypes;
    public SupplierPropertiesOperationItem operationMode;
    public SupplierDeliveryProperty delivery;
}
