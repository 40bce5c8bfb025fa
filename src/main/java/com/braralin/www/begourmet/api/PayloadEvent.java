/*
 * Event message data: the user, order request, organization and department ids and titles, the
 * payment type, the event name and a time stamp.
 */
package com.braralin.www.begourmet.api;

public class PayloadEvent {
    public  String operationMode;
    public  Integer interval;
    public  Integer ticketID;

    public  Integer userID;
    public  Integer articleOrderRequestID;
    public  Integer organizationID;
    public  Integer departmentID;
    public String paymentType;
    public String event;
    public String timeStamp;
    public String organizationTitle;
    public String departmentTitle;

    /**
     * Display fields for the event: logo, title, redirect, message, behaviour and image.
     */
    public String logo;
    public String title;
    public String redirect;

    public String message;
    public String behaviour;
    public String image;
}
