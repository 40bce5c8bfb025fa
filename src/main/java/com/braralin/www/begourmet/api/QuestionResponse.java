/*
 * Response carrying a message and an integer error field.
 */
package com.braralin.www.begourmet.api;

public class QuestionResponse {
    public String message;
    public int error;
}
