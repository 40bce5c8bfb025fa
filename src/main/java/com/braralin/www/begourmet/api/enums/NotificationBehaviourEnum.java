/*
 * Five notification display behaviours, each carrying a string identical to its constant name, so
 * getNotificationBehaviour and name() return the same text.
 */
package com.braralin.www.begourmet.api.enums;

public enum NotificationBehaviourEnum {

    StatusBar("StatusBar"),
    Popup("Popup"),
    Banner("Banner"),
    Silent("Silent"),
    Redirect("Redirect")
    ;
    private String notificationBehaviour;

    NotificationBehaviourEnum(String notificationBehaviour) {
        this.notificationBehaviour = notificationBehaviour;
    }

    public String getNotificationBehaviour() {
        return notificationBehaviour;
    }
}
