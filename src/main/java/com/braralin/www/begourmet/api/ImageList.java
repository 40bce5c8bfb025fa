/*
 * A holder for an image URL and title, filled only through its two setters.
 */
package com.braralin.www.begourmet.api;

/**
 * One picture of an organization's gallery: its URL and title.
 */
public class ImageList {
    private String image_URL;
    private String image_title;

    public void setImage_URL(String image_URL) {
        this.image_URL = image_URL;
    }

    public void setImage_title(String image_title) {
        this.image_title = image_title;
    }
}
