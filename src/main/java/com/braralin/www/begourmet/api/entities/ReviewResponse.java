/*
 * Response holding an integer error field and a message string.
 */
package com.braralin.www.begourmet.api.entities;

public class ReviewResponse {
    public int error;
    public String message;
}
