/*
 * Holds a single office number as a string.
 */
package com.braralin.www.begourmet.api.entities;

public class OfficeInfo {
    public String number;
}
