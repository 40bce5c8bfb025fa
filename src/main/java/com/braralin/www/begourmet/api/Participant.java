/*
 * Holds one user's share of a bill as Float amounts, with lookups that scan a participant list for
 * a userID.
 */
package com.braralin.www.begourmet.api;

import java.util.List;

public class Participant {
    public Integer userID;
    public Float discount;
    public Float extraCharge;
    public Float amount;
    public Float total;
    public Float dueAmount;
    public Float paid;
    public Float includedTaxes;

    /**
     * Returns the discount of the first entry whose userID matches and whose discount is non-null.
     * Entries with a null discount are skipped, so a later duplicate can supply the value. Returns
     * 0f if there is none. Reads no fields of this instance.
     */
    public Float getDiscountByUser(List<Participant> participants, Integer userID)
    {
        for (Participant i:participants)
        {
            if (i.userID.equals(userID))
                if (i.discount!=null)
                    return i.discount;
        }
        return 0f;
    }

    /**
     * Same lookup rule as getDiscountByUser, applied to dueAmount.
     */
    public Float getDueAmountByUser(List<Participant> participants, Integer userID)
    {
        for (Participant i:participants)
        {
            if (i.userID.equals(userID))
                if (i.dueAmount!=null)
                    return i.dueAmount;
        }
        return 0f;
    }

    /**
     * Same lookup rule as getDiscountByUser, applied to amount.
     */
    public Float getAmountByUser(List<Participant> participants, Integer userID)
    {
        for (Participant i:participants)
        {
            if (i.userID.equals(userID))
                if (i.amount!=null)
                    return i.amount;
        }
        return 0f;
    }
}
