/*
 * Pairs a message text with the tickets it concerns.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class TicketMessage {
    public String message;
    public List<Ticket> tickets;
}
