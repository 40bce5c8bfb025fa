/*
 * Plain data holder for a pickup contact person's name and phone string.
 */
package com.braralin.www.begourmet.api.entities;

public class PickupInfo {
    public String contactPerson;
    public String phone;
}
