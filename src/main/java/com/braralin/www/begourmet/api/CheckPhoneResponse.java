/*
 * Wraps one public, directly assignable list of CheckPhoneObject entries.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class CheckPhoneResponse {
    /**
     * Null until assigned, since it has no initializer.
     */
    public List<CheckPhoneObject> list;
}
