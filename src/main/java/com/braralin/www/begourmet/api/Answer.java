/*
 * Message payload pairing a user ID and text, with a private timestamp.
 */
package com.braralin.www.begourmet.api;

import java.util.Date;

public class Answer {
    public Integer userID;
    public String message;
    private Date timeStamp;

    public Answer( ) {
    }
}
