/*
 * Request carrying only the nullable ID of the organization to follow.
 */
package com.braralin.www.begourmet.api;

public class FollowRequest {
    public Integer organizationID;
}
