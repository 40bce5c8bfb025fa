/*
 * Identifies a member type by ID and title, both set through the constructor.
 */
package com.braralin.www.begourmet.api.entities;

public class TicketMemberType {
    public TicketMemberType(Integer memberTypeID, String title) {
        this.memberTypeID = memberTypeID;
        this.title = title;
    }
    public Integer memberTypeID;
    public String title;
}
