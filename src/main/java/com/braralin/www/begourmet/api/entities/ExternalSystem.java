/*
 * Holds the nullable ID of one external system.
 */
package com.braralin.www.begourmet.api.entities;

public class ExternalSystem {
    public Integer externalSystemID;
}
