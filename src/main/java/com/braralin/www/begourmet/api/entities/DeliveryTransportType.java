/*
 * Delivery transport type with an identifier, title and image.
 */
package com.braralin.www.begourmet.api.entities;

public class DeliveryTransportType {
    public Integer transportTypeID;
    public String title;
    public String image;
}
