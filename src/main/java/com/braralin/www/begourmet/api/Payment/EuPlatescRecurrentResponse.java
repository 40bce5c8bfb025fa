/*
 * Result holder pairing an integer error value with a message string.
 */
package com.braralin.www.begourmet.api.Payment;

public class EuPlatescRecurrentResponse {
    public int error;
    public String message;
}
