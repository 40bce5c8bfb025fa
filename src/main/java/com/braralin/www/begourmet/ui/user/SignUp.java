/*
 * Handles new-account sign-up on one screen: it checks the form, registers the user through the
 * API, then logs in with the same credentials and moves on to phone validation. A tap on the
 * sign-up button runs the form checks, then register, whose success calls LoginMethod; that stores
 * the returned user in the session and starts PhoneValidation. The single alertDialog field is
 * shared by the terms warning, the register error and the failure dialogs, and each new one
 * cancels the previous one first. The sign-in text and terms text get clickable spans that open
 * Login or the policy pages on the website.
 */
package com.braralin.www.begourmet.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Encrypt;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.components.PhoneInput;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignUp extends AppCompatActivity {

    private EditText user, pass, firstN, lastN, ref;
    private PhoneInput phoneInput;
    private CheckBox checkBox;
    private TextView tvTerms;
    /**
     * Always this activity; the dialog code checks it as an Activity before showing anything.
     */
    private Context cxt = this;
    /**
     * Only set from a deep link in onCreate; the click handler reads the referral field into its
     * own local of the same name.
     */
    private String referralCode;
    /**
     * Holds at most one visible dialog; code cancels the old one before building a new one so
     * dialogs never stack.
     */
    private AlertDialog alertDialog;
    private Session session;
    private Resources res;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        res = getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ref = findViewById(R.id.referral);
        session = new Session(cxt);

        // Prefill the referral code when opened through a link
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only VIEW intents carry a link; an intent with an ACTION_VIEW action and
        // "?referralCode=ABC" prefills the field with ABC, while a missing or empty parameter
        // leaves it blank.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data.getQueryParameter("referralCode") != null && !data.getQueryParameter("referralCode").isEmpty()) {
                referralCode = data.getQueryParameter("referralCode");
                ref.setText(referralCode);
            }
        }

        Button signUp = findViewById(R.id.signUp);
        user = findViewById(R.id.username);
        pass = findViewById(R.id.password);
        firstN = findViewById(R.id.firstName);
        lastN = findViewById(R.id.lastName);
        phoneInput = findViewById(R.id.phone);
        checkBox = findViewById(R.id.terms);
        tvTerms = findViewById(R.id.tvTerms);

        signUp.setOnClickListener(view -> {
            LinearLayout mainViewGroup = findViewById(R.id.ll_validation_panel);
            String username = user.getText().toString();
            String password = pass.getText().toString();
            String lastName = lastN.getText().toString();
            String firstName = firstN.getText().toString();

            // Stops silently when the shared required-field check over the validation panel fails;
            // that helper is expected to mark the fields itself.
            if (!Util.checkFieldsRequired(mainViewGroup)) return;

            // Passwords shorter than 6 characters are rejected, so "abc12" fails while "abc123"
            // passes. The field error is only set while the field is visible, but the toast always
            // shows.
            if (password.length() < 6) {
                if (pass.isShown())
                    pass.setError(res.getString(R.string.password_limit));
                Toast.makeText(SignUp.this, res.getString(R.string.password_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            // With no phone entered the string stays empty, and a null calling code is treated as
            // empty, so only the number part is used.
            FormattedPhone formattedPhone = phoneInput.getPhone();
            String phone = "";
            if (formattedPhone != null)
                phone = (formattedPhone.callingCode != null ? formattedPhone.callingCode : "") + formattedPhone.phone;
            String referralCode = ref.getText().toString();

            // Registration only starts once the terms box is ticked; otherwise a warning dialog is
            // shown instead.
            if (checkBox.isChecked())
                register(username, password, firstName, lastName, formattedPhone, phone, referralCode);
            else {
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(SignUp.this)
                        .setTitle("Warning")
                        .setMessage("Please accept terms and conditions in order to register!")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .create();
                // Showing a dialog on a finishing activity throws a window token error, so the
                // dialog is only shown while the activity is still alive.
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        TextView tvSignIn = findViewById(R.id.signInText);
        String text = tvSignIn.getText().toString();

        SpannableString spannableString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens Login and finishes this screen, so Back from Login does not return to
                // sign-up.
                Intent i = new Intent(getApplicationContext(), Login.class);
                startActivity(i);
                finish();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the linked range in the link color, underlined, instead of the default
                // link style.
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }
        };

        // Offsets 25 to 37 are hard-coded against the layout's sign-in string, so editing that
        // string can move the link onto the wrong words.
        spannableString.setSpan(clickableSpan, 25, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSignIn.setText(spannableString);
        tvSignIn.setMovementMethod(LinkMovementMethod.getInstance());

        // The span offsets below are counted in this exact sentence, so any change to its wording
        // must shift them too.
        text = "I have read and agree to the Terms and Conditions and Data Protection and Privacy";
        spannableString = new SpannableString(text);

        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                StartTerms();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                StartPrivacy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }
        };

        // Link "Terms and Conditions" and "Data Protection and Privacy" in the text above
        spannableString.setSpan(clickableSpanTerms, 28, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Offset 49 is just past "Conditions" and 81 is the end of the sentence, so the two spans
        // do not overlap.
        spannableString.setSpan(clickableSpanPrivacy, 53, 81, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTerms.setText(spannableString);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped link from flashing a colored background.
        tvTerms.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the location reflects whatever the session holds now; an
        // empty or null address leaves the text from the layout.
        session = new Session(this);
        TextView tvLocation = findViewById(R.id.tvLocation);
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }
    }

    public void StartPrivacy() {
        // Opens the privacy page in an external viewer: the site root from resources plus a fixed
        // English path.
        String url = res.getString(R.string.webSite) + "/en/info/privacy-policy";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void StartTerms() {
        // Same as StartPrivacy but for the terms-and-conditions page.
        String url = res.getString(R.string.webSite) + "/en/info/terms-and-conditions";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void register(String username, String password, String firstName, String lastName, FormattedPhone formattedPhone, String phone, String referralCode) {
        // The progress dialog is not cancelable, so the user cannot start a second registration
        // while this call is pending.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Register in progress!");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();
        // Only the transformed password goes into the request; the raw password is kept so
        // LoginMethod can transform it again itself.
        String pass = Encrypt.EncryptMethod(password);
        User newUser;

        if (referralCode != null) {
            newUser = new User(username, pass, firstName, lastName, formattedPhone, phone, username, referralCode);
        } else {
            newUser = new User(username, pass, firstName, lastName, formattedPhone, phone, username);
        }

        // A new Retrofit client is built for every call, with the base URL from resources and Gson
        // for the JSON body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UserClient userClient = retrofit.create(UserClient.class);
        Call<User> call = userClient.RegisterAccount(ApiHandler.getBaseHeader(this), newUser);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // A successful register chains straight into login with empty names, which makes
                // LoginMethod send username and password only.
                if (response.isSuccessful()) {
                    progressDialog.dismiss();
                    LoginMethod(username, password, "","");
                } else if (response.errorBody() != null) {
                    progressDialog.dismiss();
                    // The error body is parsed into JSON; the server's "message" field becomes the
                    // dialog text, with the connection-lost string as a fallback when it is
                    // absent.
                    JSONObject mainObj = ApiHandler.getJsonObject(response.errorBody());
                    // Nothing further is shown when the shared helper reports the session as
                    // unauthenticated.
                    if (ApiHandler.isAuthenticated(mainObj, SignUp.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(SignUp.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(mainObj.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Try again repeats the whole registration with the same
                                    // arguments, including a new progress dialog and request.
                                    register(username, password, firstName, lastName, formattedPhone, phone, referralCode);
                                }).setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                })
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
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Connectivity failures only get a short toast; every other failure shows a dialog
                // saying the user already exists.
                if (t instanceof NoConnectivityException) {
                    progressDialog.dismiss();
                    Toast.makeText(SignUp.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.dismiss();
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(SignUp.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("User already exists")
                            .setPositiveButton(android.R.string.ok, null)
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

    private void LoginMethod(String username, String password, String firstname, String lastname) {
        // Mirrors register: a blocking progress dialog, a transformed password and a fresh
        // Retrofit client for the login call.
        ProgressDialog progressDialog = new ProgressDialog(SignUp.this);
        progressDialog.setMessage("Login in progress!");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();
        String pass = Encrypt.EncryptMethod(password);
        User loginUser = new User();

        // Credentials are only filled in when both names are empty, which is how register calls
        // this; with any name set, an empty User is sent.
        if (firstname.equals("") && lastname.equals("")) {
            loginUser = new User(username, pass);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        UserClient userClient = retrofit.create(UserClient.class);
        Call<User> call = userClient.LoginAccount(ApiHandler.getBaseHeader(this), loginUser);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Dismissed first, so the dialog closes on every response, successful or not.
                progressDialog.dismiss();
                if (response.body() != null && response.isSuccessful()) {
                    // The returned user is saved in the session before moving on, so the next
                    // screens can read it from there.
                    session.setUser(response.body());

                    // The token lookup is asynchronous and finishes after this screen has started
                    // closing; an empty token is passed on when the result is null.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("", "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = "";
                        if (task.getResult() != null) {
                            token = task.getResult().getToken();
                        }
                        new MyFirebaseService().deleteDeviceToken(cxt, token);
                    });
                    // CLEAR_TOP together with NEW_TASK plus finish() mean Back from phone
                    // validation does not return to sign-up.
                    Intent i = new Intent(SignUp.this, PhoneValidation.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                } else {
                    JSONObject mainObj = ApiHandler.getJsonObject(response.errorBody());
                    // As in register, the server message is only toasted when the helper accepts
                    // the error as authenticated.
                    if (ApiHandler.isAuthenticated(mainObj, SignUp.this)) {
                        Toast.makeText(SignUp.this, mainObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Every login failure shows the same connection-lost toast whatever its cause.
                progressDialog.dismiss();
                Toast.makeText(SignUp.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
