/*
 * Notification kinds Alert, Question and Notification, numbered 1 to 3 and read through
 * getNotificationType.
 */
package com.braralin.www.begourmet.api.enums;

public enum NotificationTypeEnum {

    Alert(1),
    Question(2),
    Notification(3)
    ;
    private int notificationType;

    NotificationTypeEnum(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getNotificationType() {
        return notificationType;
    }
}
