/*
 * Groups the theme, language and currency choices with the email and SMS notification flags.
 */
package com.braralin.www.begourmet.api.entities;

public class Properties {
    public PropertiesArray theme;
    public PropertiesArray language;
    public PropertiesArray currency;
    public PropertiesItem email_notification;
    public PropertiesItem sms_notification;
}
