/*
 * Carries one flag that decides whether article categories are shown first.
 */
package com.braralin.www.begourmet.api.entities;

public class SupplierPropertiesDisplayModeOrganization {
    public boolean displayArticleCategoriesFirst;
}
