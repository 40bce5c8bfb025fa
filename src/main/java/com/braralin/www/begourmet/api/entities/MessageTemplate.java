/*
 * Holds a message template's code, title and message text.
 */
package com.braralin.www.begourmet.api.entities;

public class MessageTemplate {
    public String code;
    public String title;
    public String message;
}
