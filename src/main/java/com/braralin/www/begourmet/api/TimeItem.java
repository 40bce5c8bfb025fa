/*
 * A holder for one selectable time slot. Its label, free flag, millisecond time and position are
 * fixed at construction; only the selection can change.
 */
package com.braralin.www.begourmet.api;

/**
 * One time slot of the date picker: its display label, its time in milliseconds, and its position
 * in the sorted slot list as ID. A slot that is not free is shown as blocked.
 */
public class TimeItem {
    private String time;
    private boolean selected;
    private boolean free;
    private long date;
    private int ID;

    /**
     * Leaves every field at its default: null label, not selected, not free, time 0 and ID 0.
     */
    public TimeItem() {
    }

    public TimeItem(String time, boolean selected, boolean free, long date, int ID) {
        this.time = time;
        this.selected = selected;
        this.free = free;
        this.date = date;
        this.ID = ID;
    }

    public String getTime() {
        return time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFree() {
        return free;
    }

    public long getDate() {
        return date;
    }

    public int getID() {
        return ID;
    }
}
