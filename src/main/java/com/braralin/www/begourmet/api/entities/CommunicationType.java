/*
 * Identifier and title of a communication type, both set by its only constructor.
 */
package com.braralin.www.begourmet.api.entities;

public class CommunicationType {
    public Integer communicationTypeID;
    public String title;

    public CommunicationType(Integer communicationTypeID, String title) {
        this.communicationTypeID = communicationTypeID;
        this.title = title;
    }
}
