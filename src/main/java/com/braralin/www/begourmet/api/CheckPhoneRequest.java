/*
 * Request wrapping a single list of strings, held in a public field.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class CheckPhoneRequest {
    public List<String> list ;
}
