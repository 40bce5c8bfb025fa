/*
 * Raw file bytes tagged with a type string.
 */
package com.braralin.www.begourmet.api;

public class FileElement {
    public String type;
    public byte[] data;
}
