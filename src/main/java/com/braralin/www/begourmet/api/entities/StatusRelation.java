/*
 * Links a starting status to the status it leads to.
 */
package com.braralin.www.begourmet.api.entities;

public class StatusRelation {
    public Status fromStatus;
    public Status toStatus;
}
