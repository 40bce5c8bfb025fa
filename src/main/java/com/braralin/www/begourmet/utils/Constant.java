/*
 * Shared numeric limits: a distance range of 0 to 999 with a default of 100, and two speed values.
 */
package com.braralin.www.begourmet.utils;

public class Constant {

    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 999;
    public static final int DEFAULT_DISTANCE = 100;
    public static final int CAR_SPEED = 500;
    public static final int FOOT_SPEED = 84;
}
