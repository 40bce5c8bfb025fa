/*
 * Groups related articles under a title, category and type, with selectable, min and max fields
 * and child products. Deep copies go through a Convert JSON round-trip.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

import java.util.List;

public class RelatedArticles implements Cloneable {
    public String _id;
    public String title;
    public String category;
    public String type;
    public Boolean selectable;
    public Integer externalID;
    public String externalCode;
    public Integer min;
    public Integer max;
    public List<Product> children;

    @Override
    public RelatedArticles clone() throws CloneNotSupportedException {
        Convert convert = new Convert<RelatedArticles>();

        String json = convert.toJSONElement(this, RelatedArticles.class);

        return (RelatedArticles)convert.fromJSON(json, RelatedArticles.class);
    }

    /**
     * Returns null rather than throwing when the JSON copy fails, so callers must check for null.
     */
    public RelatedArticles cloneObject() {
        try {
            return clone();

        } catch(Exception e) {
            return null;
        }
    }
}
