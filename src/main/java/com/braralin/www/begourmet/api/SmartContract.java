/*
 * Holds a smart contract's identifier, title, logo, promotion categories, tags, dialogs and owning
 * organization. Session stores every field except organization under separate keys.
 * getDefaultPromotionCategories supplies a fixed starter set of three categories.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.PromotionCategory;
import com.braralin.www.begourmet.api.entities.SmartContractTag;
import com.braralin.www.begourmet.api.entities.Supplier;

import java.util.ArrayList;
import java.util.List;

public class SmartContract {

    public String contract;
    public String title;
    public String logo;
    public List<PromotionCategory> promotionCategories;
    public SmartContractTag tags;
    public List<CustomDialog> dialogs;

    /**
     * Session neither saves nor restores this field, so it is always null on a contract read back
     * from Session.
     */
    public Supplier organization;

    public SmartContract(){}

    public SmartContract(String contract,String title, String logo){
        this.contract = contract;
        this.title = title;
        this.logo = logo;
    }

    /**
     * Builds a new list on every call, so callers may change it freely. Entries keep insertion
     * order, Food (10), Drink (11), Offers (1), which is not ID order.
     */
    public static  List<PromotionCategory> getDefaultPromotionCategories(){
        List<PromotionCategory> promotionCategoryList = new ArrayList<PromotionCategory>();

        PromotionCategory promotionCategory1 = new PromotionCategory();
        promotionCategory1.promotionCategoryID = 10;
        promotionCategory1.title = "Food";
        promotionCategory1.image = "https://api.menu-host.example/images/article/Food.png";
        promotionCategoryList.add(promotionCategory1);

        PromotionCategory promotionCategory2 = new PromotionCategory();
        promotionCategory2.promotionCategoryID = 11;
        promotionCategory2.title = "Drink";
        promotionCategory2.image = "https://api.menu-host.example/images/article/Drink.png";
        promotionCategoryList.add(promotionCategory2);

        PromotionCategory promotionCategory3 = new PromotionCategory();
        promotionCategory3.promotionCategoryID = 1;
        promotionCategory3.title = "Offers";
        promotionCategory3.image = "https://api.menu-host.example/images/article/Offers.png";
        promotionCategoryList.add(promotionCategory3);

        return promotionCategoryList;
    }
}
