/*
 * Drives phone-number verification by one-time SMS code, either for a signed-in user or as a quick
 * login when the launching intent sets "quickLogin". Pressing send calls `sendCode`, which posts
 * the phone from `phone_input` to one of two server checks. On success, `lockButton` reveals the
 * OTP panel and starts a 60-second resend countdown. The SMS User Consent API and
 * `SmsBroadcastReceiver` pick up the incoming message and read a six-digit code from it. That
 * code, or one typed by hand, goes through `validateCode`, which either logs in or confirms the
 * phone, stores the resulting user in `Session` and finishes. `formattedPhone` and `token` are
 * shared state set by the send step and read by the validate step.
 */
package com.braralin.www.begourmet.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SmsBroadcastReceiver;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.components.EditTextOtp;
import com.braralin.www.begourmet.ui.components.PhoneInput;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Its public `sendCode(View)` and `validateCode(View)` methods take a View, the usual shape for
 * layout onClick handlers, though neither reads it.
 */
public class PhoneValidation extends BaseActivity {

    /**
     * Holds the activity itself, so inner callbacks and the Firebase listener can use it as a
     * Context.
     */
    private Context cxt = this;
    private Session session;
    private PhoneInput phone_input;
    /**
     * The phone being verified. `sendCode*` and `isValid` reread it from `phone_input`, and
     * `login`/`checkCode` write the OTP into it before sending.
     */
    private FormattedPhone formattedPhone;
    private RelativeLayout btn_send_sms;
    private Resources res;
    private SmsBroadcastReceiver smsBroadcastReceiver;
    private EditTextOtp et_otp;
    /**
     * Quick-login token taken from the `QuickCheckPhone` payload. It is set only by
     * `sendCodeQuickLogin` and later handed to `getQuickAccessHeader` in `login`.
     */
    private String token ;
    private User user;
    private LinearLayout otp_confirmation_panel;
    /**
     * Chooses between the quick-login flow (`QuickCheckPhone` then `LoginPhone`) and the signed-in
     * flow (`CheckPhone` then `ValidatePhone`).
     */
    private boolean quickLogin;
    private TextView btn_send_sms_text;
    /**
     * Kept in a field so `lockButton` can cancel the previous countdown before starting a new one
     * on a resend.
     */
    private CountDownTimer countDownTimer;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_validation);

        res = getResources();
        session = new Session(cxt);

        // Defaults to false, which means the signed-in user flow, when the launching intent has no
        // such extra.
        quickLogin = getIntent().getBooleanExtra("quickLogin", false);

        phone_input = findViewById(R.id.phone_input);
        btn_send_sms = findViewById(R.id.btn_send_sms);
        btn_send_sms_text = findViewById(R.id.btn_send_sms_text);
        et_otp = findViewById(R.id.et_otp);
        otp_confirmation_panel = findViewById(R.id.otp_confirmation_panel);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        // Prefills the phone field when the stored user already has a phone. This same `user`
        // object is updated and saved again by `checkCode`.
        user = session.getUser();
        if (user != null && user.formattedPhone != null)
        {
            formattedPhone = user.formattedPhone;
            phone_input.setPhone(formattedPhone);
        }

        // Consent listening starts here and again in `lockButton`, so each sent code restarts the
        // wait for a message. The receiver must be registered for the consent intent to reach this
        // activity.
        startSmsUserConsent();
        registerBroadcastReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replaces the Session built in `onCreate` with a new one each time the activity returns
        // to the foreground.
        session = new Session( this );
    }

    @Override
    protected void onDestroy() {

        // The null check covers a destroy that happens before `registerBroadcastReceiver` has run.
        if (smsBroadcastReceiver != null) unregisterReceiver(smsBroadcastReceiver);

        super.onDestroy();

        // Clears the "phone_validation_display" preference flag after the activity is torn down.
        PreferenceManager.getDefaultSharedPreferences(PhoneValidation.this).edit()
                .putBoolean("phone_validation_display", false).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK arrives only when the user lets the app read the message shown by the consent
        // prompt started in `registerBroadcastReceiver`. A denial or another request code is
        // ignored.
        if (requestCode == ActivityRequestCode.ReadOtp.getActivityRequestCode() && resultCode == Activity.RESULT_OK && data != null)
        {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            getOtpFromMessage(message);
        }
    }

    /**
     * Runs the local checks in `isValid` first, then makes the server call that matches the
     * current mode. `getOtpFromMessage` also calls it after filling the code automatically.
     */
    public void validateCode(View view) {

        if (!isValid()) return;

        if ( quickLogin )
            login();
        else
            checkCode();
    }

    /**
     * Signs in with phone and code. The request carries the token from `sendCodeQuickLogin` in its
     * header and sends a fresh `User` that holds only `formattedPhone`.
     */
    private void login() {
        showProgress("", "Loading...");
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient( this ).create( UserClient.class );
        Map<String, String> headers = ApiHandler.getQuickAccessHeader( this, token );
        formattedPhone.verificationCode = et_otp.getOtp();
        User user = new User();
        user.formattedPhone = formattedPhone;

        Call<User> request = userClient.LoginPhone(headers, user);
        request.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response)
            {
                dismissProgress();

                if (response.body() != null && response.isSuccessful())
                {
                    // The user returned by the server becomes the session user. `finish()` below
                    // runs right away and does not wait for the Firebase lookup that follows.
                    session.setUser(response.body());
                    // Reads the device's Firebase instance ID token and passes it to
                    // `deleteDeviceToken`. If the lookup fails, it only logs a warning. An empty
                    // string is passed when the result is null.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String deviceToken = "";
                        if (task.getResult() != null)
                            deviceToken = task.getResult().getToken();
                        MyFirebaseService firebaseService = new MyFirebaseService();
                        firebaseService.deleteDeviceToken(cxt, deviceToken);

                    });


                    finish();
                }
                else if (response.errorBody() != null)
                {
                    JSONObject result = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(PhoneValidation.this, result.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t)
            {
                dismissProgress();

                // Failures other than lost connectivity close the progress dialog silently.
                if (t instanceof NoConnectivityException )
                    Toast.makeText(PhoneValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Confirms the phone for the signed-in user, using the authorization header and the phone
     * object that now carries the entered code.
     */
    private void checkCode() {
        showProgress("", "Loading...");
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient( this ).create( UserClient.class );
        Map<String, String> headers = ApiHandler.getAuthorizeHeader( this );
        formattedPhone.verificationCode = et_otp.getOtp();

        Call<BaseDialogResponse<FormattedPhone, CustomDialog>> request = userClient.ValidatePhone( headers,formattedPhone );
        request.enqueue(new Callback<BaseDialogResponse<FormattedPhone, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<FormattedPhone, CustomDialog>> call, Response<BaseDialogResponse<FormattedPhone, CustomDialog>> response)
            {
                dismissProgress();

                if (response.body() != null && response.isSuccessful())
                {
                    // The server's normalized phone replaces the phone on the user loaded in
                    // `onCreate`, and that user is saved back to the session.
                    user.formattedPhone = response.body().payload;
                    session.setUser( user );
                    finish();
                }
                else if (response.errorBody() != null)
                {
                    JSONObject result = ApiHandler.getJsonObject(response.errorBody());
                    // Server validation errors show the server message while the session is valid.
                    if ( ApiHandler.isAuthenticated( result, PhoneValidation.this) )
                    {
                        Toast.makeText(PhoneValidation.this, result.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<FormattedPhone, CustomDialog>> call, Throwable t)
            {
                dismissProgress();

                if (t instanceof NoConnectivityException )
                    Toast.makeText(PhoneValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops at the first failing check and shows a toast for it. The order is: required fields in
     * the panel, phone object present, number non-empty, calling code non-empty, then OTP
     * complete. It also refreshes `formattedPhone` from the input, so the later request sends
     * exactly what was checked.
     */
    private boolean isValid()
    {
        formattedPhone = phone_input.getPhone();

        LinearLayout ll_validation_panel = findViewById(R.id.ll_validation_panel);
        if (!Util.checkFieldsRequired( ll_validation_panel )) return false;

        if ( formattedPhone == null )
        {
            Toast.makeText(PhoneValidation.this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }

        if ( formattedPhone.phone == null || formattedPhone.phone.equals("") )
        {
            Toast.makeText(PhoneValidation.this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }

        if ( formattedPhone.callingCode == null || formattedPhone.callingCode.equals("") )
        {
            Toast.makeText(PhoneValidation.this, res.getString(R.string.calling_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!et_otp.isValid())
        {
            Toast.makeText(PhoneValidation.this, res.getString(R.string.verification_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    /**
     * Requests an SMS code for the phone currently in the input. Only a successful response locks
     * the button and shows the OTP panel.
     */
    public void sendCode(View view){

        if ( quickLogin )
            sendCodeQuickLogin();
        else
            sendCodeLoggedUser();
    }

    /**
     * Uses the authorization header even in quick-login mode. The string payload of a successful
     * reply is kept as `token` for `login`.
     */
    private void sendCodeQuickLogin() {
        formattedPhone = phone_input.getPhone();
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader( cxt );
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit client = retrofitClient.getClient(cxt);
        UserClient apiClient = client.create(UserClient.class);
        Call<BaseResponse<String>> request = apiClient.QuickCheckPhone( headers, formattedPhone);
        request.enqueue(new Callback<BaseResponse<String>>() {

            @Override
            public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response)
            {
                dismissProgress();

                if (response.body() != null && response.isSuccessful())
                {
                    // `lockButton` runs before the token is stored. Both happen on the main thread
                    // before the user can type a code, so the order has no effect.
                    lockButton();
                    token = response.body().payload;
                }
                else if (response.errorBody() != null)
                {
                    JSONObject result = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(PhoneValidation.this, result.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<String>> call, Throwable t)
            {
                dismissProgress();

                if (t instanceof NoConnectivityException )
                    Toast.makeText(PhoneValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendCodeLoggedUser() {

        formattedPhone = phone_input.getPhone();
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader( cxt );
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit client = retrofitClient.getClient(cxt);
        UserClient apiClient = client.create(UserClient.class);
        // A raw `BaseResponse` is used because only success or failure matters here, not the
        // payload.
        Call<BaseResponse> request = apiClient.CheckPhone( headers, formattedPhone);
        request.enqueue(new Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response)
            {
                dismissProgress();

                if (response.body() != null && response.isSuccessful())
                    lockButton();
                else if (response.errorBody() != null)
                {
                    JSONObject result = ApiHandler.getJsonObject(response.errorBody());
                    // The server message is shown only when `isAuthenticated` accepts the error
                    // body.
                    if ( ApiHandler.isAuthenticated( result, PhoneValidation.this) )
                    {
                        Toast.makeText(PhoneValidation.this, result.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t)
            {
                dismissProgress();

                if (t instanceof NoConnectivityException )
                    Toast.makeText(PhoneValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the resend cooldown. It disables the send button, freezes the phone input so the code
     * matches the number it was sent to, shows the OTP panel, and restarts SMS consent listening.
     */
    private void lockButton() {
        if (countDownTimer != null) countDownTimer.cancel();

        btn_send_sms.setEnabled(false);
        otp_confirmation_panel.setVisibility(View.VISIBLE);
        phone_input.setReadOnly(true);

        startSmsUserConsent();

        // Counts down 60,000 ms in 1,000 ms ticks. For example, at 45,000 ms left the label gets
        // `Util.secondsToString(45)`. The cast binds before the division, which is harmless at
        // these sizes.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                btn_send_sms_text.setText(Util.secondsToString((int) millisUntilFinished / 1000));
            }

            // When the countdown ends, sending is allowed again and the button label goes back to
            // "send code".
            public void onFinish() {
                btn_send_sms.setEnabled(true);
                phone_input.setReadOnly(false);
                btn_send_sms_text.setText(res.getString(R.string.send_code));
            }

        };
        countDownTimer.start();
    }

    private void startSmsUserConsent() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        // A null sender lets the consent prompt accept a message from any number. Success and
        // failure are both ignored.
        client.startSmsUserConsent(null /* or sender phone number */)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    private void getOtpFromMessage(String message) {
        // `find` returns the first run of six consecutive digits anywhere in the text. For
        // example, "Your code is 482913." gives "482913", and a longer run such as "1234567" gives
        // its first six digits "123456".
        Pattern otpPattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = otpPattern.matcher(message);
        if (matcher.find())
        {
            et_otp.setOtp(matcher.group(0));
            // Submits right after auto-fill, so a recognized code goes through the same validation
            // and server call as a button press.
            validateCode( null );
        }
    }

    /**
     * Wires the receiver that catches the retrieved-SMS broadcast for the consent flow started by
     * `startSmsUserConsent`.
     */
    private void registerBroadcastReceiver()
    {
        smsBroadcastReceiver = new SmsBroadcastReceiver();

        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                // The intent received here is launched with the `ReadOtp` request code, so its
                // result comes back through `onActivityResult`.
                startActivityForResult(intent, ActivityRequestCode.ReadOtp.getActivityRequestCode());
            }

            @Override
            public void onFailure()
            {
            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registering with `SmsRetriever.SEND_PERMISSION` means only broadcasts from a sender
        // holding that permission reach the receiver. It is unregistered in `onDestroy`.
        registerReceiver( smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }



}
