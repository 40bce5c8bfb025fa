/*
 * Builds the header maps for API calls and reacts to error codes in API responses by sending the
 * user to gate screens: login, QR scan, KYC, phone validation or email validation. Every header
 * map carries a "contract" tenant key and a JSON content type. The key comes from the session, or
 * from a string resource when the session has none. The display methods share one pattern: a
 * boolean in the default SharedPreferences is set when a screen is opened, and a later call clears
 * it instead of opening a second copy. The validation checks read the stored user from Session and
 * call the matching display method when a field is missing.
 */
package com.braralin.www.begourmet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.KYC;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.MainActivity;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.user.EmailValidation;
import com.braralin.www.begourmet.ui.user.PhoneValidation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandler {

    /**
     * Headers for calls made without a user token. A new map is built on each call, so callers can
     * add entries without affecting other requests.
     */
    public static Map<String, String> getBaseHeader(Context context)
    {
        Map<String,String> headers = new HashMap<String, String>();
        Resources rs = context.getResources();
        Session session = new Session(context);
        User user = session.getUser();
        // The tenant chosen in Contracts, kept in the session; the app's own until one is chosen.
        String apiKey = session.getSmartContract().contract;
        if (apiKey == null || apiKey.isEmpty()) apiKey = rs.getString(R.string.contractApiKey);
        headers.put("contract", apiKey);
        headers.put("Content-Type", "application/json");
        return  headers;
    }

    /**
     * Adds x-access-token from the stored user only when the token is non-empty. With no user, or
     * an empty token, the request is sent with the contract and content type only.
     */
    public static Map<String, String> getAuthorizeHeader(Context context)
    {
        Map<String,String> headers = new HashMap<String, String>();
        Resources rs = context.getResources();
        Session session = new Session(context);
        User user = session.getUser();
        // The tenant chosen in Contracts, kept in the session; the app's own until one is chosen.
        String apiKey = session.getSmartContract().contract;
        if (apiKey == null || apiKey.isEmpty()) apiKey = rs.getString(R.string.contractApiKey);
        headers.put("contract", apiKey);
        if(user != null && user.token != null && !user.token.equals(""))
            headers.put("x-access-token", user.token);
        headers.put("Content-Type", "application/json");
        return  headers;
    }

    /**
     * Takes the token from the caller instead of the stored user, so a token that is not in the
     * session can still be used. A null or empty token leaves the header out.
     */
    public static Map<String, String> getQuickAccessHeader(Context context, String token)
    {
        Map<String,String> headers = new HashMap<String, String>();
        Resources rs = context.getResources();
        Session session = new Session(context);
        User user = session.getUser();
        // The tenant chosen in Contracts, kept in the session; the app's own until one is chosen.
        String apiKey = session.getSmartContract().contract;
        if (apiKey == null || apiKey.isEmpty()) apiKey = rs.getString(R.string.contractApiKey);
        headers.put("contract", apiKey);
        if(token != null && !token.equals("")) {
            headers.put("x-access-token", token);
        }
        headers.put("Content-Type", "application/json");
        return  headers;
    }

    public static boolean isAuthenticated(ResponseBody body, final Context context)
    {
        return isAuthenticated(body, context, null);
    }

    /**
     * ResponseBody.string() reads and closes the whole body, so the caller cannot read it again.
     * An unreadable or non-JSON body leaves jObj null, and the call returns true.
     */
    public static boolean isAuthenticated(ResponseBody body, final Context context, Bundle bundle)
    {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(body.string());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return isAuthenticated(jObj, context, bundle);
    }

    public static boolean isAuthenticated(JSONObject jObj, final Context context)
    {
        return isAuthenticated(jObj, context,  null);
    }

    public static boolean isAuthenticated(JSONObject jObj, final Context context, Bundle bundle)
    {
        return isAuthenticated(jObj, context, bundle, false);
    }

    /**
     * The "error" field is read with optInt and a default of 0, so a missing or non-numeric code
     * counts as success. For example, {"error":503,"message":"Busy"} shows "Busy" in a toast and
     * returns false. A 405 is handled only when the context is one of the three QR-capable
     * screens; from any other context it falls through to true.
     */
    public static boolean isAuthenticated(JSONObject jObj, final Context context, Bundle bundle, boolean quickLogin)
    {

        if (jObj != null && jObj.optInt("error", 0) == 403) {
            // The quickLogin flag becomes directToPhoneValidation, so a 403 during quick login
            // opens PhoneValidation instead of Login.
            displayLogin(context, bundle, quickLogin);
            return false;
        }

        if (jObj != null && jObj.optInt("error", 0) == 405 && context != null
                && (context instanceof MainActivity || context instanceof Order || context instanceof OperationMode)) {
            if (context instanceof MainActivity) {
                ((MainActivity) context).scanQrCode();
            } else if (context instanceof Order) {
                ((Order) context).scanQrCode();
            } else if (context instanceof OperationMode) {
                ((OperationMode) context).scanQrCode();
            }
            return false;
        }

        if (jObj != null && jObj.optInt("error", 0) == 503) {
            Toast.makeText(context, jObj.optString("message", ""), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    public synchronized static void displayLogin(final Context context, Bundle data)
    {
        displayLogin(context, data, false);
    }

    /**
     * Calls alternate while the app runs. The first call clears the user and opens the screen. A
     * second call from any screen other than Login clears the flag and opens nothing. The call
     * after that opens the screen again. A call made from Login itself leaves the flag set.
     */
    public synchronized static void displayLogin(final Context context, Bundle data, boolean directToPhoneValidation)
    {
        //Prevents the login screen from being displayed repeatedly.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.getBoolean("login_display", false)) {

            //Clear user
            prefs.edit().remove("user").commit();

            //Prevents the infinite creation of login
            prefs.edit().putBoolean("login_display", true).apply();
            Class activity = directToPhoneValidation ? PhoneValidation.class : Login.class;
            Intent intent = new Intent(context, activity);
            if(directToPhoneValidation)
                intent.putExtra("quickLogin", true);
            if(data != null) {
                // The extras are copied after "quickLogin" is set, so a "quickLogin" key in data
                // overrides it.
                intent.putExtras(data);
            }
            // From an Activity, the result comes back to its onActivityResult under the Login
            // request code. A non-Activity context cannot use startActivityForResult and needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, ActivityRequestCode.Login.getActivityRequestCode());
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else if(!(context instanceof Login))
        {
            prefs.edit().putBoolean("login_display", false).apply();

            // Hides the progress dialog left by the request that triggered this call, because no
            // screen is opened on this path.
            if(context != null && context instanceof BaseActivity)
            {
                ((BaseActivity) context).dismissProgress();
            }
        }
    }

    /**
     * Same toggle as displayLogin, with its own "kyc_display" flag. It does not clear the stored
     * user and does not dismiss progress.
     */
    public synchronized static void displayKyc(final Context context, Bundle data)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(!prefs.getBoolean("kyc_display", false)) {
            //Prevents the infinite creation of KYC
            prefs.edit().putBoolean("kyc_display", true).apply();
            Intent intent = new Intent(context, KYC.class);
            if(data != null) {
                intent.putExtras(data);
            }
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, ActivityRequestCode.Kyc.getActivityRequestCode());
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else if(!(context instanceof KYC))
            prefs.edit().putBoolean("kyc_display", false).apply();
    }
    /**
     * Returns true when no user is stored, so the check passes before login.
     */
    public static boolean isPhoneValid(final Context context, final Bundle data)
    {
        Session session = new Session(context);
        User user = session.getUser();

        // A missing formattedPhone counts as unvalidated, the same as one whose isValid is false.
        if(user != null && (user.formattedPhone == null || !user.formattedPhone.isValid)) {
            displayPhoneValidation(context, data);
            return false;
        }

        return true;
    }

    /**
     * Same toggle pattern, keyed on "phone_validation_display". A call made from PhoneValidation
     * itself leaves the flag set.
     */
    public synchronized static void displayPhoneValidation(final Context context, final Bundle data)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.getBoolean("phone_validation_display", false)) {
            //Prevents the infinite creation of PhoneValidation
            prefs.edit().putBoolean("phone_validation_display", true).apply();
            Intent intent = new Intent(context, PhoneValidation.class);
            if(data != null) {
                intent.putExtras(data);
            }
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, ActivityRequestCode.PhoneValidation.getActivityRequestCode());
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else if(!(context instanceof PhoneValidation))
            prefs.edit().putBoolean("phone_validation_display", false).apply();
    }

    public static boolean isEmailValid(final Context context, final Bundle data)
    {
        Session session = new Session(context);
        User user = session.getUser();

        // Only null or "" fail the check. A whitespace-only email passes.
        if(user != null && (user.email == null || user.email.equals(""))) {
            displayEmailValidation(context, data);
            return false;
        }

        return true;
    }

    /**
     * Same toggle pattern, keyed on "email_validation_display", with results returned under the
     * EmailValidation request code.
     */
    public synchronized static void displayEmailValidation(final Context context, final Bundle data)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.getBoolean("email_validation_display", false)) {
            //Prevents the infinite creation of EmailValidation
            prefs.edit().putBoolean("email_validation_display", true).apply();
            Intent intent = new Intent(context, EmailValidation.class);
            if(data != null) {
                intent.putExtras(data);
            }
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, ActivityRequestCode.EmailValidation.getActivityRequestCode());
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else if(!(context instanceof EmailValidation))
            prefs.edit().putBoolean("email_validation_display", false).apply();
    }

    /**
     * Starts from an empty JSONObject, so a read or parse failure returns {} rather than null and
     * callers can use optX lookups directly. This also reads and closes the body.
     */
    public static JSONObject getJsonObject(final ResponseBody response){
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(response.string());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return jObj;
    }
}
