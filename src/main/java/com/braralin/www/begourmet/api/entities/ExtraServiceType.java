/*
 * Plain code and title pair for an extra service type.
 */
package com.braralin.www.begourmet.api.entities;

public class ExtraServiceType {
    public String code;
    public String title;
}
