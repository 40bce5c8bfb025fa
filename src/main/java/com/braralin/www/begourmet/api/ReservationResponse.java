/*
 * A stored reservation as returned by the server: times, department and organization details,
 * status, contact, rank, party count and any linked order request details.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.User;

import java.util.Date;
import java.util.List;

public class ReservationResponse {
    public String _id;
    public int reservationID;
    public int userID;
    public int departmentID;
    public Date startDate;
    public Date endDate;
    public String departmentTitle;
    public String departmentLogo;
    public String detail;
    public Status status;
    public ReservationContact contact;
    public Date timeStamp;
    public List<ArticleOrderRequestDetails> articleOrderRequestDetails;
    /**
     * details sits alongside detail; both are kept as separate fields.
     */
    public String details;
    public User responsibleUser;
    public ReservationRank rank;
    public int count;
    public int authorID;
    /**
     * organizationID is a String here, while the request and other responses hold it as an int.
     */
    public String organizationID;
    public String organizationTitle;
    public String organizationLogo;
    public boolean isCanceled;
    public Date pendingDate;
    public int __v;

}
