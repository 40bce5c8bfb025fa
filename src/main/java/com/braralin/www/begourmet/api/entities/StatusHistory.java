/*
 * One history entry: a status together with its own timestamp.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.Date;

public class StatusHistory {
    public Status status;
    public Date timeStamp;

}
