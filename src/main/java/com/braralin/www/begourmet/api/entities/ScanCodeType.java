/*
 * Plain data holder for a scan code type's id and title.
 */
package com.braralin.www.begourmet.api.entities;

public class ScanCodeType {
    public Integer scanCodeTypeID;
    public String title;
}
