/*
 * Holds one user notification: its message, viewed and canceled flags, an optional payload and
 * dialog, and routing fields. Start and end dates are kept as strings, while timeStamp is a Date.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.PayloadEvent;

import java.util.Date;

public class UserNotification {
    public Integer userNotificationID;
    public String message;
    public Date timeStamp;
    public Boolean isViewed, isCanceled;
    public String path;
    public PayloadEvent payload;
    public CustomDialog dialog;
    public String startDate;
    public String endDate;
    public Integer userID;
    public Integer notificationCategoryID;
    public Integer notificationTypeID;
    public String event, referenceID;
    public Integer __v;
}
