/*
 * Lets the user ask for an email verification code and then submit it with the address to confirm
 * that address. sendCode asks the server to send a code to the typed address and, on success,
 * locks the send button for a 60-second countdown. validateCode checks the fields locally, then
 * posts address and code; on success the session user's email is replaced with the one the server
 * returns and the screen closes. Both requests show a progress indicator and dismiss it in every
 * callback. Destroying the screen stores false under "email_validation_display" in the default
 * shared preferences.
 */
package com.braralin.www.begourmet.ui.user;

import android.app.AlertDialog;
import android.content.Context;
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
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailValidation extends BaseActivity {

    private Resources res;

    private EditText et_validation_code;
    private EditText email_input;
    private RelativeLayout btn_send_email;
    /**
     * Kept so that starting a new countdown can cancel one that is still running.
     */
    private CountDownTimer countDownTimer;
    private TextView btn_send_email_text;
    private Context cxt = this;
    private String token;
    private User user;
    private Session session;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_validation);
        res = getResources();
        session = new Session(cxt);
        et_validation_code = findViewById(R.id.et_validation_code);
        email_input = findViewById(R.id.email_input);
        btn_send_email = findViewById(R.id.btn_send_email);
        btn_send_email_text = findViewById(R.id.btn_send_email_text);
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        // Pre-fills the address from the session user when one exists.
        user = session.getUser();
        if (user != null) {
            email_input.setText(user.email);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the session on each resume; the user pre-filled in onCreate was read from the
        // earlier session.
        session = new Session(this);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // apply writes the flag asynchronously, so destroy does not wait on disk.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putBoolean("email_validation_display",false).apply();

    }

    /**
     * Takes a View so it can serve as a click handler; nothing is sent unless every local check
     * passes.
     */
    public void validateCode(View v) {
        if (!isValid()) {
            return;
        }
        checkCode();
    }

    private void checkCode() {

        // Each callback below calls dismissProgress first, so the indicator closes on success,
        // error and failure alike.
        showProgress("", "Loading...");

        UserClient apiService = new RetrofitClient().getClient(EmailValidation.this).create(UserClient.class);

        Map<String, String> authHeader = ApiHandler.getAuthorizeHeader(EmailValidation.this);

        // The request entity is written fully qualified because it shares its simple name with
        // this activity.
        com.braralin.www.begourmet.api.entities.EmailValidation userReq = new com.braralin.www.begourmet.api.entities.EmailValidation();
        userReq.email = email_input.getText().toString();
        userReq.verificationCode = et_validation_code.getText().toString();

        Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.EmailValidation, CustomDialog>> call = apiService.ValidateEmail(authHeader, userReq);
        call.enqueue(new Callback<BaseDialogResponse<com.braralin.www.begourmet.api.entities.EmailValidation, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.EmailValidation, CustomDialog>> call, Response<BaseDialogResponse<com.braralin.www.begourmet.api.entities.EmailValidation, CustomDialog>> response) {

                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {


                    // With no user in the session nothing is stored, but the screen still
                    // finishes.
                    if (user != null) {
                        user.email = response.body().payload.email;
                        session.setUser(user);
                    }
                    EmailValidation.this.finish();

                } else {
                    if (response.errorBody() != null) {
                        JSONObject errorMessage = ApiHandler.getJsonObject(response.errorBody());
                        // Handles authentication errors itself; otherwise the server's message for a
                        // rejected code is shown.
                        if (ApiHandler.isAuthenticated(errorMessage, EmailValidation.this))
                            Toast.makeText(EmailValidation.this, errorMessage.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<com.braralin.www.begourmet.api.entities.EmailValidation, CustomDialog>> call, Throwable t) {
                dismissProgress();
                // Failures other than lost connectivity only close the progress indicator and show
                // no message.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(EmailValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks run in order and the first failure returns false: the panel's required fields, then a
     * blank email, then a blank code, with the last two each showing their own toast.
     */
    private boolean isValid() {
        if (!Util.checkFieldsRequired((LinearLayout) findViewById(R.id.ll_validation_panel)))
            return false;

        if (email_input.getText() == null || email_input.getText().toString() == null || email_input.getText().toString().equals("")) {
            Toast.makeText(EmailValidation.this, res.getString(R.string.email_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (et_validation_code.getText().toString().equals("")) {
            Toast.makeText(EmailValidation.this, res.getString(R.string.verification_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler and starts the send request.
     */
    public void sendCode(View v) {
        sendCodeLoggedUser();
    }

    private void sendCodeLoggedUser() {
        showProgress("", "Loading...");

        Map<String, String> authHeader = ApiHandler.getAuthorizeHeader(cxt);
        com.braralin.www.begourmet.api.entities.EmailValidation userReq = new com.braralin.www.begourmet.api.entities.EmailValidation();
        // Only the address is filled in; the verification code stays unset for this request.
        userReq.email = email_input.getText().toString();
        Call<BaseResponse> call = new RetrofitClient().getClient(cxt).create(UserClient.class).CheckEmail(
                authHeader,
                userReq
        );
        call.enqueue(new Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button usable.
                    lockButton();

                } else {

                    if (response.errorBody() != null) {

                        JSONObject errorMessage = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(errorMessage, EmailValidation.this))
                            Toast.makeText(EmailValidation.this, errorMessage.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {

                dismissProgress();

                // Other failures close the progress indicator without any message.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(EmailValidation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Cancels any running countdown before starting a new one, so two timers never update the
     * label at once. The button stays disabled for 60,000 ms with a tick each second and is
     * re-enabled, with its label restored, in onFinish.
     */
    private void lockButton() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        btn_send_email.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long timeMillis) {
                // The cast applies before the division, so 59,400 ms becomes 59 seconds; values up
                // to 60,000 fit an int.
                btn_send_email_text.setText(Util.secondsToString((int) timeMillis / 1000));
            }

            @Override
            public void onFinish() {
                btn_send_email.setEnabled(true);
                btn_send_email_text.setText(res.getString(R.string.send_code));
            }
        }.start();
    }
}
