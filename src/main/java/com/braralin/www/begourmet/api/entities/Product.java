/*
 * Models a sellable article with its prices, currency, availability windows, nested extra options,
 * discount, campaign and badges, and derives order-ready values from them.
 * toArticleOrderRequestDetail deep-copies the article, picks the larger of the article and
 * campaign discount, and reprices extra options before computing the detail. Availability checks
 * and text both rely on date ranges built by Util from the availability list. extraOptionsText is
 * a lazily built cache that getExtraOptionsText fills once, so it must be rebuilt through
 * executeExtraOptions after selections change. Copies go through a JSON round-trip, so only fields
 * Gson serializes survive.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.Bonus;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Product implements Cloneable{
    public Integer articleID;
    public String title;
    public String detail;
    public Rating rating;
    public Integer executionTime;
    /**
     * Base price: discounts and order details start from it, and getReferencePrice formats it.
     */
    public Float referencePrice;
    /**
     * Raw article price; getPrice returns it only when no campaign is valid at call time.
     */
    public Float price;
    public String image;
    public Supplier organization;
    public Currency currency;
    public String description;
    public String startDate;
    public String endDate;
    /**
     * A null or empty list makes checkProductAvailability report the article as always available.
     */
    public List<Availability> availability;
    public List<ExtraOptions> extraOptions;
    public List<OperationMode> operationModes;
    public Discount discount;

    /**
     * Multiplied by price in getAmount, so a null value there fails on unboxing.
     */
    public Integer quantity;
    public boolean isActive;
    public List<Badge> badges;

    public OrganizationCampaign organizationCampaign;
    public Boolean displayLogo;
    public List<Integer> departments;

    public ArticleCategory articleCategory;
    public ArticleType articleType;

    /**
     * Serializes the given list, not this instance, by building a Gson tree and concatenating it
     * to a string to get its JSON text.
     */
    public String toJSONSessionArray(ArrayList<ProductSession> sessions) {
        Gson gson = new Gson();
        return "" + gson.toJsonTree(sessions, new TypeToken<ArrayList<ProductSession>>() {}.getType());
    }

    public String toJSONElement(ArrayList<Product> articles) {
        Gson gson = new Gson();
        return "" + gson.toJsonTree(articles, new TypeToken<ArrayList<Product>>() {}.getType());
    }

    public String toJSONElement(Product article) {
        Gson gson = new Gson();
        return "" + gson.toJsonTree(article, new TypeToken<Product>() {}.getType());
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Bonus bonus;

    /**
     * Cache for getExtraOptionsText; null means it has not been built yet.
     */
    public String extraOptionsText;

    public int count;

    public Float getRating() {
        // A missing rating reads as 0 rather than failing.
        return this.rating != null ? this.rating.value : 0;
    }
    public void setRating(Float rating) {
        this.rating.value = rating;
    }

    /**
     * Sums the raw price times quantity over the given list and ignores this instance; campaign
     * prices from getPrice are not applied. Example: items at 2.5 x 2 and 4.0 x 1 give 9.0.
     */
    public Float getAmount(List<Product> articles) {
        Float amount = Float.valueOf(0.00f);

        for (Product article : articles) {
            amount += article.price * article.quantity;
        }

        return amount;
    }

    /**
     * Keeps articles whose category is the given one or has it among its ancestors, and whose
     * title contains the key case-insensitively. An empty key matches every title. Each article
     * needs a non-null category, ancestors list and title.
     */
    public List<Product> GetElementsByCategoryAncestorsAndKey(List<Product> wishList, Integer categoryID, String key) {
        List<Product> result = new ArrayList<Product>();

        for (Product article :wishList) {
            if((article.articleCategory.articleCategoryID.equals(categoryID) || article.articleCategory.ancestors.contains(categoryID)) && article.title.toLowerCase().contains(key.toLowerCase())) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * Keeps articles whose title contains the key case-insensitively. An empty key returns every
     * article.
     */
    public List<Product> GetElementsByKey(List<Product> wishList, String key) {
        List<Product> result = new ArrayList<Product>();

        for (Product article :wishList) {
            if(article.title.toLowerCase().contains(key.toLowerCase())) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * Builds a one-unit order detail from a deep copy, so repricing its extra options or swapping
     * its discount never changes this product. The detail's article field gets a second, separate
     * copy.
     */
    public ArticleOrderRequestDetails toArticleOrderRequestDetail() {
        //Clone object
        Product article = cloneObject();

        ArticleOrderRequestDetails articleOrderDetails = new ArticleOrderRequestDetails();
        articleOrderDetails.article = article.cloneObject();
        articleOrderDetails.detail = article.detail;
        articleOrderDetails.extraOptions = article.extraOptions;
        articleOrderDetails.discount = article.discount;
        articleOrderDetails.referencePrice = article.referencePrice;
        // The detail's price starts from referencePrice, the base that the discount is measured
        // against.
        articleOrderDetails.price = article.referencePrice;
        articleOrderDetails.description = article.description;
        articleOrderDetails.bonus = article.getBonus();
        articleOrderDetails.currency = article.currency;
        articleOrderDetails.organizationID = article.organization!=null?article.organization.organizationID:null;
        articleOrderDetails.quantity = Integer.valueOf(1);
        articleOrderDetails.operationModes = article.operationModes;


        // The campaign discount replaces the article's own only when the campaign is valid now and
        // saves more on referencePrice. Example: with a referencePrice of 10, an article discount
        // worth 1 and a campaign discount worth 2, the campaign discount wins.
        Calendar cal = Calendar.getInstance();
        if(article.organizationCampaign != null && Util.checkOrganizationCampaignValidity(article.organizationCampaign, cal.getTime())) {
            if(article.organizationCampaign.discount != null) {
                if(article.discount == null || (article.discount != null && article.organizationCampaign.discount.getAmount(article.referencePrice) > article.discount.getAmount(article.referencePrice))) {
                    articleOrderDetails.discount = article.organizationCampaign.discount;
                    if(articleOrderDetails.extraOptions !=null && articleOrderDetails.extraOptions.size() > 0) {
                        // Extra option prices are recomputed only when the campaign discount was
                        // chosen, and only inside the copied options.
                        applyDiscountExtraOptionsRecursive(articleOrderDetails.extraOptions, article.organizationCampaign.discount);
                    }
                }
            }
        }

        // compute runs last so it sees the final discount and the repriced options.
        articleOrderDetails.compute();
        return articleOrderDetails;
    }

    /**
     * Walks the option tree depth-first in place. Every node typed "item" at any depth gets its
     * price recomputed from its referencePrice. Other nodes keep their price, but their children
     * are still visited.
     */
    public void applyDiscountExtraOptionsRecursive(List<ExtraOptions> extraOptionsItems, Discount discount) {
        if(extraOptionsItems != null && extraOptionsItems.size() > 0) {
            for (ExtraOptions extraOption :extraOptionsItems) {
                if(extraOption.type != null && extraOption.type.equals("item")) {
                    extraOption.price = Util.computePriceByDiscount(extraOption.referencePrice, discount);
                }

                if(extraOption.children !=null && extraOption.children.size() > 0) {
                    applyDiscountExtraOptionsRecursive(extraOption.children, discount);
                }
            }
        }
    }

    /**
     * Builds the text on first use only; later changes to extraOptions are not reflected until
     * executeExtraOptions runs again.
     */
    public String getExtraOptionsText() {
        if(this.extraOptionsText==null){
            executeExtraOptions();
        }
        return this.extraOptionsText;
    }

    /**
     * Joins titles with ", ". For each top-level option it adds the titles of its selected values,
     * then for each child it adds its grandchildren: "item" grandchildren by their own title,
     * "option" grandchildren by their selected values' titles. Children's own titles are never
     * added. Every top-level option needs non-null value and children lists.
     */
    public void executeExtraOptions() {
        // Resets first so repeated calls rebuild the text instead of appending to it.
        extraOptionsText ="";
        if(this.extraOptions !=null && this.extraOptions.size() > 0) {
            for (ExtraOptions extraOption: this.extraOptions) {
                for (ExtraOptions selectedValue:extraOption.value) {
                    Float price = selectedValue.price;
                    extraOptionsText += (extraOptionsText.equals("")?"":", ") + selectedValue.title;
                }

                for (ExtraOptions child: extraOption.children ) {

                    if(child.children != null && child.children.size() > 0) {
                        for (ExtraOptions grandchild : child.children) {
                            if(grandchild.type != null && grandchild.type.equals("item")) {
                                Float price = grandchild.price;
                                extraOptionsText = String.format("%s%s", extraOptionsText, (extraOptionsText.equals("")?"":", ") + grandchild.title);
                            } else if(grandchild.type != null && grandchild.type.equals("option")) {
                                for (ExtraOptions selectedValue :grandchild.value) {
                                    Float price = selectedValue.price;
                                    extraOptionsText = String.format("%s%s", extraOptionsText, (extraOptionsText.equals("")?"":", ") + selectedValue.title);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public List<ExtraOptions> getExtraOptions() {
        return this.extraOptions;
    }

    public Bonus getBonus() {
        return this.bonus;
    }

    /**
     * Returns the formatted reference price followed by a space and the currency code when one
     * exists, or an empty string when there is no reference price.
     */
    public String getReferencePrice() {
        if(this.referencePrice!=null)
            return Util.formatValue(this.referencePrice) + ((this.currency!=null && this.currency.code!=null)?" " + this.currency.code:"");
        else
            return "";
    }

    /**
     * Checks the given instant, or now when the date is null, against the generated availability
     * ranges.
     */
    public boolean checkProductAvailability(Date date) {
        boolean result = false;

        Calendar cal = Calendar.getInstance();
        if(date != null) {
            cal.setTime(date);
        }

        // Calendar numbers Sunday as 1 while Date.getDay numbers it 0, so subtracting 1 lets the
        // two compare. For example, a Tuesday gives 3 - 1 = 2, which matches getDay.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String strCurrentTime = Util.formatDate(cal.getTime(), "HH:mm");
        strCurrentTime = strCurrentTime.replace(":","");
        int currentTime = Integer.valueOf( strCurrentTime!=null?strCurrentTime: "0").intValue();

        if(this.availability != null && this.availability.size() > 0) {
            // Ranges are built from the date being checked.
            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities((Calendar) cal.clone(), this.availability);


            for(DateRange dr: dateRanges) {
                // A range counts only if it starts or ends on the checked weekday and contains the
                // instant, with both ends inclusive.
                if(dr.startDate.getDay() == dayOfWeek || dr.endDate.getDay() == dayOfWeek) {
                    if(dr.startDate.compareTo(cal.getTime()) <=0 && dr.endDate.compareTo(cal.getTime()) >= 0) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            // No availability rules means the article is always available.
            result = true;
        }

        return result;
    }

    /**
     * Describes the first generated range, in Util's order, that ends after now. It says "today"
     * when the range starts on the current weekday and gives the weekday name otherwise, e.g.
     * "Available today between 11:00 - 14:00".
     */
    public String getProductAvailabilityText() {
        String product_available_today_text = "";

        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String strCurrentTime = Util.formatDate(cal.getTime(), "HH:mm");
        strCurrentTime = strCurrentTime.replace(":","");
        int currentTime = Integer.valueOf( strCurrentTime!=null?strCurrentTime: "0").intValue();

        if(this.availability != null && this.availability.size() > 0) {
            List<DateRange> dateRanges = Util.generateDateRangeByAvailabilities(Calendar.getInstance(), this.availability);
            for(DateRange dr: dateRanges) {
                if(dr.endDate.after(cal.getTime())) {
                    product_available_today_text = "Available " + (dr.startDate.getDay() == dayOfWeek ? "today" : Util.formatDate(dr.startDate, "EEEE")) + " between " + Util.formatDate(dr.startDate, "HH:mm") + " - " + Util.formatDate(dr.endDate, "HH:mm");
                    break;
                }
            }

            // No range still open means a fixed unavailable message.
            if(product_available_today_text.equals("")) {
                product_available_today_text = "The product is no longer available";
            }

        } else {
            product_available_today_text = "The product is no longer available";
        }

        return product_available_today_text;
    }

    // Deep copy through a JSON round-trip
    @Override
    public Product clone() throws CloneNotSupportedException {
        Convert convert = new Convert<Product>();

        String json = convert.toJSONElement(this, Product.class);

        return (Product)convert.fromJSON(json, Product.class);
    }

    /**
     * Returns null instead of throwing if the JSON round-trip fails, so callers must handle null.
     */
    public Product cloneObject() {
        try {
            return clone();

        } catch(Exception e) {
            return null;
        }
    }

    /**
     * A campaign valid at call time overrides the article price with the campaign's price.
     */
    public Float getPrice() {
        if(organizationCampaign != null && Util.checkOrganizationCampaignValidity(this.organizationCampaign, Calendar.getInstance().getTime())) {
            return organizationCampaign.price;
        } else {
            return this.price;
        }
    }

    /**
     * Returns a new list on every call. A copy of the campaign badge, retitled with the campaign's
     * title and code, comes first when the campaign has a bonus, followed by the article's own
     * badges. The campaign's badge is copied, so the original is left unchanged.
     */
    public List<Badge> getBadges() {
        List<Badge> btg = new ArrayList<>();
        if(this.organizationCampaign != null  && this.organizationCampaign.hasBonus == true) {
            if(this.badges==null){
                this.badges = new ArrayList<>();
            }
            Badge oc = this.organizationCampaign.badge.cloneObject();
            oc.title = this.organizationCampaign.title;
            oc.code = this.organizationCampaign.code;
            btg.add(oc);
        }

        if(this.badges != null && this.badges.size() > 0) {
            btg.addAll(this.badges);
        }

        return btg;
    }


}
