/*
 * Delivery content type with an identifier, title and image.
 */
package com.braralin.www.begourmet.api.entities;

public class DeliveryContentType {
    public Integer contentTypeID;
    public String title;
    public String image;
}
