/*
 * Request body pairing a key with a department id.
 */
package com.braralin.www.begourmet.api;

public class QrCodeConfirm {
    public String key;
    public Integer departmentID;
}
