/*
 * Request wrapping a single document object for sending.
 */
package com.braralin.www.begourmet.api;

public class DocumentRequest {
    public Document document;
}
