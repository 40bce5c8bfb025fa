/*
 * Logs cart and purchase events by building Firebase Analytics ecommerce bundles from order
 * details. The events go through the FirebaseAnalytics instance held by the app's
 * ApplicationContext. When the application object is not an ApplicationContext, or it holds no
 * analytics instance, nothing is logged. Every item bundle has the same shape: ID, name, category,
 * brand, price, currency and a quantity of 1.
 */
package com.braralin.www.begourmet.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalyticsUtil {

    /**
     * Returns the library's instance directly. The logging methods below use the instance stored
     * on the application object instead.
     */
    public static FirebaseAnalytics initialize(Context ctx)
    {
        return FirebaseAnalytics.getInstance(ctx);
    }

    /**
     * details.article, its articleID and details.price must be non-null, because they are
     * dereferenced without checks. A missing category, organization or currency becomes "".
     */
    public static void addProductToCart(Context ctx, ArticleOrderRequestDetails details)
    {
        Bundle itemBundle = new Bundle();
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, details.article.articleID.toString());
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, details.article.title);
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, details.article.articleCategory != null ? details.article.articleCategory.title : "");
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, details.article.organization != null ? details.article.organization.title: "");
        // The price is narrowed to float and then widened to double, so 19.99 is logged as
        // 19.989999771118164.
        itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, details.price.floatValue());
        itemBundle.putString(FirebaseAnalytics.Param.CURRENCY, details.currency != null ? details.currency.code : "");
        // Quantity is always logged as 1, whatever the details hold.
        itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        Bundle bundle = new Bundle();
        // A single item bundle goes under ITEMS, wrapped in an array.
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{itemBundle});

        if(ctx != null && ctx.getApplicationContext() != null && ctx.getApplicationContext() instanceof ApplicationContext)
        {
            FirebaseAnalytics analytics = ((ApplicationContext) ctx.getApplicationContext()).getFirebaseAnalytics();
            if(analytics != null)
            {
                analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
            }
        }
    }

    /**
     * Same item bundle as addProductToCart, logged as REMOVE_FROM_CART.
     */
    public static void removeProductFromCart(Context ctx, ArticleOrderRequestDetails details)
    {
        Bundle itemBundle = new Bundle();
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, details.article.articleID.toString());
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, details.article.title);
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, details.article.articleCategory != null ? details.article.articleCategory.title : "");
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, details.article.organization != null ? details.article.organization.title: "");
        itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, details.price.floatValue());
        itemBundle.putString(FirebaseAnalytics.Param.CURRENCY, details.currency != null ? details.currency.code : "");
        itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{itemBundle});

        if(ctx != null && ctx.getApplicationContext() != null && ctx.getApplicationContext() instanceof ApplicationContext)
        {
            FirebaseAnalytics analytics = ((ApplicationContext) ctx.getApplicationContext()).getFirebaseAnalytics();
            if(analytics != null)
            {
                analytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);
            }
        }
    }

    /**
     * request.articleOrderRequestID and request.total must be non-null. VALUE is the order total
     * narrowed to float, the same as item prices.
     */
    public static void purchaseProducts(Context ctx, OrderRequest request, ArrayList<ArticleOrderRequestDetails> articles)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY,  request.currency != null ? request.currency.code : "");
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, request.articleOrderRequestID.toString());
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, request.total.floatValue());

        ArrayList<Bundle> mBundles = new ArrayList();
        // With null articles, the event is logged without an ITEMS entry. An empty list gives an
        // empty ITEMS list.
        if(articles != null)
        {
            mBundles.addAll(toParcelableArray(articles));
            // Purchase items go in as an ArrayList, while the cart events above use an array of
            // one bundle.
            bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, mBundles);
        }


        if(ctx != null && ctx.getApplicationContext() != null && ctx.getApplicationContext() instanceof ApplicationContext)
        {
            FirebaseAnalytics analytics = ((ApplicationContext) ctx.getApplicationContext()).getFirebaseAnalytics();
            if(analytics != null)
            {
                analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
            }
        }
    }

    /**
     * Returns a raw ArrayList whose elements are Bundles. A new Bundle is created for each
     * element, so entries never share state.
     */
    public static ArrayList toParcelableArray(List<ArticleOrderRequestDetails> elements)
    {
        ArrayList<Bundle> bundles = new ArrayList();
        Bundle bundle = new Bundle();

        for(ArticleOrderRequestDetails details: elements) {
            bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, details.article.articleID.toString());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, details.article.title);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, details.article.articleCategory != null ? details.article.articleCategory.title : "");
            bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, details.article.organization != null ? details.article.organization.title : "");
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, details.price.floatValue());
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, details.currency != null ? details.currency.code : "");
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            bundles.add(bundle);
        }

        return bundles;
    }

    /**
     * A null activity, or an application object that is not an ApplicationContext, is ignored.
     */
    public static void setCurrentScreen(Activity activity) {

        if(activity != null && activity.getApplicationContext() != null && activity.getApplicationContext() instanceof ApplicationContext)
        {
            FirebaseAnalytics analytics = ((ApplicationContext) activity.getApplicationContext()).getFirebaseAnalytics();
            if(analytics != null) {
                Bundle bundle = new Bundle();
                // The simple class name is used for both fields, so same-named activities in
                // different packages report as one screen. The served firebase-analytics 17.4.0
                // lacks the SCREEN_CLASS, SCREEN_NAME and SCREEN_VIEW constants; these are their values.
                bundle.putString("screen_class", activity.getClass().getSimpleName());
                bundle.putString("screen_name", activity.getClass().getSimpleName());
                analytics.logEvent("screen_view", bundle);
            }
        }
    }
}
