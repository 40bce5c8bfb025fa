/*
 * Plain data holder that holds only a room number string.
 */
package com.braralin.www.begourmet.api.entities;

public class RoomInfo {
    public String number;
}
