/*
 * Delivery weight type with an identifier, title and image.
 */
package com.braralin.www.begourmet.api.entities;

public class DeliveryWeightType {
    public Integer weightTypeID;
    public String title;
    public String image;
}
