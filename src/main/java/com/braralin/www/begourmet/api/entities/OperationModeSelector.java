/*
 * Collects an operation mode with its due date, delivery address, subscription, external location
 * and QR code.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.QRCode;

import java.util.Date;

public class OperationModeSelector {
    public String operationMode;
    public Date dueDate;
    public UserAddress deliveryAddress;
    public Product subscription;
    public ExternalLocation externalLocation;
    public QRCode qrCode;

    /**
     * Creates the external location up front, so its organization and department can be set
     * without a null check.
     */
    public OperationModeSelector() {
        externalLocation = new ExternalLocation();
    }
}
