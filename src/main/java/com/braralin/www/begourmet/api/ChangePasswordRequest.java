/*
 * Request holding the current password and the new one as plain strings.
 */
package com.braralin.www.begourmet.api;

public class ChangePasswordRequest {
    public String currentPassword;
    public String newPassword;
}
