/*
 * Wallet entry with its balance and currency; balanceValue is a primitive double, so it defaults
 * to 0.0 rather than null.
 */
package com.braralin.www.begourmet.api.entities;

public class Wallet {

    public boolean onDashboard;
    public String currencyType;
    public String address;
    public double balanceValue;
    public String currencyCode;

    public Wallet() {

    }

}
