package com.braralin.www.begourmet.api.entities;

/**
 * Pixel size of an image; either side may be null.
 */
public class ImageSize {
    public Integer width;
    public Integer height;
}
