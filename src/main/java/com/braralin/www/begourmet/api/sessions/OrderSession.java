/*
 * Pairs a pending order request with an organization and department, and finds entries in a
 * caller-supplied list by that pair; neither lookup reads the instance it is called on.
 */
package com.braralin.www.begourmet.api.sessions;

import com.braralin.www.begourmet.api.entities.OrderRequest;

import java.util.ArrayList;
import java.util.Date;

public class OrderSession {
    public OrderRequest orderRequest;
    public int organizationID;
    public int departmentID;
    public Date insertDate;

    public OrderSession()
    {}

    /**
     * Scans every entry without stopping early; an empty list gives false.
     */
    public boolean CheckIfExists(ArrayList<OrderSession> orders, int organizationID, int departmentID)
    {
        boolean isExits= false;
        for(OrderSession item:orders)
        {
            if(item.organizationID==organizationID && item.departmentID == departmentID)
            {
                isExits=true;
            }
        }
        return isExits;
    }


    /**
     * The loop keeps overwriting, so the last match wins; null means none.
     */
    public OrderSession getOrderSession(ArrayList<OrderSession> orders, int organizationID, int departmentID)
    {
        OrderSession order = null;
        for(OrderSession item:orders)
        {
            if(item.organizationID==organizationID && item.departmentID == departmentID)
            {
                order = item;
            }
        }
        return order;
    }

}
