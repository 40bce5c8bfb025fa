/*
 * Tree node of options with nested children and value lists of the same type, limits, price, VAT
 * and identifiers. clone copies it by serialising to JSON through Convert and parsing back.
 * cloneObject returns null instead of throwing.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.utils.Convert;

import java.util.List;

public class ExtraOptions implements Cloneable {

    public String _id;
    public String type;
    public String title;
    public Boolean selectable;
    public List<ExtraOptions> children;
    public Integer min;
    public Integer max;
    public String category;
    public List<ExtraOptions> value;
    public Integer quantity;
    public Integer articleID;
    public Integer externalID;
    public String externalCode;
    public Integer executionTime;
    /**
     * price and referencePrice are primitive floats, so they default to 0 rather than null, unlike
     * the boxed fields.
     */
    public float price;
    public float referencePrice;
    public String measureUnit;
    public Integer vat;

    @Override
    public ExtraOptions clone() throws CloneNotSupportedException {
        String cloneAsString;
        cloneAsString = new Convert<ExtraOptions>().toJSONElement(this, ExtraOptions.class);
        return new Convert<ExtraOptions>().fromJSON(cloneAsString, ExtraOptions.class);
    }

    public ExtraOptions cloneObject() {
        try
        {
           return clone();
        }
        catch(Exception e)
        {
            // Failure gives null, not an exception, so callers must check.
            return null;
        }

    }
}
