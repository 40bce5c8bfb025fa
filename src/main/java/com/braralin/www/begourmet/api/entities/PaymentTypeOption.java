/*
 * Plain data holder for one payment type: logo, title and code strings.
 */
package com.braralin.www.begourmet.api.entities;

public class PaymentTypeOption {
    public String logo;
    public String title;
    public String code;
}
