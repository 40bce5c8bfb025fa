/*
 * Request holding a single account string for the follow operation.
 */
package com.braralin.www.begourmet.api;

public class FollowAccount {
    public String account;
}
