/*
 * Holds a reviewer's name and avatar strings.
 */
package com.braralin.www.begourmet.api;

public class UserReview {
    public String name;
    public String avatar;
}
