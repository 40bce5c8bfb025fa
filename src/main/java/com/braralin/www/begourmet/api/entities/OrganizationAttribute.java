/*
 * Groups an organization's attributes into three lists: promotion, cuisine and specific.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Attributes;

import java.util.List;

public class OrganizationAttribute {
    public List<Attributes> promotion;
    public List<Attributes> cuisine;
    public List<Attributes> specific;
}
