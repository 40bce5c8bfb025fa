/*
 * Response carrying a text message and an integer error code.
 */
package com.braralin.www.begourmet.api;

public class FollowResponse {
    public String message;
    public int error;
}
