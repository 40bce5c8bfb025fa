/*
 * Plain data holder for a room number and its client string.
 */
package com.braralin.www.begourmet.api.entities;

public class Room {
    public String number;
    public String client;
}
