/*
 * Request body carrying a list of article order request detail ids.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class PendingOrdersStatusRequest {
    public List<Integer> articleOrderRequestDetailIDs;
}
