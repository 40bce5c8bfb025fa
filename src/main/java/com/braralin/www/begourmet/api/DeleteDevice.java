/*
 * Request carrying only the device token to remove from registration.
 */
package com.braralin.www.begourmet.api;

public class DeleteDevice {
    public String deviceToken;
}
