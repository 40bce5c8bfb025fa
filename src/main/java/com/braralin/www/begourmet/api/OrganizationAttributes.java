/*
 * Groups Attributes lists under three keys: cuisine, specific and promotion.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class OrganizationAttributes {
    public List<Attributes> cuisine;
    public List<Attributes> specific;
    public List<Attributes> promotion;
}
