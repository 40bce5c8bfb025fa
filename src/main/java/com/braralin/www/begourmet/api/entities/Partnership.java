/*
 * Holds a partnership's ID and its settlement terms.
 */
package com.braralin.www.begourmet.api.entities;

public class Partnership {
    public Integer partnershipID;
    public PartnershipSettlement settlement;
}
