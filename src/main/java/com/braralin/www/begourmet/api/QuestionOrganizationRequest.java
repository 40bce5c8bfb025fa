/*
 * Request body with a message for an organization given by id.
 */
package com.braralin.www.begourmet.api;

public class QuestionOrganizationRequest {
    public String message;
    public Integer organizationID;
}
