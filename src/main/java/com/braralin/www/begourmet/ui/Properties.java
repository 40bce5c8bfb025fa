/*
 * Lets the signed-in user view and change their notification, language and currency settings, and
 * sends the changes to the server. onCreate takes the cached user from Session, wires the save
 * button and starts GetUserDetails. That call's callback checks the switches, fills the two text
 * views, builds the option pickers and swaps the server's properties into user. Picker choices
 * land in selectedLanguage and selectedCurrency. Tapping save copies them and the switch states
 * into user.properties and calls SaveUserDetails, which closes the screen on success. Both
 * requests share the alertDialog field, and each error dialog's retry button repeats the request
 * that failed.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.entities.PropertiesParent;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Properties  extends AppCompatActivity {

    /**
     * The load callback only ever turns these switches on, never off, so a flag reported as false
     * leaves the switch in its layout state.
     */
    Switch cbEmailNotification, cbSMSNotification;
    Button btnSave;
    Session session;
    Resources res;
    /**
     * Refers to this activity. The callbacks use it for the Activity check before showing a
     * dialog, and pass its application context to ApiHandler.isAuthenticated.
     */
    Context cxt = Properties.this;
    /**
     * Starts as the session's user. After a successful load its properties object is the server's,
     * and the save click edits that object in place before it is sent.
     */
    User user;
    /**
     * Shared by the load and save callbacks. Any dialog held here is cancelled before a new one is
     * built, so these error dialogs never stack.
     */
    private AlertDialog alertDialog;
    /**
     * Each stays null until a load returns a non-empty option list for that setting, then follows
     * the picker's choice.
     */
    private String selectedLanguage, selectedCurrency;
    /**
     * Built only in the load callback, so both are null before the first successful load.
     */
    private MyOptionsPickerView languagePicker, currencyPicker;
    private TextView tv_language, tv_currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_properties);
        res = getResources();

        session = new Session(this);
        user = session.getUser();

        cbEmailNotification = (Switch) findViewById(R.id.cbEmailNotification);
        cbSMSNotification = (Switch) findViewById(R.id.cbSMSNotification);
        btnSave = (Button) findViewById(R.id.btnSave);
        tv_language = (TextView) findViewById(R.id.tv_language);
        tv_currency = (TextView) findViewById(R.id.tv_currency);

        btnSave.setOnClickListener(v -> {
            // Disabling the button stops further taps from sending a second save while one is
            // pending; SaveUserDetails's callbacks are what turn it back on.
            btnSave.setEnabled(false);
            // selectedCurrency and selectedLanguage stay null until GetUserDetails fills them, so
            // a null value is not written over the stored one.
            if (selectedCurrency != null) {
                user.properties.currency.value = selectedCurrency;
            }
            if (selectedLanguage != null) {
                user.properties.language.value = selectedLanguage;
            }
            // Unlike the picker values, the switch states are always written, so a screen that
            // never loaded still sends both flags as the switches currently show them.
            user.properties.email_notification.value = cbEmailNotification.isChecked();
            user.properties.sms_notification.value = cbSMSNotification.isChecked();
            // If the load succeeded, the object sent is the server's properties with these edits;
            // otherwise it is the session's copy with them.
            SaveUserDetails();
        });

        // The switches and pickers start empty and are filled only when this asynchronous call
        // returns. Until then the pickers are null, and their show methods do nothing.
        GetUserDetails();

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Session is made on each resume. The location line is set only when the stored
        // address is neither null nor empty; otherwise the text view keeps what it already shows.
        session = new Session(this);

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);

        if(session.getLocationAddress() != null && !session.getLocationAddress().equals("")){
            tvLocation.setText(session.getLocationAddress());
        }
    }

    /**
     * Sends the authorized user-details request through the client from RetrofitClient, with
     * headers from ApiHandler, and handles the reply asynchronously. On Android, Retrofit runs
     * these callbacks on the main thread, so they touch views directly. The retry buttons of its
     * own error dialogs call it again.
     */
    public void GetUserDetails(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Properties.this);
        RetrofitClient client = new RetrofitClient();
        UserClient api = client.getClient(Properties.this).create(UserClient.class);
        Call<User> call = api.GetUserDetails(headers);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                // A reply counts as loaded only when it has a 2xx status and a body; anything else
                // goes to the error branch.
                if(response.body() != null && response.isSuccessful()) {
                    if(response.body().properties.sms_notification.value) {
                        cbSMSNotification.setChecked(true);
                    }

                    if(response.body().properties.email_notification.value) {
                        cbEmailNotification.setChecked(true);
                    }

                    // A setting whose option list is empty is skipped, so its selected value stays
                    // null and its picker stays unbuilt. For example, options ["en", "fr"] with
                    // value "fr" shows "fr" and builds a picker over both entries.
                    if(response.body().properties.language != null && response.body().properties.language.options.size() > 0){
                        selectedLanguage = response.body().properties.language.value;
                        tv_language.setText(String.format("%s", selectedLanguage));
                        // The cast needs the list to be an ArrayList at runtime, which is what
                        // Gson builds for a List field by default.
                        initLanguagePicker((ArrayList<String>)response.body().properties.language.options);
                    }

                    if(response.body().properties.currency != null && response.body().properties.currency.options.size() > 0) {
                        selectedCurrency = response.body().properties.currency.value;
                        tv_currency.setText(String.format("%s", selectedCurrency));
                        initCurrencyPicker((ArrayList<String>)response.body().properties.currency.options);
                    }

                    if(response.body().properties != null){
                        // Replacing the cached properties means a later save sends the server's
                        // state plus the user's edits, not the session copy.
                        user.properties = response.body().properties;
                    }
                } else {
                    // A failed reply with no error body shows nothing to the user.
                    if(response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Activity activity;
                        // The dialog is built only when ApiHandler.isAuthenticated accepts the
                        // parsed error body.
                        if (ApiHandler.isAuthenticated(jsonObject, cxt.getApplicationContext())) {

                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            // The message comes from the error body's "message" field, falling
                            // back to the connection_lost string. setCancelable(false) keeps back
                            // presses and outside taps from dismissing it, so the user must pick
                            // retry or close.
                            alertDialog = new AlertDialog.Builder(Properties.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retrying runs the whole load again, rebuilding the
                                        // headers and the client.
                                        GetUserDetails();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // cxt is this activity, so the check passes. The isFinishing guard
                            // keeps the dialog from being shown on a window that is going away,
                            // which Android rejects.
                            if (cxt instanceof Activity) {
                                activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // A lost connection gets only a short toast with no retry; every other failure
                // gets the retry dialog below.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(Properties.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
                else {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(Properties.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetUserDetails();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps user.properties in a PropertiesParent and sends it through the SaveProperties call,
     * with the same kind of authorization headers as the load.
     */
    public void SaveUserDetails(){
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create());

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Properties.this);
        Retrofit retrofit = builder.build();

        PropertiesParent p = new PropertiesParent();
        p.properties = user.properties;

        RetrofitClient client = new RetrofitClient();
        UserClient api = client.getClient(Properties.this).create(UserClient.class);

        Call<UserResponse> call = api.SaveProperties(headers, p);

        Gson gson = new Gson();
        Type type = new TypeToken<PropertiesParent>(){}.getType();
        JsonElement je = gson.toJsonTree(p, type);
        String pRequest = je.toString();

        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                if(response.body() != null && response.isSuccessful()) {
                    // A successful save closes the screen with no confirmation message.
                    btnSave.setEnabled(true);
                    finish();
                } else {
                    if(response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Activity activity;
                        // Same isAuthenticated gate and dialog as the load path, but retry reruns
                        // the save with whatever user.properties holds at that moment.
                        if (ApiHandler.isAuthenticated(jsonObject, cxt.getApplicationContext())) {

                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(Properties.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        SaveUserDetails();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (cxt instanceof Activity) {
                                activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }

                        }

                        // Re-enabled whether or not the dialog was shown, so the user can also try
                        // again with the save button.
                        btnSave.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(Properties.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    btnSave.setEnabled(true);
                }
                else {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(Properties.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                SaveUserDetails();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }

                    // Re-enabled after the dialog is built, so either the dialog's retry or the
                    // save button can send again.
                    btnSave.setEnabled(true);
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the form an XML onClick handler takes. It does nothing
     * until the load callback has built the picker.
     */
    public void showLanguagePickerDialog(View v) {
        if (languagePicker != null) {
            languagePicker.show();
        }
    }

    private void initLanguagePicker(ArrayList<String> items) {

        // Each successful load builds a new picker over the fresh list, replacing any earlier one.
        languagePicker = new MyOptionsPickerView<String>(this);

        languagePicker.setPicker(items);
        languagePicker.setTitle("Language");
        languagePicker.setCyclic(false);
        // The wheel always opens on the first option, not on the current value: with options
        // ["en", "fr"] and value "fr", it opens on "en".
        languagePicker.setSelectOptions(0);

        // options1 is the index into items for this one-level picker; the other two positions are
        // ignored. A choice only updates the field and the label, and nothing is sent until save.
        languagePicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            //返回的分别是三个级别的选中位置
            selectedLanguage = items.get(options1);
            tv_language.setText(String.format("%s", selectedLanguage));
        });
    }

    /**
     * Does nothing before a successful load has built the currency picker.
     */
    public void showCurrencyPickerDialog(View v) {
        if (currencyPicker != null) {
            currencyPicker.show();
        }
    }

    private void initCurrencyPicker(ArrayList<String> items) {

        // Same setup as the language picker: a fresh single-level list that opens on index 0
        // whatever the stored currency is, with the choice kept in selectedCurrency until save.
        currencyPicker = new MyOptionsPickerView<String>(this);

        currencyPicker.setPicker(items);
        currencyPicker.setTitle("Currency");
        currencyPicker.setCyclic(false);
        currencyPicker.setSelectOptions(0);

        currencyPicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            //返回的分别是三个级别的选中位置
            selectedCurrency = items.get(options1);
            tv_currency.setText(String.format("%s", selectedCurrency));
        });
    }

}
