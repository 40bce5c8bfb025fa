/*
 * Signs a user in through one of four routes: email and password (with an optional SMS code and
 * 2FA code), Google, Facebook, or a phone number confirmed with a one-time code. Every route that
 * succeeds calls loginUser, which saves the user in the Session, returns a result to the caller,
 * finishes, and opens a screen chosen by user type. The phone route runs in a fixed order:
 * sendCode stores formattedPhone and the server token, and phoneLogin needs both. onCreate starts
 * SMS user consent and registers a receiver for retrieved SMS. The receiver launches the consent
 * screen, and onActivityResult reads the six-digit code from the message and logs in; onDestroy
 * unregisters the receiver.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SmsBroadcastReceiver;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Encrypt;
import com.braralin.www.begourmet.api.LoginError;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RequestFacebook;
import com.braralin.www.begourmet.api.RequestGoogle;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.SecuritySMSRequest;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.components.EditTextOtp;
import com.braralin.www.begourmet.ui.components.PhoneInput;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.user.SignUp;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Login extends BaseActivity {

    /**
     * Application object cast to the app's own type; onResume, onPause and clearReferences use it
     * to track which activity is in front.
     */
    protected ApplicationContext applicationContext;
    /**
     * The only read permission asked of Facebook, so the Graph "me" request can return the user's
     * email.
     */
    private static final String EMAIL = "email";
    private static final int PHONE_STATE_PERMISSION_REQUEST_CODE = 1;
    private LoginButton facebookButton;
    private SignInButton googleButton;
    private CallbackManager callbackManager;
    /**
     * Taken from the launching intent's "redirect" extra; loginUser acts only on the exact value
     * "Order" and ignores any other value or null.
     */
    private String redirect;
    /**
     * Kept as a Context so the ApiHandler calls and the isFinishing checks before showing dialogs
     * can share one reference.
     */
    private Context cxt = this;
    private GoogleSignInClient mGoogleSignInClient;
    private Button btn_signIn;
    private EditText user, pass;
    private EditText etSMS, et2FA;
    private LinearLayout relSMS, rel2FA;
    /**
     * One shared error dialog; each handler cancels the previous dialog before building a new one,
     * so failures in a row never stack dialogs.
     */
    private AlertDialog alertDialog;
    private TextView tvTerms;
    /**
     * Filled in onCreate only when the "supplier" binder extra wraps an object; the Order redirect
     * reads its organizationID.
     */
    private Supplier supplier;
    private Resources res;

    // New login system
    private LinearLayout btn_email, btn_phone;
    /**
     * Must be exactly "Email" or "Phone", because isValid and signIn compare with equals; the
     * default matches the email button that onCreate selects.
     */
    private String loginType="Email";
    private LinearLayout ll_email_login_panel, ll_phone_login_panel;
    private LinearLayout otp_confirmation_panel;
    private PhoneInput phone_input;
    private RelativeLayout btn_send_sms;
    private TextView btn_send_sms_text;
    /**
     * Cooldown before the SMS code can be resent; lockButton cancels any running timer before
     * starting a new one so two countdowns never write to the button text at once.
     */
    private CountDownTimer countDownTimer;
    private EditTextOtp et_otp;
    /**
     * Payload returned by QuickCheckPhone; phoneLogin passes it to getQuickAccessHeader, so it is
     * meaningful only after sendCode has succeeded.
     */
    private String token;
    /**
     * Set by sendCode from the phone input; phoneLogin returns at once while this is null, so no
     * phone login request is sent before a code is requested.
     */
    private FormattedPhone formattedPhone;
    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there covers a destroy
     * that happens before registration.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Request code for a phone number hint; onActivityResult checks it after the Google and
     * ReadOtp codes.
     */
    private int RC_HINT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        // The layout has to be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_login);

        res = this.getResources();
        btn_email = findViewById(R.id.btn_email);
        btn_phone = findViewById(R.id.btn_phone);
        ll_email_login_panel = findViewById(R.id.ll_email_login_panel);
        ll_phone_login_panel = findViewById(R.id.ll_phone_login_panel);
        phone_input = findViewById(R.id.phone_input);
        btn_send_sms = findViewById(R.id.btn_send_sms);
        btn_send_sms_text = findViewById(R.id.btn_send_sms_text);
        et_otp = findViewById(R.id.et_otp);
        otp_confirmation_panel = findViewById(R.id.otp_confirmation_panel);
        tvTerms = findViewById(R.id.tvTerms);

        // Select email as default
        btn_email.setSelected(true);

        /**
         * GOOGLE SIGN IN
         *
         */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        googleButton = findViewById(R.id.sign_in_button);
        //set the size for the google button
        googleButton.setSize(SignInButton.SIZE_WIDE);

        // Attach a click listener to the button
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached only to the Google button, so this switch always takes
                // the sign_in_button case.
                switch (v.getId()) {
                    case R.id.sign_in_button:
                        googleSignIn();
                        break;
                }
            }
        });


        // Read once here; loginUser checks it after any successful login to decide whether to open
        // the order screen.
        redirect = getIntent().getStringExtra("redirect");
        btn_signIn = findViewById(R.id.signin);
        user = findViewById(R.id.username);
        pass = findViewById(R.id.password);
        etSMS = findViewById(R.id.etSMS);
        et2FA = findViewById(R.id.et2FA);
        rel2FA = findViewById(R.id.rel2FA);
        relSMS = findViewById(R.id.relSMS);

        // The sign-in button sends either an email or a phone login, depending on loginType when
        // it is clicked.
        btn_signIn.setOnClickListener(v -> signIn());

        TextView view = findViewById(R.id.signUpText);
        // The sign-up link is a span laid over the text already in the layout, so the TextView
        // keeps its own wording and only part of it becomes clickable.
        SpannableString spanStringSignUp = new SpannableString(view.getText().toString());
        ClickableSpan clickableSignUp = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                Intent mainIntent = new Intent(getApplicationContext(), SignUp.class);
                startActivity(mainIntent);
                // Finishing after opening SignUp removes the login screen from the back stack, so
                // Back from sign-up does not come back here.
                finish();
            }
        };
        // Only characters from index 23 up to but not including 35 react to taps, so the
        // signUpText string has to keep the link words at that position.
        spanStringSignUp.setSpan(clickableSignUp, 23, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spanStringSignUp);
        // Without LinkMovementMethod a ClickableSpan draws as a link but never receives the click.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout back = findViewById(R.id.backbutton);
        back.setOnClickListener(v -> finish());

        LinearLayout btnSMS = findViewById(R.id.btnSMS);
        // Asks the server to text a verification code to the account typed in the username field;
        // the field is read when the button is clicked.
        btnSMS.setOnClickListener(v -> SendSMS());

        /*
        FACEBOOK SIGN IN
         */
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        facebookButton = (LoginButton) findViewById(R.id.login_button);
        facebookButton.setReadPermissions(Arrays.asList(EMAIL));
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After Facebook login succeeds, a Graph "me" request fetches the profile; its
                // callback passes the token, user id, email and name to LoginWithFacebook.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        (object, response) -> {
                            Log.v("LoginActivity Response ", response.toString());
                            try {
                                // getString throws JSONException when a field is absent, for
                                // example when the user did not grant email; the catch shows a
                                // failure toast and no backend call is made.
                                String name = object.getString("name");
                                String email = object.getString("email");
                                LoginWithFacebook(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId(), email, name);
                            } catch (JSONException e) {
                                Toast.makeText(Login.this, res.getString(R.string.login_facebook_failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        });
                Bundle parameters = new Bundle();
                // Names the profile fields the Graph request should return; the callback reads
                // only name and email.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                // Runs the request in the background; the lambda above receives the result.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });


        // The instanceof check guards the cast: when the extra is missing or of another type,
        // supplier stays null.
        if (getIntent().getExtras() != null)
            if (getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder)
                supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();


        // TextView Term & Condition
        SpannableStringBuilder termsBuilder = new SpannableStringBuilder();
        String text = this.res.getString(R.string.login_continuing_accept_the_u_terms_and_conditions_u);
        SpannableString tcs = new SpannableString(text);
        termsBuilder.append(tcs);

        String termType = res.getString(R.string.login_terms_and_conditions);
        SpannableString tcsTerm = new SpannableString(termType);
        ClickableSpan clickableSpanTerm = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                startTerms();
            }
        };
        // The span covers the whole terms string, whatever its length in the current locale.
        tcsTerm.setSpan(clickableSpanTerm, 0,
                termType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBuilder.append(tcsTerm);
        String concatText = res.getString(R.string.login_terms_and_privacy_concatenate);
        SpannableString tcsConcat = new SpannableString(concatText);
        termsBuilder.append(tcsConcat);

        String privacyType = res.getString(R.string.login_data_protection_and_privacy);
        SpannableString tcsPrivacy = new SpannableString(privacyType);
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff31419a"));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                startPrivacy();
            }
        };
        // Same as the terms span: the whole privacy label is clickable and opens the privacy page.
        tcsPrivacy.setSpan(clickableSpanPrivacy, 0,
                privacyType.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBuilder.append(tcsPrivacy);
        tvTerms.setText(termsBuilder);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops a tapped link from keeping a colored background.
        tvTerms.setHighlightColor(Color.TRANSPARENT);

        /*
         * New system implementation of sms autofill
         *
         */
        startSmsUserConsent();

        // The receiver turns the SMS-retrieved broadcast into the consent screen; onDestroy must
        // unregister it.
        registerBroadcastReceiver();
    }


    /*
    GOOGLE METHODS
     */

    private void googleSignIn(){
        // The result comes back through onActivityResult under the GoogleSignIn request code,
        // which passes it to handleSignInResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, ActivityRequestCode.GoogleSignIn.getActivityRequestCode());
    }

    /**
     * Sends the Facebook access token, user id, email and name to the backend. A successful body
     * goes to loginUser; an error body becomes a dialog; a transport failure becomes a toast or
     * dialog.
     */
    public void LoginWithFacebook(String code, String userID, String email, String name) {
        showProgress("", "Logging in with Facebook");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(this).create(UserClient.class);
        // Base headers only; this call does not use the quick-access token that the phone flow
        // uses.
        Map<String, String> header = ApiHandler.getBaseHeader(this);

        RequestFacebook requester = new RequestFacebook();
        requester.code = code;
        requester.email = email;
        requester.name = name;
        requester.userID = userID;

        Call<User> call = userClient.LoginFacebookAccount(header, requester);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                dismissProgress();

                // Both checks are needed: a 2xx with an empty body is treated as an error and goes
                // to the else branch.
                if (response.body() != null && response.isSuccessful()) {
                    loginUser(response.body());
                }
                else {
                    // The error body is parsed as JSON; the dialog appears only when
                    // isAuthenticated returns true, and its message falls back to the
                    // connection-lost text when the JSON has no "message".
                    JSONObject s = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(s, cxt)) {
                        // Showing AlertDialog box
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(Login.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(s.optString("message",
                                        getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // Showing a dialog on an activity that is finishing fails with a bad
                        // window token, so the dialog is shown only while this activity is still
                        // alive.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }

                    }

                    // Turns the sign-in button back on after an error.
                    btn_signIn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                dismissProgress();

                // No connectivity gets a short toast; any other failure gets the shared dialog.
                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(Login.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    // something else
                    // Showing AlertDialog box
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Login.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                    btn_signIn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Same flow as LoginWithFacebook, but only the Google ID token is sent to the backend.
     */
    public void LoginWithGoogle(String code) {
        showProgress("", "Logging in with Google!");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(this).create(UserClient.class);
        Map<String, String> header = ApiHandler.getBaseHeader(this);

        RequestGoogle requester = new RequestGoogle();
        requester.code = code;

        Call<User> call = userClient.LoginGoogleAccount(header, requester);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    loginUser(response.body());
                }
                else {
                    JSONObject s = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(s, cxt)) {
                        // Showing AlertDialog box
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(Login.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(s.optString("message",
                                        getResources().getString(R.string.connection_lost)))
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
                    btn_signIn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                dismissProgress();

                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(Login.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    // something else
                    // Showing AlertDialog box
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Login.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                    btn_signIn.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook manager sees every result first; it handles only its own request codes, and
        // the checks below handle the rest.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // Sends each result to its flow by request code: Google sign-in, SMS consent (ReadOtp), or
        // phone hint (RC_HINT).
        if (requestCode == ActivityRequestCode.GoogleSignIn.getActivityRequestCode()) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else if(requestCode == ActivityRequestCode.ReadOtp.getActivityRequestCode()){
            // Runs only when the user allowed the app to read the message and data is present; if
            // the user refuses, nothing happens and the code can still be typed by hand.
            if (resultCode == Activity.RESULT_OK && data != null) {
                //  Get SMS message content
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // Extract one-time code from the message and complete verification
                getOtpFromMessage(message);
            }

        }
        else if (requestCode == RC_HINT) {
            // Obtain the phone number from the result
            if (resultCode == RESULT_OK && data != null) {
                // The hint result carries a Credential whose id is the chosen phone number.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (credential != null) {
                    String phoneNumber = credential.getId();
                }
            }
        }
    }

    /**
     * A null account does nothing; otherwise the account's ID token is sent to the backend through
     * LoginWithGoogle.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            // Signed in successfully, show authenticated UI.
            String idToken = account.getIdToken();
            String name = account.getDisplayName();
            String givenName = account.getGivenName();
            String familyName = account.getFamilyName();
            String email = account.getEmail();
            String id = account.getId();
            Uri photoUrl = account.getPhotoUrl();

            LoginWithGoogle(idToken);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; that path goes
            // to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUI(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("GA failed", "signInResult:failed code=" + e.getStatusCode());
            // Tells the user the Google sign-in failed; no backend call is made on this path.
            Toast.makeText(this, res.getString(R.string.login_google_failed), Toast.LENGTH_SHORT).show();
            // Set the user information to null
            updateUI(null);
        }
    }


    /*
    LOGIN METHOD
     */
    private void LoginMethod(String account, String password, String sms, String fa) {
        showProgress("", "Login in progress!");
        // Only the encrypted password goes into the User object; the plain password is never sent.
        String passwordEncrypted = Encrypt.EncryptMethod(password);

        // make an object to send to server
        User user = new User();

        // create the object
        if (sms.equals("") && fa.equals(""))
            user = new User(account, passwordEncrypted);

        if (!sms.equals("") && fa.equals(""))
            user = user.UserSMS(account, passwordEncrypted, sms);

        if (sms.equals("") && !fa.equals(""))
            user = user.UserTwoFA(account, passwordEncrypted, fa);

        if (!sms.equals("") && !fa.equals(""))
            user = new User(account, passwordEncrypted, sms, fa);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(Login.this).create(UserClient.class);
        Map<String, String> header = ApiHandler.getBaseHeader(this);
        // LoginAccount posts the User built above with the base headers.
        Call<User> call = userClient.LoginAccount(header, user);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    loginUser(response.body());
                } else if (response.errorBody() != null && response.code() == 499) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<LoginError>() {
                    }.getType();
                    // The error body's character stream is read into LoginError through a
                    // TypeToken.
                    LoginError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                    if (errorResponse.twoFA) {
                        rel2FA.setVisibility(View.VISIBLE);
                    }
                    btn_signIn.setEnabled(true);
                } else if (response.errorBody() != null && response.code() == 498) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<LoginError>() {
                    }.getType();
                    LoginError errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                    if (errorResponse.smsVerification) {
                        relSMS.setVisibility(View.VISIBLE);
                    }
                    btn_signIn.setEnabled(true);
                } else {
                    // Any other error shows the server's "message" as a toast when isAuthenticated
                    // allows it, and otherwise shows nothing.
                    JSONObject s = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(s, cxt)) {
                        Toast.makeText(Login.this, s.optString("message",
                                getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                    btn_signIn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                dismissProgress();

                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(Login.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    // something else
                    // Showing AlertDialog box
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Login.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                    btn_signIn.setEnabled(true);
                }
            }
        });

    }

    /**
     * User Login method
     *
     * @param user
     */
    private void loginUser(User user) {
        // The user has to be in the Session before the device token update and before the next
        // screen opens, since both work from the stored session.
        Session session = new Session(cxt);
        session.setUser(user);

        // update device token
        updateFirebaseDeviceToken(Login.this);

        // finish only marks the activity to end once the current call returns, so starting the
        // next activity below still works.
        close();

        // Employees are routed by the first rule that matches: having companies, then front desk,
        // waiter or dispatcher, then delivery boy.
        if (user != null && user.userType != null && Util.isEmployee( user.userType.userTypeID)) {
            // This check comes first, so an employee with hasCompanies true goes to EmployeeShift
            // even when their type is Waiter or DeliveryBoy.
            if (user != null && user.hasCompanies) {
                Intent mainIntent = new Intent(getApplicationContext(), EmployeeShift.class);
                // CLEAR_TOP with NEW_TASK brings up the role's home screen and clears the
                // activities above it, if it is already in the stack.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                btn_signIn.setEnabled(true);
            }
            else if (user != null && user.userType != null && (user.userType.userTypeID == UserTypeEnum.FrontDesk.getUserType()
                    || user.userType.userTypeID == UserTypeEnum.Waiter.getUserType()
                    || user.userType.userTypeID == UserTypeEnum.Dispatcher.getUserType())) {
                Intent mainIntent = new Intent(getApplicationContext(), Requests.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                btn_signIn.setEnabled(true);
            }

            else if (user != null && user.userType != null && user.userType.userTypeID == UserTypeEnum.DeliveryBoy.getUserType()) {
                Intent mainIntent = new Intent(getApplicationContext(), DeliveryRequests.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                btn_signIn.setEnabled(true);
            }
        }
        else {
            // Users whose type counts as host mode are stored a second time as the host user in
            // the Session.
            if (user != null && user.userType != null && Util.isHostUserMode(user.userType.userTypeID)) {
                session.setHostUser(user);
            }

            // Only the "Order" redirect opens a screen here; without a redirect the finished login
            // simply returns to the caller.
            if (redirect != null) {
                if (redirect.equals("Order")) {
                    Intent mainIntent = new Intent(getApplicationContext(), Order.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Gives the order screen the organization of the supplier passed in when Login
                    // was opened.
                    mainIntent.putExtra("organizationID", supplier.organizationID);
                    Bundle b = new Bundle();
                    // The order screen gets a "partner" binder extra that wraps null.
                    b.putBinder("partner", new ObjectWrapperForBinder(null));
                    mainIntent.putExtras(b);
                    startActivity(mainIntent);
                    close();
                }
            }
            btn_signIn.setEnabled(true);
        }
    }

    /**
     * Returns the launching intent as the result and uses the Login request code value as the
     * result code, which the caller can check.
     */
    private void close() {
        Intent resultIntent = getIntent();
        setResult(ActivityRequestCode.Login.getActivityRequestCode(), resultIntent);
        finish();
    }

    /**
     * Asks the backend to text a security code to the account in the username field. A success
     * changes nothing on screen; an error gives a dialog whose Try again button calls SendSMS
     * again.
     */
    private void SendSMS() {
        showProgress("", "Sending SMS!");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        SecuritySMSRequest securitySMSRequest = new SecuritySMSRequest();
        // The account is read at call time, so a retry from the dialog sends whatever the username
        // field holds at that moment.
        securitySMSRequest.account = user.getText().toString();
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(Login.this).create(UserClient.class);
        Map<String, String> header = ApiHandler.getBaseHeader(this);
        Call<UserResponse> call = userClient.SecuritySMS(header, securitySMSRequest);
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {

                } else if (response.errorBody() != null) {
                    JSONObject s = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(s, cxt)) {
                        // Showing AlertDialog box
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(Login.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(s.optString("message",
                                        getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    SendSMS();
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
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                dismissProgress();

                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(Login.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    // something else
                    // Showing AlertDialog box
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Login.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                SendSMS();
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

    @Override
    protected void onResume() {
        // Registers this activity as current before the superclass call, so code that reads
        // getCurrentActivity sees Login while it is in the foreground.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        Session loginSession = new Session(this);
        // The saved location address replaces the layout text only when it is non-null and not
        // empty.
        TextView addr = findViewById(R.id.tvLocation);
        if (loginSession.getLocationAddress() != null && !loginSession.getLocationAddress().equals("")) {
            addr.setText(loginSession.getLocationAddress());
        }
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the "login_display" preference when the screen is destroyed; it is written only
        // when it is currently true.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        if (sharedPref != null)
            if (sharedPref.getBoolean("login_display", false)) {
                sharedPref.edit().putBoolean("login_display", false).apply();
            }
        // clearReferences runs before the receiver is unregistered and before super.onDestroy.
        clearReferences();

        // Unregistering here matches the registerReceiver call in onCreate, so the receiver does
        // not outlive the activity.
        if (smsBroadcastReceiver != null){
            unregisterReceiver(smsBroadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * Clears the application's current activity only when it still points at this Login, so a
     * newer activity that has already registered itself keeps its reference.
     */
    private void clearReferences() {
        Activity currentActivity = applicationContext.getCurrentActivity();
        if (this.equals(currentActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    /**
     * Sends a click to the Facebook LoginButton so the SDK runs its login flow and the callback
     * registered in onCreate gets the result; the View parameter matches the signature XML onClick
     * handlers require.
     */
    public void facebookButtonClicked(View v) {
        facebookButton.performClick();
    }

    /**
     * Starts the same Google flow as the sign_in_button listener.
     */
    public void googleButtonClicked(View v) {
        googleSignIn();
    }

    /**
     * New system
     */
    public void emailButtonClicked(View v){
        btn_email.setSelected(true);
        btn_phone.setSelected(false);

        ll_email_login_panel.setVisibility(View.VISIBLE);
        ll_phone_login_panel.setVisibility(View.GONE);

        loginType = "Email";
    }
    /**
     * Switches to phone login: the reverse of emailButtonClicked, so signIn sends phoneLogin
     * instead of LoginMethod.
     */
    public void phoneButtonClicked(View v){
        btn_email.setSelected(false);
        btn_phone.setSelected(true);

        ll_email_login_panel.setVisibility(View.GONE);
        ll_phone_login_panel.setVisibility(View.VISIBLE);

        loginType = "Phone";
    }
    /**
     * Checks the typed phone with QuickCheckPhone. On success it locks the send button for the
     * cooldown and keeps the returned token for phoneLogin; an error body shows the server's
     * message as a toast.
     */
    public void sendCode(View v)
    {
        // Saved before the request, so phoneLogin later uses this number together with the code
        // the user enters.
        formattedPhone = phone_input.getPhone();

        showProgress("","Loading...");

        // Uses the authorize header, not the base header used by the password and social logins.
        Map<String, String> header = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(cxt).create(UserClient.class);
        Call<BaseResponse<String>> call = userClient.QuickCheckPhone(header, formattedPhone);
        call.enqueue(new Callback<BaseResponse<String>>() {
            @Override
            public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    lockButton();
                    // The payload becomes the token that getQuickAccessHeader sends with
                    // LoginPhone.
                    token = response.body().payload;
                }
                else if (response.errorBody() != null)
                {
                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(cxt, object.optString("message", getResources().getString(R.string.connection_lost)),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts a 60-second resend cooldown: it disables sending, freezes the phone field, shows the
     * code panel, and restarts SMS consent so the new message can be caught.
     */
    private void lockButton() {

        if (countDownTimer != null)
            countDownTimer.cancel();
        btn_send_sms.setEnabled(false);
        phone_input.setReadOnly(true);
        otp_confirmation_panel.setVisibility(View.VISIBLE);

        // Consent listening is restarted for each code sent, so the code just requested can be
        // read from the new SMS.
        startSmsUserConsent();

        // Lasts 60000 ms and ticks every 1000 ms, so the button counts down roughly once a second
        // for a minute.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The cast binds before the division, so the long is made an int and then divided.
                // Example: 45300 ms becomes 45 seconds, which secondsToString formats for the
                // button.
                btn_send_sms_text.setText(Util.secondsToString((int) millisUntilFinished / 1000));
            }

            // When the countdown ends, sending is allowed again, the text changes to the resend
            // label, and the phone field can be edited.
            public void onFinish() {
                btn_send_sms.setEnabled(true);
                btn_send_sms_text.setText(res.getString(R.string.resend_OTP));
                phone_input.setReadOnly(false);
            }
        }.start();
    }

    // Sms auto fill
    private void startSmsUserConsent() {
        // Asks Play services to raise a consent request for the next incoming SMS; the consent
        // intent arrives through the broadcast receiver, not through these listeners.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Passing null accepts the message from any sender
        client.startSmsUserConsent(null).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * Takes the first run of six digits in the message, puts it in the OTP field and sends
     * phoneLogin. Example: "Your code is 482913" gives "482913"; a message with no six digits in a
     * row changes nothing.
     */
    private void getOtpFromMessage(String message) {
        // This will match any 6 digit number in the message
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            et_otp.setOtp(matcher.group(0));
            phoneLogin();
        }
    }

    /**
     * Connects the SMS-retrieved broadcast to the consent screen: the listener receives the
     * consent intent and starts it under the ReadOtp request code, and onActivityResult then reads
     * the message.
     */
    private void registerBroadcastReceiver() {
        smsBroadcastReceiver = new SmsBroadcastReceiver();

        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, ActivityRequestCode.ReadOtp.getActivityRequestCode());
            }

            @Override
            public void onFailure() {
            }
        };

        // The receiver is registered for the SMS Retriever's retrieved action only.
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsBroadcastReceiver, intentFilter);

    }

    /**
     * Opens the privacy policy page under the site address from resources, using ACTION_VIEW so
     * the browser handles it.
     */
    public void startPrivacy() {
        String url = res.getString(R.string.webSite) + "/en/info/privacy-policy";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Opens the terms page the same way as startPrivacy, with the terms path instead.
     */
    public void startTerms() {
        String url = res.getString(R.string.webSite) + "/en/info/terms-and-conditions";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Checks required fields only in the panel that matches loginType, so empty fields in the
     * hidden panel do not block sign-in.
     */
    private boolean isValid() {
        if(loginType.equals("Phone")) {
            if (!Util.checkFieldsRequired(ll_phone_login_panel, this)) {
                return false;
            }
        }
        else {
            if (!Util.checkFieldsRequired(ll_email_login_panel, this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Entry point of the sign-in button: it validates the panel for the current loginType, then
     * runs the phone login or the password login.
     */
    public void signIn() {

        if(!isValid()) return;

        if(loginType.equals("Phone"))
            phoneLogin();
        else {
            LoginMethod(user.getText().toString(), pass.getText().toString(), etSMS.getText().toString(), et2FA.getText().toString());
            // Disabled while the request is in flight; each error handler in LoginMethod turns it
            // back on.
            btn_signIn.setEnabled(false);
        }
    }
    /**
     * Logs in with the stored phone, the OTP typed or autofilled in et_otp, and the token from
     * sendCode. A successful body goes to loginUser; an error body shows the server's message as a
     * toast.
     */
    private void phoneLogin()
    {
        if (formattedPhone == null) return;

        showProgress("","Loading...");

        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient service = retrofitClient.getClient(this).create(UserClient.class);
        // The quick-access header carries the token from QuickCheckPhone, which ties this login to
        // the code request made in sendCode.
        Map<String, String> header = ApiHandler.getQuickAccessHeader(this, token);
        // The code entered by the user is placed on the saved FormattedPhone, and that object is
        // sent as the user's formattedPhone.
        formattedPhone.verificationCode = et_otp.getOtp();
        User user = new User();
        user.formattedPhone = formattedPhone;
        Call<User> call = service.LoginPhone(header, user);
        call.enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    loginUser(response.body());
                }
                else if (response.errorBody() != null)
                {
                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(Login.this, object.optString("message", getResources().getString(R.string.connection_lost)),
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                dismissProgress();

                if (t instanceof NoConnectivityException) {
                    // no internet connection
                    Toast.makeText(Login.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


}
