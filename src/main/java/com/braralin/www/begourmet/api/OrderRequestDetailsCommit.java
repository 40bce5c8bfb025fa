/*
 * Request body holding a list of order request detail IDs.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class OrderRequestDetailsCommit {
    public List<Integer> articleOrderRequestDetailIDs;
}
