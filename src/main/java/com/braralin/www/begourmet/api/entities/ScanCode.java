/*
 * Result of a scanned code: its type, organization and article.
 */
package com.braralin.www.begourmet.api.entities;

public class ScanCode {
    public ScanCodeType scanCodeType;
    public Supplier organization;
    public Product article;
}
