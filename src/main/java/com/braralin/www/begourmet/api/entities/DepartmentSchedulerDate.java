/*
 * Holds one scheduler date with its hidden flag and its booked count against capacity, and derives
 * the free seats from those two.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

public class DepartmentSchedulerDate {
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date date;
    public boolean isHidden;
    public Integer count;
    public Integer capacity;

    /**
     * Free seats are capacity minus count, with a null taken as 0: capacity 10 and count 3 give 7.
     * A count above capacity gives a negative result.
     */
    public Integer getSeatNo(){
        int temp = 0;
        if(capacity != null){
            temp = capacity;
        }
        if(count != null){
            temp -= count;
        }
        return temp;
    }
}
