/*
 * Groups a number of ticket members of one type together with their ages.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class TicketMember {
    /**
     * Stores the given references as they are, including the ages list.
     */
    public TicketMember(Integer count, TicketMemberType memberType, List<Integer> ages) {
        this.count = count;
        this.memberType = memberType;
        this.ages = ages;
    }
    public TicketMemberType memberType;
    public Integer count;
    public List<Integer> ages;
}
