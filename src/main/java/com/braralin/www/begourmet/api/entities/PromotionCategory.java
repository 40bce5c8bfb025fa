package com.braralin.www.begourmet.api.entities;

public class PromotionCategory {
    public Integer promotionCategoryID;
    public String title;
    public String image;
}
