/*
 * Serializable pair of identifier and title for an article type.
 */
package com.braralin.www.begourmet.api.entities;

import java.io.Serializable;

public class ArticleType implements Serializable {
    public Integer articleTypeID;
    public String title;
}
