/*
 * Holds an article order ID string and a boolean enrollCard flag.
 */
package com.braralin.www.begourmet.api.Payment;

public class EuPlatescRequest {
    public String articleOrderID;
    public boolean enrollCard;
}
