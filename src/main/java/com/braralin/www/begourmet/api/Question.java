/*
 * A chat question on an article, with its author, time, message and list of answers.
 */
package com.braralin.www.begourmet.api;

import java.util.Date;
import java.util.List;

public class Question {
    public Integer articleChatID;
    public String message;
    public Date timeStamp;
    public Integer userID;
    public List<Answer> answers;
    public Integer articleID;
}
