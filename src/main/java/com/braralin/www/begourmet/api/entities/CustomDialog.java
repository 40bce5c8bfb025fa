/*
 * Dialog described by data: code, title, message, image, up to three button labels, a typed
 * payload, and a gallery with image sizes.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class CustomDialog<T> {
    public int code;
    public String title;
    public String message;
    public String image;
    public String positiveButton;
    public String negativeButton;
    public String neutralButton;
    public T payload;
    public List<String> gallery;
    public ImageSize imageSize;
    public ImageSize gallerySize;
}
