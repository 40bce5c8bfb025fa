/*
 * Title and status pair listed among a Tier's detail elements.
 */
package com.braralin.www.begourmet.api;

public class TierDetailElement {

    public String title;
    public String status;
}
