/*
 * Request body with a message about an article given by id.
 */
package com.braralin.www.begourmet.api;

public class QuestionRequest {
    public String message;
    public Integer articleID;
}
