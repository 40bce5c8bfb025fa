/*
 * Document pairing one attachment with a numeric document type ID.
 */
package com.braralin.www.begourmet.api;

public class Document {
    public Attachment attachment;
    public int documentTypeID;
}
