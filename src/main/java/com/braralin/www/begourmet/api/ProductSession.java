/*
 * Persists cart contents per organization and optional partner in the default SharedPreferences.
 * They are kept under the key "productList" as one JSON array of sessions. Each static operation
 * reads the whole array through getProductSessions, finds the entry with getProductSession,
 * changes it and writes the whole array back with apply(). A save therefore rewrites every stored
 * session. checkCacheProductByOperationMode tests a cart against an operation mode. From a
 * BaseActivity it asks whether to drop mismatched products and calls
 * cleanCacheProductByOperationMode on Yes, which filters, saves and notifies the listener.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;

public class ProductSession {

    /**
     * organizationID together with partnerID keys a session. A null partnerID marks a session not
     * tied to a partner.
     */
    public int organizationID;
    public Integer partnerID;
    public ArrayList<ArticleOrderRequestDetails> productList;
    public Product subscription;
    /**
     * Refreshed each time updateProductSession replaces the product list.
     */
    public Date insertDate;
    /**
     * Set only when the session is first created; later updates keep the original value.
     */
    public String operationMode;

    /**
     * Replaces the product list of the matching session, or appends a new session when none
     * matches, then rewrites the stored array. For example, with sessions for organizations 3 and
     * 5 stored, a call for organization 7 with a null partnerID adds a third entry.
     */
    public static void updateProductSession(Context context, ArrayList<ArticleOrderRequestDetails> articleOrderRequestDetailList, int organizationID, Integer partnerID, String operationMode) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<ProductSession> productSessions = getProductSessions(context);

            // With nothing readable stored, an empty list is started so the first call creates the
            // array.
            if (productSessions == null)
                productSessions = new ArrayList<ProductSession>();

            ProductSession productSession = getProductSession(productSessions, organizationID, partnerID);

             if(productSession == null){
                 productSession = new ProductSession();
                 productSession.organizationID = organizationID;
                 productSession.partnerID = partnerID;
                 productSession.productList = articleOrderRequestDetailList;
                 productSession.insertDate = new Date();
                 productSession.operationMode = operationMode;
                 productSessions.add(productSession);
             }

             else
             {
                 // An existing session keeps its operationMode even when a different one is
                 // passed.
                 productSession.productList = articleOrderRequestDetailList;
                 productSession.insertDate = new Date();
             }


            String productStr = new Convert<ProductSession>().toJSONSessionArray(productSessions);
            SharedPreferences.Editor editor = sharedPref.edit();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getProductSessions already sees the new array.
            editor.putString("productList", productStr).apply();
    }

    /**
     * Returns false only when all of these hold: a session exists, operationMode is non-empty, the
     * products fail Util.checkProductsOperationMode, and the context is a BaseActivity. In every
     * other case it returns true, including a mismatch when the context is not a BaseActivity.
     * False is returned as soon as the dialog is shown, before the user answers, so the result
     * says nothing about the user's choice.
     */
    public static boolean checkCacheProductByOperationMode(Context context, int organizationID, Integer partnerID, String operationMode, OnProductListChangedListener OnProductListChangedListener)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<ProductSession> productSessions = getProductSessions(context);

        if (productSessions == null)
            productSessions = new ArrayList<ProductSession>();

        final ProductSession productSession = getProductSession(productSessions, organizationID, partnerID);

        if (productSession!=null && operationMode!=null && !operationMode.equals("")) {
            if (Util.checkProductsOperationMode(productSession.productList, operationMode) == false) {
                if (context != null && context instanceof BaseActivity) {

                    ((BaseActivity) context).showNotificationDialog("Warning", "You have some products on your cart that are no longer available for " + operationMode + ".\nDo you want to delete them?", null, null, "Yes", null, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cleanup runs only on Yes. It re-reads the preferences, so it works
                            // on what is stored at that moment.
                            cleanCacheProductByOperationMode(context, organizationID, partnerID, operationMode, OnProductListChangedListener);
                        }
                    }, null, new DialogInterface.OnClickListener()
                    {
                        // No only closes the dialog and leaves the cart unchanged.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps only the products Util.filterProductsByOperationMode returns for the mode, saves all
     * sessions and passes the filtered list to the listener. With no matching session, a null
     * product list or an empty mode, nothing is saved and the listener is not called.
     */
    public static void cleanCacheProductByOperationMode(Context context, int organizationID, Integer partnerID, String operationMode, OnProductListChangedListener OnProductListChangedListener)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<ProductSession> productSessions = getProductSessions(context);

        if (productSessions == null)
            productSessions = new ArrayList<ProductSession>();

        final ProductSession productSession = getProductSession(productSessions, organizationID, partnerID);

        if (productSession!=null && productSession.productList!=null && operationMode!=null && !operationMode.equals("")) {
            productSession.productList =  Util.filterProductsByOperationMode(productSession.productList, operationMode);
            String productStr = new Convert<ProductSession>().toJSONSessionArray(productSessions);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("productList", productStr).apply();
            if (OnProductListChangedListener!=null)
                OnProductListChangedListener.onChangeProductList(productSession.productList);
        }
    }

    /**
     * Reads the stored JSON string and hands it to Session.getProductSession as a JsonArray for
     * conversion into sessions. When the key is absent, an empty JsonArray is passed instead. When
     * it is present, the text must parse as a JSON array, or Gson throws.
     */
    public static ArrayList<ProductSession> getProductSessions(Context context){
        Session session = new Session(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String productString = null;

        if (sharedPref.contains("productList"))
            productString = sharedPref.getString("productList", "");

        JsonArray jsonArray = new JsonArray();
        return session.getProductSession(productString != null ? new JsonParser().parse(productString).getAsJsonArray() : jsonArray);
    }

    /**
     * An entry matches when organizationID is equal and the partner ids are either both null or
     * both non-null and equal. For example, for organization 4 with a null partnerID, an entry (4,
     * 9) is skipped and (4, null) matches. For (4, 9), only (4, 9) matches.
     */
    public static ProductSession getProductSession(ArrayList<ProductSession> productSessions, int organizationID, Integer partnerID)
    {
        // The last matching session wins
        ProductSession found = null;
        for(ProductSession i : productSessions){
            if(i.organizationID == organizationID) {
                // Skips the entry unless both partner ids are null or both are non-null and equal.
                if (partnerID!=null || i.partnerID!=null)
                    if (partnerID == null || i.partnerID == null || !i.partnerID.equals(partnerID))
                        continue;
                found = i;
            }
        }
        return found;
    }

    /**
     * Tells whether any session in the list has the given organizationID, ignoring partnerID. It
     * reads no fields of this instance.
     */
    public boolean CheckIfExists(ArrayList<ProductSession> list, int organizationID){
        boolean check = false;

        for(ProductSession i : list){
            if(i.organizationID == organizationID)
                check = true;
        }
        return check;
    }

}
