/*
 * Display badge with its type, code, logo and colours. It is copied by serializing to JSON and
 * parsing back through Convert.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;

public class Badge implements Cloneable {
    public BadgeType badgeType;
    public String title;
    public String code;
    public String logo;
    public String backgroundColor;
    public String textColor;

    @Override
    public Badge clone() throws CloneNotSupportedException {
        String clonnedString = new Convert<Badge>().toJSONElement(this, Badge.class);
        return new Convert<Badge>().fromJSON(clonnedString, Badge.class);
    }

    /**
     * Any failure yields null, so callers must null-check the copy.
     */
    public Badge cloneObject() {
        Badge badge = null;
        try {
            badge = this.clone();
        } catch (Exception ignored) { }

        return badge;
    }
}
