/*
 * Pairs a status id with its total item count.
 */
package com.braralin.www.begourmet.api.entities;

public class StatusPageInfo {
    public Integer statusID;
    public Integer totalItems;

}
