/*
 * Holds a ticket together with its organization, department, user, status, dates and member
 * groups. Copies are made by a JSON round trip through Convert, and getMembersCount totals the
 * member groups.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.List;

public class Ticket implements Cloneable {

    public Integer ticketID;
    public Float value;
    public Integer count;
    public String title;
    public String description;
    public Status status;
    public Integer articleOrderRequestID;
    public Supplier organization, department;
    public User user;
    public Currency currency;
    public UserContact contact;
    public List<CommunicationType> communicationTypes;
    /**
     * The annotation applies to both startDate and endDate because they are declared together;
     * timeStamp uses default handling.
     */
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date startDate, endDate;
    public Date timeStamp;
    public OrderRequest articleOrderRequest;
    public String detail;
    public List<TicketMember> members;

    /**
     * Serializes with Convert and parses the JSON back instead of calling super.clone().
     */
    @Override
    public Ticket clone() throws CloneNotSupportedException {
        String data = new Convert<Ticket>().toJSONElement(this, Ticket.class);
        return new Convert<Ticket>().fromJSON(data, Ticket.class);
    }

    /**
     * Returns null rather than throwing when cloning fails.
     */
    public Ticket cloneObject() {
        try {
            return clone();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Adds up positive member counts, ignoring null or non-positive ones, and never returns less
     * than 1. For example, counts 2, null and 3 give 5, and no members give 1.
     */
    public Integer getMembersCount() {
        Integer count = 0;
        if(members!=null && members.size()>0)
            for(TicketMember member : members)
                count += ((member.count != null && member.count > 0 ? member.count : 0));
        return count > 0 ? count : 1;
    }
}
