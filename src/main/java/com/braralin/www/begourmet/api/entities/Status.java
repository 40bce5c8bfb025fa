/*
 * Status with id, code, image and timestamp; the two-argument constructor fills only the id and
 * code.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.Date;

public class Status {
    public int statusID;
    public String code;
    public String image;
    public Date timeStamp;

    public Status() {}
    public Status(int statusID, String code) {
        this.statusID = statusID;
        this.code = code;
    }

}
