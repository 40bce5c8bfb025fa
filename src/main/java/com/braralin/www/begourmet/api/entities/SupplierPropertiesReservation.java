/*
 * Holds a reservation setting: its title, an on/off value and detailed properties.
 */
package com.braralin.www.begourmet.api.entities;

public class SupplierPropertiesReservation {
    public String title;
    public Boolean value;
    public SupplierPropertiesReservationProperties properties;
}
