/*
 * Display model for a list row tied to an organization and an article. Distance, both travel
 * times, opening hours and bonus arrive as ready-made strings, so this class does no formatting,
 * unlike ListItem, which builds its bonus text itself. Most fields are public and also have getter
 * and setter pairs. soldOut and rating are reachable only through accessors, and articleID only as
 * a public field.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Supplier;

public class MenuListItem {
    public String distance;
    public String time;
    public String timeCar;
    public String organizationLogo;
    public String bonus;
    public int organizationID;
    public int articleID;
    public String productLogo;
    public String description;
    public String title;
    public String openingHours;
    public Supplier organization;
    public Boolean displayLogo;
    private boolean soldOut;
    private Float rating;


    /**
     * The parameter order differs from the field order: organizationID comes first and articleID
     * is second to last. articleID is unboxed into an int, so it must not be null. Values are
     * stored without checks.
     */
    public MenuListItem(int organizationID, String productLogo, String description, String title, String openingHours, String distance, Supplier organization, String time, String timeCar, String organizationLogo, String bonus, boolean soldOut, Float rating, Integer articleID, Boolean displayLogo) {
        // Unboxing happens here, so a null articleID fails on construction.
        this.articleID = articleID;
        this.organizationID = organizationID;
        this.productLogo = productLogo;
        this.description = description;
        this.title = title;
        this.openingHours = openingHours;
        this.distance = distance;
        this.organization = organization;
        this.time = time;
        this.timeCar = timeCar;
        this.organizationLogo = organizationLogo;
        this.bonus = bonus;
        this.soldOut = soldOut;
        this.rating = rating;
        this.displayLogo = displayLogo;
    }

    public int getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(int organizationID) {
        this.organizationID = organizationID;
    }


    public String getProductLogo() {
        return productLogo;
    }

    public void setProductLogo(String productLogo) {
        this.productLogo = productLogo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public Supplier getOrganization() {
        return organization;
    }

    public void setOrganization(Supplier organization) {
        this.organization = organization;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimeCar() {
        return timeCar;
    }

    public void setTimeCar(String timeCar) {
        this.timeCar = timeCar;
    }

    public String getOrganizationLogo() {
        return organizationLogo;
    }

    public void setOrganizationLogo(String organizationLogo) {
        this.organizationLogo = organizationLogo;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }


    public boolean isSoldOut() {
        return soldOut;
    }

    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }
}
