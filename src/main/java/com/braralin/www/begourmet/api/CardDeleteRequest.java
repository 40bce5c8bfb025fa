/*
 * Request naming, by its string ID, the card to delete.
 */
package com.braralin.www.begourmet.api;

public class CardDeleteRequest {
    public String cardID;
}
