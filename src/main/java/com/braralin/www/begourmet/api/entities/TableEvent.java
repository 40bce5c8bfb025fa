/*
 * Table event payload carrying an ID, a tag and a count that defaults to 1.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.PayloadEvent;

public class TableEvent extends PayloadEvent {
    public int ID;
    public String tag;
    public int count = 1;
}
