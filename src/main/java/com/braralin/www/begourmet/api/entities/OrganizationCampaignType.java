/*
 * Holds a campaign type's numeric ID and title.
 */
package com.braralin.www.begourmet.api.entities;

public class OrganizationCampaignType {
    public Integer organizationCampaignTypeID;
    public String title;
}
