/*
 * Keeps the app's user, host user, QR code, selected supplier, smart contract, cached lists and
 * simple strings in the default SharedPreferences, each under a fixed string key. Objects are
 * written as JSON text through Convert or Gson and rebuilt on every read, so a getter returns a
 * new object each time. In most getters an empty string stands for "nothing stored". Supplier and
 * smart contract are spread over many "supplier.*" and "smartContract.*" keys, which their setters
 * write one by one and their getters put back together. Every Session built from a Context in the
 * same app reads and writes the same preference file, so separate instances share this state.
 */
package com.braralin.www.begourmet.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.PromotionCategory;
import com.braralin.www.begourmet.api.entities.Rating;
import com.braralin.www.begourmet.api.entities.SmartContractTag;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.sessions.OrderSession;
import com.braralin.www.begourmet.utils.Convert;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Session {

    /**
     * The single store behind every method; assigned once in the constructor and never replaced.
     */
    private SharedPreferences prefs;

    public Session(Context context) {
        // The default preferences file is app-wide, so a write made through one Session is visible
        // through any other.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void clearAll(){
        // The version is read before the wipe so it can survive it; every other key, including
        // user, supplier and lists, is removed.
        String appVersion = getVersion();
        // apply() updates the in-memory map at once and writes to disk later, so the setVersion
        // call below already sees an empty map.
        prefs.edit().clear().apply();
        // An empty version is not written back, which leaves the "appVersion" key absent and makes
        // getVersion return "".
        if (appVersion != null && !appVersion.equals(""))
            setVersion(appVersion);
    }

    public void setUserOrganization(int organizationID) {
        prefs.edit().putInt("user.organizationID", organizationID).apply();
    }

    //TABLES _________________________________________________________________________________________________________________________________
    //________________________________________________________________________________________________________________________________________
    public ArrayList<Tables> getUserTables(){
        // The key holds the JSON array text written by setUserTables; when it was never set, the
        // "" default is returned.
        String tablesStr = prefs.getString("user.tables", "");
        JsonArray jsonArray = new JsonArray();
        // With nothing stored this returns null rather than an empty list, so callers must check
        // for null (getCountries returns an empty list instead).
        if (tablesStr!=null && !tablesStr.equals("")){
            // getAsJsonArray throws IllegalStateException if the stored text parses to anything
            // other than a JSON array.
            jsonArray = new JsonParser().parse(tablesStr).getAsJsonArray();
            // The array class tells Convert which element type to build from each JSON entry.
            return new Convert<Tables>().fromJsonArray(jsonArray, Tables[].class);
        }
        return null;
    }
    public void setUserTables(ArrayList<Tables> tables) {
        // The whole list is serialized and replaces the previous value; nothing is merged with
        // what was stored before.
        String jsonStr = new Convert<Tables>().toJSONSessionArray(tables);
        prefs.edit().putString("user.tables", jsonStr).apply();
    }
    //________________________________________________________________________________________________________________________________________


    //PRODUCTS________________________________________________________________________________________________________________________________
    //________________________________________________________________________________________________________________________________________
    public ArrayList<Product> getUserProducts(){
        // Works like getUserTables with the "user.products" key: null when nothing is stored,
        // otherwise a list decoded from the JSON array.
        String productStr = prefs.getString("user.products", "");
        JsonArray jsonArray = new JsonArray();
        if (productStr!=null && !productStr.equals("")){
            jsonArray = new JsonParser().parse(productStr).getAsJsonArray();
            return new Convert<Product>().fromJsonArray(jsonArray, Product[].class);
        }
        return null;
    }
    public void setUserProducts(ArrayList<Product> products) {
        // Replaces the complete stored product list with the given one.
        String jsonStr = new Convert<Product>().toJSONSessionArray(products);
        prefs.edit().putString("user.products", jsonStr).apply();
    }
    //________________________________________________________________________________________________________________________________________


    //USER_____________________________________________________________________________________________________________
    //________________________________________________________________________
    public User getUser() {
        try {
            // An absent key gives "" and therefore null. Any RuntimeException thrown while
            // decoding removes the stored user, so the same bad text is not decoded again on the
            // next call.
            return (prefs.getString("user", "").equals("")) ? null : new Convert<User>().fromJSON(prefs.getString("user", ""), User.class);
        } catch (RuntimeException e) {
            clearUser();
            return null;
        }
    }
    public void setUser(User user) {
        if (user != null) {
            // The user is encoded against the User class, and getUser decodes it against the same
            // class.
            prefs.edit().putString("user", new Convert<User>().toJSONElement(user, User.class)).apply();
        } else {
            // Passing null deletes the key with commit(), which writes synchronously, unlike the
            // apply() used when storing a user.
            prefs.edit().remove("user").commit();
        }
    }

    public void clearUser() {
        // commit() blocks until the removal is written, so the user is gone from disk before this
        // returns.
        prefs.edit().remove("user").commit();
    }
    //USER_____________________________________________________________________________________________________________




    // HOST USER ______________________________________________________________________________
    //________________________________________________________________________
    public User getHostUser() {
        try {
            // Same rules as getUser under the "hostUser" key: null when absent, and the stored
            // value is removed if decoding fails.
            return (prefs.getString("hostUser", "").equals("")) ? null : new Convert<User>().fromJSON(prefs.getString("hostUser", ""), User.class);
        } catch (RuntimeException e) {
            clearHostUser();
            return null;
        }
    }
    public void setHostUser(User hostUser) {
        if (hostUser != null) {
            // A null host user deletes the key, so getHostUser then returns null.
            prefs.edit().putString("hostUser", new Convert<User>().toJSONElement(hostUser, User.class)).apply();
        } else {
            prefs.edit().remove("hostUser").commit();
        }
    }

    public void clearHostUser() {
        prefs.edit().remove("hostUser").commit();
    }
    //________________________________________________________________________________________




    //QR_CODE___________________________________________________________________________________________________________
    //________________________________________________________________________
    public QRCode getQrCode(){
        // Never returns null. An empty QRCode comes back when nothing is stored and also when
        // decoding fails, and in the failure case the stored value is removed first.
        try {
            QRCode qrCode=new QRCode();
            if (!prefs.getString("qrCode", "").equals(""))
                qrCode = new Convert<QRCode>().fromJSON(prefs.getString("qrCode", ""), QRCode.class);
            return qrCode;
        }catch(RuntimeException e){
            clearQrCode();
        }
        return new QRCode();
    }
    public void setQrCode(QRCode qrCode){
        // Null removes the key, which later makes getQrCode return a fresh, empty QRCode.
        if (qrCode != null) {
            prefs.edit().putString("qrCode", new Convert<QRCode>().toJSONElement(qrCode, QRCode.class)).apply();
        }
        else
            prefs.edit().remove("qrCode").commit();
    }
    public void clearQrCode(){
        prefs.edit().remove("qrCode").commit();
    }
    //QR_CODE___________________________________________________________________________________________________________


    //SUPPLIER____________________________________________________________________________________________________________________________________________________________
    //__________________________________________________________________________________________________________________________________________________________________
    public Supplier getSupplier() {
        // The supplier is rebuilt field by field. Missing keys give 0 or "" rather than null, so a
        // supplier that was never stored comes back with organizationID 0 and empty strings.
        Supplier supplier = new Supplier();
        supplier.organizationID = prefs.getInt("supplier.organizationID", 0);
        supplier.title = prefs.getString("supplier.title", "");
        supplier.code = prefs.getString("supplier.code", "");
        supplier.wallet = prefs.getString("supplier.wallet", "");
        supplier.logo = prefs.getString("supplier.logo", "");
        // Read back as a float; setSupplier stores a null distance as 0, so null is never restored
        // here.
        supplier.distance = prefs.getFloat("supplier.distance", 0);
        supplier.countryCode = prefs.getString("supplier.countryCode", "");
        supplier.category = prefs.getString("supplier.category", "");
        supplier.phone = prefs.getString("supplier.phone", "");
        supplier.email = prefs.getString("supplier.email", "");
        supplier.description = prefs.getString("supplier.description", "");
        supplier.about = prefs.getString("supplier.about", "");
        // setSupplier stores a null entry point as 0, and here any stored value of 0 or less turns
        // back into null; for example a stored 0 gives null and a stored 5 gives 5.
        supplier.articleCategoryEntryPoint = (prefs.getInt("supplier.articleCategoryEntryPoint", 0) > 0) ? prefs.getInt("supplier.articleCategoryEntryPoint", 0) : null;
        // Nested objects and lists are decoded only when their key is non-empty. Setters write ""
        // for null values, so those fields stay null on the returned supplier.
        if (!prefs.getString("supplier.currency", "").equals(""))
            supplier.currency = new Convert<Currency>().fromJSON(prefs.getString("supplier.currency", ""), Currency.class);

        if (!prefs.getString("supplier.openingHours", "").equals("")) {
            // Opening hours are kept as a JSON array and decoded into a list of OpeningHour.
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("supplier.openingHours", "")).getAsJsonArray();
            supplier.openingHours = new Convert<OpeningHour>().fromJsonArray(jsonArray, OpeningHour[].class);
        }
        // Properties are one JSON object holding every SupplierProperties block, decoded in a
        // single step.
        if (!prefs.getString("supplier.properties", "").equals(""))
            supplier.properties = new Convert<SupplierProperties>().fromJSON(prefs.getString("supplier.properties", ""), SupplierProperties.class);
        if (!prefs.getString("supplier.location", "").equals(""))
            supplier.location = new Convert<Location>().fromJSON(prefs.getString("supplier.location", ""), Location.class);

        // Payment types, attachments and article categories below follow the same array pattern as
        // opening hours, each under its own key.
        if (!prefs.getString("supplier.paymentTypes", "").equals("")) {
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("supplier.paymentTypes", "")).getAsJsonArray();
            supplier.paymentTypes = new Convert<PaymentTypeElement>().fromJsonArray(jsonArray, PaymentTypeElement[].class);
        }

        if (!prefs.getString("supplier.attachments", "").equals("")) {
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("supplier.attachments", "")).getAsJsonArray();
            supplier.attachments = new Convert<Attachment>().fromJsonArray(jsonArray, Attachment[].class);
        }

        // The rating is a single JSON object, so it is decoded with fromJSON rather than from an
        // array.
        if (!prefs.getString("supplier.rating", "").equals("")) {
            supplier.rating = new Convert<Rating>().fromJSON(prefs.getString("supplier.rating", ""), Rating.class);
        }

        if (!prefs.getString("supplier.articleCategories", "").equals("")) {
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("supplier.articleCategories", "")).getAsJsonArray();
            supplier.articleCategories = new Convert<ArticleCategory>().fromJsonArray(jsonArray, ArticleCategory[].class);
        }

        return supplier;
    }
    public void setSupplier(Supplier supplier) {
        // Each key is written through its own editor and apply(), so the fields are applied one
        // after another rather than as a single batch.
        prefs.edit().putInt("supplier.organizationID", supplier.organizationID).apply();
        prefs.edit().putString("supplier.title", supplier.title).apply();
        prefs.edit().putString("supplier.code", supplier.code).apply();
        prefs.edit().putString("supplier.wallet", supplier.wallet).apply();
        prefs.edit().putString("supplier.logo", supplier.logo).apply();
        // A null distance is stored as 0 because putFloat needs a primitive; getSupplier reads it
        // back as 0.
        prefs.edit().putFloat("supplier.distance", (supplier.distance != null) ? supplier.distance : 0).apply();
        prefs.edit().putString("supplier.countryCode", supplier.countryCode).apply();
        prefs.edit().putString("supplier.category", supplier.category).apply();
        prefs.edit().putString("supplier.phone", supplier.phone).apply();
        prefs.edit().putString("supplier.email", supplier.email).apply();
        prefs.edit().putString("supplier.description", supplier.description).apply();
        prefs.edit().putString("supplier.about", supplier.about).apply();
        // A null entry point becomes 0, the value getSupplier turns back into null.
        prefs.edit().putInt("supplier.articleCategoryEntryPoint", (supplier.articleCategoryEntryPoint != null) ? supplier.articleCategoryEntryPoint : 0).apply();
        if (supplier.currency != null) {
            // Single objects are encoded with toJSON and lists with toJSONElement. Each null value
            // is stored as "" so getSupplier leaves that field null.
            prefs.edit().putString("supplier.currency", new Convert<Currency>().toJSON(supplier.currency)).apply();
        } else {
            prefs.edit().putString("supplier.currency", "").apply();
        }
        if (supplier.openingHours != null) {
            // Opening hours are stored as a JSON array string, the form getSupplier expects when
            // it calls getAsJsonArray.
            prefs.edit().putString("supplier.openingHours", new Convert<OpeningHour>().toJSONElement(supplier.openingHours)).apply();
        } else {
            prefs.edit().putString("supplier.openingHours", "").apply();
        }
        if (supplier.properties != null) {
            prefs.edit().putString("supplier.properties", new Convert<SupplierProperties>().toJSON(supplier.properties)).apply();
        } else {
            prefs.edit().putString("supplier.properties", "").apply();
        }
        if (supplier.location != null) {
            prefs.edit().putString("supplier.location", new Convert<Location>().toJSON(supplier.location)).apply();
        } else {
            prefs.edit().putString("supplier.location", "").apply();
        }

        if (supplier.paymentTypes != null) {
            prefs.edit().putString("supplier.paymentTypes", new Convert<PaymentTypeElement>().toJSONElement(supplier.paymentTypes)).apply();
        } else {
            prefs.edit().putString("supplier.paymentTypes", "").apply();
        }

        if (supplier.attachments != null) {
            prefs.edit().putString("supplier.attachments", new Convert<Attachment>().toJSONElement(supplier.attachments)).apply();
        } else {
            prefs.edit().putString("supplier.attachments", "").apply();
        }

        if (supplier.rating != null) {
            prefs.edit().putString("supplier.rating", new Convert<Rating>().toJSON(supplier.rating)).apply();
        } else {
            prefs.edit().putString("supplier.rating", "").apply();
        }

        if (supplier.articleCategories != null) {
            prefs.edit().putString("supplier.articleCategories", new Convert<ArticleCategory>().toJSONElement(supplier.articleCategories)).apply();
        } else {
            prefs.edit().putString("supplier.articleCategories", "").apply();
        }
    }

    public void clearSupplier() {
        // Resets organizationID and a subset of the string keys to their empty values. The other
        // "supplier.*" keys, such as phone, email, properties and location, keep whatever was last
        // stored and are still returned by getSupplier.
        prefs.edit().putInt("supplier.organizationID", 0).apply();
        prefs.edit().putString("supplier.title", "").apply();
        prefs.edit().putString("supplier.code", "").apply();
        prefs.edit().putString("supplier.wallet", "").apply();
        prefs.edit().putString("supplier.currency", "").apply();
        prefs.edit().putString("supplier.logo", "").apply();
        prefs.edit().putString("supplier.countryCode", "").apply();
        prefs.edit().putString("supplier.category", "").apply();
        prefs.edit().putFloat("supplier.latitude", 0).apply();
        prefs.edit().putFloat("supplier.longitude", 0).apply();
    }
    //SUPPLIER_________________________________________________________________________________________________________________


    // SMART CONTRACT ______________________________________________________________________________________________________________________________________
    //________________________________________________________________________
    public SmartContract getSmartContract() {
        // Rebuilds the contract from its separate keys. organization is neither written nor read
        // here, so it is always null on the object returned.
        SmartContract smartContract = new SmartContract();
        smartContract.contract = prefs.getString("smartContract.contract", "");
        smartContract.title = prefs.getString("smartContract.title", "");
        smartContract.logo = prefs.getString("smartContract.logo", "");

        // Promotion categories are stored as a JSON array; an empty value leaves the field null.
        if (!prefs.getString("smartContract.promotionCategories", "").equals("")) {
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("smartContract.promotionCategories", "")).getAsJsonArray();
            smartContract.promotionCategories = new Convert<PromotionCategory>().fromJsonArray(jsonArray, PromotionCategory[].class);
        }

        if (!prefs.getString("smartContract.tags", "").equals("")) {
            String tags = prefs.getString("smartContract.tags", "");
            // Tags are stored as one JSON object, not as an array.
            smartContract.tags = new Convert<SmartContractTag>().fromJSON(tags, SmartContractTag.class);
        }

        if (!prefs.getString("smartContract.dialogs", "").equals("")) {
            JsonArray jsonArray = new JsonParser().parse(prefs.getString("smartContract.dialogs", "")).getAsJsonArray();
            // Dialogs are stored as a JSON array of CustomDialog entries.
            smartContract.dialogs = new Convert<CustomDialog>().fromJsonArray(jsonArray, CustomDialog[].class);
        }

        return smartContract;
    }
    public void setSmartContract(SmartContract smartContract) {
        // As with setSupplier, each key gets its own apply(), and null nested values are stored as
        // "", which getSmartContract treats as absent.
        prefs.edit().putString("smartContract.contract", smartContract.contract).apply();
        prefs.edit().putString("smartContract.title", smartContract.title).apply();
        prefs.edit().putString("smartContract.logo", smartContract.logo).apply();
        if (smartContract.promotionCategories != null) {
            prefs.edit().putString("smartContract.promotionCategories", new Convert<PromotionCategory>().toJSONElement(smartContract.promotionCategories)).apply();
        } else {
            prefs.edit().putString("smartContract.promotionCategories", "").apply();
        }

        if (smartContract.tags != null) {
            prefs.edit().putString("smartContract.tags", new Convert<SmartContractTag>().toJSON(smartContract.tags)).apply();
        } else {
            prefs.edit().putString("smartContract.tags", "").apply();
        }

        if (smartContract.dialogs != null) {
            prefs.edit().putString("smartContract.dialogs", new Convert<CustomDialog>().toJSONElement(smartContract.dialogs)).apply();
        } else {
            prefs.edit().putString("smartContract.dialogs", "").apply();
        }
    }
    public void clearSmartContract() {
        // Empties contract, title, logo, promotion categories and tags; the
        // "smartContract.dialogs" key is not touched, so getSmartContract still returns stored
        // dialogs.
        prefs.edit().putString("smartContract.contract", "").apply();
        prefs.edit().putString("smartContract.title", "").apply();
        prefs.edit().putString("smartContract.logo", "").apply();
        prefs.edit().putString("smartContract.promotionCategories", "").apply();
        prefs.edit().putString("smartContract.tags", "").apply();
    }
    //________________________________________________________________________________________


    public ArrayList<ProductSession> getProductSession(JsonArray jsonArray){
        // The TypeToken carries the generic List<ProductSession> type that Gson needs for element
        // decoding. Gson builds an ArrayList for a List target, which is why the cast holds.
        Gson gson = new Gson();
        Type type = new TypeToken<List<ProductSession>>(){}.getType();
        return (ArrayList<ProductSession>) gson.fromJson(jsonArray.toString(), type);
    }
    public Product getProductElement(JsonObject jsonObject){
        // Decodes one Product from the text form of the given JSON object.
        Gson gson = new Gson();
        Type type = new TypeToken<Product>(){}.getType();
        return (Product) gson.fromJson(jsonObject.toString(), type);
    }

    public void SetToken(String token){
        // "deviceToken" holds the token; GetToken returns "" until one has been set.
        prefs.edit().putString("deviceToken", token).apply();
    }
    public String GetToken(){
        return prefs.getString("deviceToken", "");
    }


    public String getLocationCountry(){
        // Returns "" when no country code has been stored.
        return prefs.getString("locationCountry", "");
    }
    public void setLocationCountry(String code){
        prefs.edit().putString("locationCountry", code).apply();
    }

    public String getLocationAddress(){
        // Returns "" when no address has been stored.
        return prefs.getString("locationAddress", "");
    }
    public void setLocationAddress(String address){
        prefs.edit().putString("locationAddress", address).apply();
    }

    /* PRODUCT LIST ____________________________________________________________________________________________________________________________ */
    public ArrayList<ProductSession> getProductListSessions(){
        // Stays null when the key is absent, so an empty JsonArray is passed on and the result is
        // an empty list rather than null.
        String jsonStrProductSession = null;
        if(prefs.contains("productList"))
            jsonStrProductSession = prefs.getString("productList", "");
        JsonArray jsonArray = new JsonArray();
        if (jsonStrProductSession != null)
            jsonArray = new JsonParser().parse(jsonStrProductSession).getAsJsonArray();
        return getProductSession(jsonArray);
    }
    public ArrayList<ArticleOrderRequestDetails> getProductList(int organizationID, Integer tableID){
        // Looks up the entry for this organization and table and returns its productList, or null
        // when there is no matching entry.
        ArrayList<ProductSession> productSessionsList = getProductListSessions();
        ProductSession productSession= new ProductSession();
        productSession = productSession.getProductSession(productSessionsList, organizationID, tableID);
        return (productSession != null) ? productSession.productList : null;
    }
    public void clearProductList(int organizationID, Integer tableID){
        // Removes the matching entry and rewrites the whole "productList" array; nothing is
        // written when no entry matches.
        ArrayList<ProductSession> productSessionsList = getProductListSessions();
        ProductSession productSession = new ProductSession();
        productSession = productSession.getProductSession(productSessionsList, organizationID, tableID);
        if (productSession != null) {
            productSessionsList.remove(productSession);
            String jsonStr = new Convert<ProductSession>().toJSONSessionArray(productSessionsList);
            prefs.edit().putString("productList", jsonStr).apply();
        }
    }
    /* ___________________________________________________________________________________________________________________________________*/


    //ORDER SESSION ____________________________________________________________________________________________________________________________
    public ArrayList<OrderSession> getOrderListSessions(){
        // Same absent-key handling as getProductListSessions, except that the array is decoded
        // through Convert into OrderSession objects.
        String jsonStrOrderSession = null;
        if(prefs.contains("orderList"))
            jsonStrOrderSession = prefs.getString("orderList", "");
        JsonArray jsonArray = new JsonArray();
        if (jsonStrOrderSession != null)
            jsonArray = new JsonParser().parse(jsonStrOrderSession).getAsJsonArray();
        return new Convert<OrderSession>().fromJsonArray(jsonArray, OrderSession[].class);
    }


    public String getVersion(){
        // "appVersion" is the one key that clearAll keeps.
        return prefs.getString("appVersion", "");
    }
    public void setVersion(String version){
        prefs.edit().putString("appVersion", version).apply();
    }


    // COUNTRY ___________________________________________________________________________________________________________________________
    public ArrayList<Country> getCountries(){
        // Unlike the table and product getters, this returns an empty list when nothing is stored,
        // so callers can iterate without checking for null.
        String jsonStrCountryList = prefs.getString("countryList", "");
        JsonArray jsonArray = new JsonArray();
        if (jsonStrCountryList!=null && !jsonStrCountryList.equals("")){
            jsonArray = new JsonParser().parse(jsonStrCountryList).getAsJsonArray();
            return new Convert<Country>().fromJsonArray(jsonArray, Country[].class);
        }
        return new ArrayList<Country>();
    }
    public void setCountries(ArrayList<Country> countries) {
        // Replaces the whole stored country list with the serialized form of the given list.
        String jsonStr = new Convert<Country>().toJSONSessionArray(countries);
        prefs.edit().putString("countryList", jsonStr).apply();
    }
    // COUNTRY ___________________________________________________________________________________________________________________________



}
