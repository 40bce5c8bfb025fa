package com.braralin.www.begourmet.api;

/**
 * Device record holding its type and its token, both as strings.
 */
public class Device {
    public String deviceType;
    public String deviceToken;
}
