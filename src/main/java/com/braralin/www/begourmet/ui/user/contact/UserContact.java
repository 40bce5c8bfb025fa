/*
 * Lets the signed-in user name a contact and confirm its phone with an SMS code, then returns the
 * confirmed contact to the calling screen. sendCode asks the server (CheckPhone) to send a code;
 * on success lockButton reveals the code panel, freezes the inputs and runs a 60-second resend
 * countdown. The code is typed, or read through the SMS User Consent flow: the registered receiver
 * launches the consent screen, onActivityResult pulls six digits from the message and calls
 * validateCode. validateCode checks the fields, copies name and phone into userContact and
 * checkCode posts it; a successful reply is wrapped in a binder and set as the result before the
 * screen finishes.
 */
package com.braralin.www.begourmet.ui.user.contact;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.components.EditTextOtp;
import com.braralin.www.begourmet.ui.components.PhoneInput;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserContact extends BaseActivity {

    private Context cxt = this;
    private Resources res;
    /**
     * Gives access to the stored user; recreated in onResume so later changes to the stored user
     * are picked up.
     */
    private Session session;

    private EditText et_contact_name;
    private PhoneInput phone_input;
    private EditTextOtp et_otp;
    private LinearLayout otp_confirmation_panel;

    private RelativeLayout btn_send_sms;
    private TextView btn_send_sms_text;

    private User user;
    /**
     * The entity type has the same simple name as this activity, so it is written fully qualified
     * throughout.
     */
    private com.braralin.www.begourmet.api.entities.UserContact userContact;

    /**
     * First the stored user's phone, then replaced by the input's value each time a code is
     * requested; isValid and validateCode read this field, not the input.
     */
    private FormattedPhone formattedPhone;

    private CountDownTimer countDownTimer;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_contact);
        res = getResources();

        session = new Session(cxt);

        et_contact_name = (EditText) findViewById(R.id.et_contact_name);
        phone_input = (PhoneInput) findViewById(R.id.phone_input);

        btn_send_sms = (RelativeLayout) findViewById(R.id.btn_send_sms);
        btn_send_sms_text = (TextView) findViewById(R.id.btn_send_sms_text);

        et_otp = (EditTextOtp) findViewById(R.id.et_otp);

        otp_confirmation_panel = (LinearLayout) findViewById(R.id.otp_confirmation_panel);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener((View v) ->
        {
            finish();
        });

        // An existing contact may be passed in to be updated; otherwise validateCode creates a new
        // one.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("userContact") instanceof ObjectWrapperForBinder) {
            userContact = ((com.braralin.www.begourmet.api.entities.UserContact) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("userContact")).getData());
        }

        user = session.getUser();

        if (user != null)
            et_contact_name.setText(user.getFullName());

        // The same FormattedPhone object as the stored user's is kept here, so changes made to it
        // later also reach user.formattedPhone.
        if (user != null && user.formattedPhone != null) {
            formattedPhone = user.formattedPhone;
            phone_input.setPhone(formattedPhone);
        }

        // Consent listening starts here and again each time a code is sent.
        startSmsUserConsent();

        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        session = new Session(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy; the null check covers an onCreate that stopped
        // before registering.
        if (smsBroadcastReceiver != null) unregisterReceiver(smsBroadcastReceiver);
        super.onDestroy();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Resets the "phone_validation_display" preference flag whenever this screen is destroyed.
        sharedPreferences.edit().putBoolean("phone_validation_display", false).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the consent result is handled; when the user declines, the result is not OK and the
        // code must be typed.
        if (requestCode == ActivityRequestCode.ReadOtp.getActivityRequestCode()) {
            if (resultCode == RESULT_OK && data != null) {
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                getOtpFromMessage(message);
            }
        }
    }
    /**
     * Used both as a layout click handler and from getOtpFromMessage with a null view; the view is
     * never read.
     */
    public void validateCode(View view) {

        if (!isValid())
            return;

        if (userContact == null)
            userContact = new com.braralin.www.begourmet.api.entities.UserContact();

        userContact.name = et_contact_name.getText().toString();
        // Holds the input's value from the last sendCode, or the stored user's phone when no code
        // was requested in this session.
        userContact.formattedPhone = formattedPhone;

        checkCode();
    }

    /**
     * Relies on validateCode having set userContact and a non-null formattedPhone first.
     */
    private void checkCode() {
        showProgress("", "Loading...");

        RetrofitClient retroFitClient = new RetrofitClient();
        UserClient userClient = retroFitClient.getClient(this).create(UserClient.class);

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        // Writes the code onto the shared FormattedPhone object, so it also lands on
        // formattedPhone and, when that came from the session, on the user's phone object.
        userContact.formattedPhone.verificationCode = et_otp.getOtp();

        Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.UserContact, CustomDialog>> validatePhoneCall = userClient.UserContactValidatePhone(headers, userContact);
        validatePhoneCall.enqueue(new Callback<BaseDialogResponse<com.braralin.www.begourmet.api.entities.UserContact, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.UserContact, CustomDialog>> call, Response<BaseDialogResponse<com.braralin.www.begourmet.api.entities.UserContact, CustomDialog>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // If phone is validated
                    userContact = response.body().payload;

                    //If the user's phone is not validated but matches the validated contact phone, the user's phone is marked as valid too.
                    if (user != null && userContact != null && user.formattedPhone != null && !user.formattedPhone.isValid && userContact.phone != null && user.phone != null && user.phone.equals(userContact.phone)) {
                        // Only the session copy is updated, so screens that read the stored user
                        // later see the phone as valid.
                        user.formattedPhone.isValid = true;
                        session.setUser(user);
                    }

                    // The launching intent is reused as result data, with a result code from
                    // ActivityRequestCode rather than RESULT_OK.
                    Intent intent = getIntent();
                    Bundle bextras = new Bundle();

                    bextras.putBinder("userContact", new ObjectWrapperForBinder(userContact));
                    intent.putExtras(bextras);

                    setResult(ActivityRequestCode.UserContact.getActivityRequestCode(), intent);

                    UserContact.this.finish();

                } else if (response.errorBody() != null) {
                    JSONObject json_error = ApiHandler.getJsonObject(response.errorBody());
                    // Server validation errors show the server message while the session is valid.
                    if (ApiHandler.isAuthenticated(json_error, UserContact.this)) {
                        Toast.makeText(UserContact.this, json_error.optString("message", UserContact.this.getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.UserContact, CustomDialog>> call, Throwable t) {
                dismissProgress();
                // Only NoConnectivityException shows a toast; other failures just dismiss the
                // progress.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(UserContact.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: required fields in ll_validation_panel,
     * phone, calling code, then the code only while the code panel is shown; before any code is
     * sent the panel is hidden, so an empty code passes.
     */
    private boolean isValid() {
        LinearLayout ll_validation_panel = (LinearLayout) findViewById(R.id.ll_validation_panel);
        if (!Util.checkFieldsRequired(ll_validation_panel))
            return false;
        if (formattedPhone == null) {
            Toast.makeText(this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (formattedPhone.phone == null || formattedPhone.phone.equals("")) {
            Toast.makeText(this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (formattedPhone.callingCode == null || formattedPhone.callingCode.equals("")) {
            Toast.makeText(this, res.getString(R.string.calling_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        // isShown is true only when the panel and all its ancestors are visible.
        if (otp_confirmation_panel.isShown() && !et_otp.isValid()) {
            Toast.makeText(this, res.getString(R.string.verification_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    public void sendCode(View v) {
        // Only the contact name is checked before sending; the phone is checked later, in isValid.
        if (et_contact_name.getText().toString() == null || et_contact_name.getText().toString().equals("")) {
            Toast.makeText(this, res.getString(R.string.user_contact_contact_name_mandatory), Toast.LENGTH_SHORT).show();
        } else {
            sendCodeLoggedUser();
        }
    }

    private void sendCodeLoggedUser() {
        // Takes the phone from the input now; this value is what validateCode later sends.
        formattedPhone = phone_input.getPhone();

        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retroFitClient = new RetrofitClient();
        UserClient userClient = retroFitClient.getClient(cxt)
                .create(UserClient.class);
        Call<BaseResponse> checkPhoneCall = userClient.CheckPhone(headers, formattedPhone);
        checkPhoneCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // Only a successful CheckPhone reply unlocks code entry and starts the
                    // countdown.
                    lockButton();
                } else if (response.errorBody() != null) {
                    JSONObject json_error = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(json_error, UserContact.this)) {
                        Toast.makeText(UserContact.this, json_error.optString("message", UserContact.this.getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(UserContact.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void lockButton() {

        // A running countdown is cancelled first so two timers never write to the button label.
        if (countDownTimer != null) countDownTimer.cancel();
        btn_send_sms.setEnabled(false);

        otp_confirmation_panel.setVisibility(View.VISIBLE);
        // The name stays disabled after the countdown ends, while onFinish unlocks the phone input
        // and the send button again.
        et_contact_name.setEnabled(false);
        phone_input.setReadOnly(true);
        startSmsUserConsent();

        // Runs 60 seconds with a tick each second, and each tick shows the remaining time on the
        // button.
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The int cast applies before the division; e.g. 45500 ms left gives 45500 / 1000
                // = 45 seconds.
                btn_send_sms_text.setText(Util.secondsToString((int) millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                btn_send_sms.setEnabled(true);
                phone_input.setReadOnly(false);
                btn_send_sms_text.setText(res.getString(R.string.send_code));
            }

        }.start();
    }

    private void startSmsUserConsent() {
        // A null sender accepts a message from any sender; both listeners are empty, so a failure
        // to start consent passes silently.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        //We can add sender phone number or leave it blank
        client.startSmsUserConsent(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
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
    private void getOtpFromMessage(String message) {
        // The empty alternative matches at any position, so the first run of six digits is taken;
        // in "Code 1234567" the match is "123456".
        Pattern otpPattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = otpPattern.matcher(message);
        if (matcher.find()) {
            et_otp.setOtp(matcher.group(0));
            // Submits at once with a null view; isValid still runs and shows a toast when a field
            // is missing.
            validateCode(null);
        }

    }

    /**
     * The receiver hands over the consent intent, which is launched with the ReadOtp request code
     * so onActivityResult can read the message.
     */
    private void registerBroadcastReceiver() {
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, ActivityRequestCode.ReadOtp.getActivityRequestCode());
            }

            @Override
            public void onFailure() {}
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registering with SmsRetriever.SEND_PERMISSION limits delivery to broadcasts from senders
        // holding that permission.
        registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }


}
