/*
 * Request body with an event string, a single nullable notification ID and a list of IDs.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class NotificationRequest {
    public String event;
    public Integer userNotificationID;
    public List<Integer> userNotificationIDs;
}
