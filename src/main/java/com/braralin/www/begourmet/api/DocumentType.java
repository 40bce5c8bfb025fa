/*
 * A one-field holder for a document type's numeric id.
 */
package com.braralin.www.begourmet.api;

/**
 * One identity document type the server lists; Document.documentTypeID refers to it.
 */
public class DocumentType {
    public int documentTypeID;
}
