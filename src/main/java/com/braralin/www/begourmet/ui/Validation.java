/*
 * Screen where the signed-in user verifies an account by SMS code and by a 2FA key. onCreate fires
 * two asynchronous requests. GetUserDetails toggles the two check icons from the user's twoFA and
 * smsVerification flags and clears the inputs. Get2FADetails shows the 2FA key and its QR image.
 * The buttons start SendSMS, ConfirmSMS or ConfirmTwoFA, and both confirm calls re-run
 * GetUserDetails on success so the icons follow the server. Every error path shares the one
 * alertDialog field and offers a retry that re-invokes the same method. The lifecycle methods keep
 * ApplicationContext's current-activity pointer aimed at this screen while it is in use.
 */
package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.SMSValidationRequest;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.TwoFAConfirmationRequest;
import com.braralin.www.begourmet.api.TwoFAResponse;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Request callbacks write to the view fields found in onCreate, so those fields must be assigned
 * before any response is handled.
 */
public class Validation extends AppCompatActivity {
    /**
     * One error dialog shared by all five request methods; each error path cancels the dialog held
     * here before building its own, so a new failure replaces the old dialog instead of stacking
     * on it.
     */
    private AlertDialog alertDialog;
    private User              user;
    /**
     * App-wide object holding the current activity; it is read and written in onResume, onPause
     * and clearReferences.
     */
    protected ApplicationContext applicationContext;
    /**
     * Taken in onCreate for the user snapshot, then replaced by a fresh Session in onResume before
     * the location address is read.
     */
    private Session           session;
    /**
     * etSMS supplies the SMS code and etGoogle the 2FA key for the confirm requests; both are
     * emptied whenever GetUserDetails succeeds.
     */
    private EditText etSMS, etGoogle;
    /**
     * Check icons: ivSMS follows smsVerification and iv2FA follows twoFA from the user-details
     * response.
     */
    private ImageView ivSMS, iv2FA;
    /**
     * Cached Resources used for the API base URL and all error strings; the request methods read
     * it as soon as they start.
     */
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the application object to be an ApplicationContext, otherwise a
        // ClassCastException ends onCreate here.
        applicationContext = (ApplicationContext) getApplicationContext();
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_validation);
        session = new Session(this);
        user = session.getUser();

        // res is assigned before the two fetches because both read R.string.ApiURL from it
        // synchronously when they start.
        res = this.getResources();

        // Both requests start before the view fields are looked up. This works only because
        // enqueue hands the responses to callbacks that run after onCreate has assigned etSMS,
        // etGoogle, ivSMS and iv2FA.
        GetUserDetails();
        Get2FADetails();

        etSMS = (EditText)findViewById(R.id.etSMS);
        etGoogle = (EditText)findViewById(R.id.etGoogle);
        iv2FA = (ImageView)findViewById(R.id.iv2FA);
        ivSMS = (ImageView)findViewById(R.id.ivSMS);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });

        LinearLayout btnConfirmGoogle = (LinearLayout)findViewById(R.id.btnConfirmGoogle);
        // The 2FA confirm button sends whatever is typed in etGoogle; nothing checks the text
        // locally first.
        btnConfirmGoogle.setOnClickListener(v -> ConfirmTwoFA());

        LinearLayout btnConfirmSMS = (LinearLayout)findViewById(R.id.btnConfirmSMS);
        btnConfirmSMS.setOnClickListener(v -> ConfirmSMS());

        LinearLayout btnSMS = (LinearLayout) findViewById(R.id.btnSMS);
        // This only asks the server to send a code; the user then types it into etSMS and presses
        // the SMS confirm button.
        btnSMS.setOnClickListener( v -> SendSMS());
    }

    /**
     * Loads the user's verification flags and mirrors them on the icons. It is called from
     * onCreate, after either confirm succeeds, and from its own retry buttons.
     */
    private void GetUserDetails() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Validation.this);

        RetrofitClient client = new RetrofitClient();
        // A fresh UserClient is made from RetrofitClient's client on each call; the headers built
        // just above go with the request.
        UserClient service = RetrofitClient.getClient(Validation.this).create(UserClient.class);
        Call<User> call = service.GetUserDetails(headers);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull retrofit2.Response<User> response) {

                // body() is checked first because it is null for unsuccessful responses; the error
                // branch reads errorBody() instead.
                if (response.body() != null && response.isSuccessful()) {

                    // The flags are nullable Booleans: twoFA true shows iv2FA and false hides it.
                    // A null leaves the icon as it was, either the layout default or the result of
                    // an earlier load.
                    if (response.body().twoFA != null && response.body().twoFA)
                        iv2FA.setVisibility(View.VISIBLE);
                    else if (response.body().twoFA != null)
                        iv2FA.setVisibility(View.GONE);
                    if (response.body().smsVerification != null && response.body().smsVerification)
                        ivSMS.setVisibility(View.VISIBLE);
                    else if (response.body().smsVerification != null)
                        ivSMS.setVisibility(View.GONE);
                    // Clearing both inputs here means a successful confirm, which reloads the
                    // user, also empties the code or key the user typed.
                    etGoogle.setText("");
                    etSMS.setText("");
                } else if (response.errorBody() != null) {

                    // When isAuthenticated reports false, the callback returns at once and builds
                    // no error dialog.
                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    if (!ApiHandler.isAuthenticated(object, Validation.this))
                        return;

                    if (alertDialog != null)
                        alertDialog.cancel();

                    // The server's "message" field is shown when present; otherwise the
                    // connection_lost text is used.
                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(object.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dg, which) -> {
                                dg.cancel();
                                // Try again reissues the whole request with a new call and a new
                                // callback.
                                GetUserDetails();
                            })
                            .setNegativeButton(R.string.close, (dg, which) -> dg.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    // The dialog is shown only while this activity is neither finishing nor
                    // destroyed, because showing a dialog on a finishing window throws; the
                    // dialog is still built either way.
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                // A NoConnectivityException only shows a short toast and offers no retry. Any
                // other failure gets a retry dialog with the fixed connection_lost message.
                if (t instanceof NoConnectivityException)
                    Toast.makeText(Validation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetUserDetails();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }
    /**
     * Loads the 2FA setup data. The plain key goes into tvKey, and the QR image arrives as a
     * Base64 string, optionally in data-URI form, which is decoded into ivTwoFAQrCode.
     */
    private void Get2FADetails() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Validation.this);

        RetrofitClient client = new RetrofitClient();
        UserClient service = RetrofitClient.getClient(Validation.this).create(UserClient.class);
        Call<TwoFAResponse> call = service.GetTwoFA(headers);
        call.enqueue(new Callback<TwoFAResponse>() {
            @Override
            public void onResponse(@NonNull Call<TwoFAResponse> call, @NonNull Response<TwoFAResponse> response) {

                if (response.body() != null && response.isSuccessful()) {

                    // Each field is applied on its own, so a response holding only code or only
                    // qrCode still updates that one view.
                    if (response.body().code != null) {
                        // tvKey is not kept as a field, so it is looked up each time a response
                        // arrives.
                        TextView tvKey = (TextView) findViewById(R.id.tvKey);
                        tvKey.setText(response.body().code);
                    }
                    if (response.body().qrCode != null) {
                        // skip the data URI prefix up to the comma before decoding
                        byte[] decodedBytes = Base64.decode(response.body().qrCode.substring(response.body().qrCode.indexOf(",") + 1), Base64.DEFAULT);
                        // decodeByteArray returns null when the bytes are not an image, and
                        // setImageBitmap(null) then leaves the view with no image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        ImageView ivTwoFAQrCode = (ImageView) findViewById(R.id.ivTwoFAQrCode);
                        ivTwoFAQrCode.setImageBitmap(bitmap);
                    }

                } else if (response.errorBody() != null) {

                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    if (!ApiHandler.isAuthenticated(object, Validation.this))
                        return;

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(object.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dg, which) -> {
                                dg.cancel();
                                // Retry runs the whole fetch again, including decoding the QR
                                // image.
                                Get2FADetails();
                            })
                            .setNegativeButton(R.string.close, (dg, which) -> dg.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<TwoFAResponse> call, @NonNull Throwable t) {
                if (t instanceof NoConnectivityException)
                    Toast.makeText(Validation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                // Inside this lambda, dialog is the alert's DialogInterface
                                // parameter; there is no ProgressDialog in this method.
                                Get2FADetails();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }
    /**
     * Asks the server to send a verification SMS while a non-cancelable progress dialog blocks the
     * screen. Every callback branch dismisses that dialog, including the one with neither a body
     * nor an error body, so it cannot stay up.
     */
    private void SendSMS() {

        ProgressDialog dialog = new ProgressDialog(Validation.this);
        // The progress message is a hard-coded literal, not a string resource.
        dialog.setMessage("Sending SMS!");
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Validation.this);

        RetrofitClient client = new RetrofitClient();
        UserClient service = RetrofitClient.getClient(Validation.this).create(UserClient.class);
        Call<UserResponse> call = service.SendVerificationSMS(headers);
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserResponse> call, @NonNull retrofit2.Response<UserResponse> response) {

                if (response.body() != null && response.isSuccessful()) {
                    // Success only closes the progress dialog; the icons change later, when the
                    // code is confirmed.
                    dialog.dismiss();
                } else if (response.errorBody() != null) {
                    // The progress dialog is dismissed before the authentication check, so it
                    // closes even when that check makes the callback return early.
                    dialog.dismiss();

                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    if (!ApiHandler.isAuthenticated(object, Validation.this))
                        return;

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(object.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dg, which) -> {
                                dg.cancel();
                                // Retry shows a new progress dialog and sends another SMS request.
                                SendSMS();
                            })
                            .setNegativeButton(R.string.close, (dg, which) -> dg.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                } else
                    dialog.dismiss();
            }
            @Override
            public void onFailure(@NonNull Call<UserResponse> call, @NonNull Throwable t) {
                // The progress dialog is dismissed before the failure type is checked, so neither
                // the toast path nor the dialog path leaves it showing.
                dialog.dismiss();
                if (t instanceof NoConnectivityException)
                    Toast.makeText(Validation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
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
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }
    /**
     * Sends the code typed in etSMS to the server. On success it reloads the user details, so
     * ivSMS shows the new smsVerification flag and both inputs are cleared.
     */
    private void ConfirmSMS() {

        ProgressDialog dialog = new ProgressDialog(Validation.this);
        dialog.setMessage("Confirm SMS!");
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Validation.this);

        SMSValidationRequest request = new SMSValidationRequest();
        // The text is taken when the request is built; an empty field is sent as an empty string.
        request.code = etSMS.getText().toString();

        RetrofitClient client = new RetrofitClient();
        UserClient service = RetrofitClient.getClient(Validation.this).create(UserClient.class);
        Call<UserResponse> call = service.ConfirmationSMS(headers, request);
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserResponse> call, @NonNull retrofit2.Response<UserResponse> response) {

                if (response.body() != null && response.isSuccessful()) {
                    dialog.dismiss();
                    // GetUserDetails runs as a separate request; until it returns, the icons still
                    // show the old state.
                    GetUserDetails();
                } else if (response.errorBody() != null) {
                    dialog.dismiss();

                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    if (!ApiHandler.isAuthenticated(object, Validation.this))
                        return;

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(object.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dg, which) -> {
                                dg.cancel();
                                // Retry re-reads etSMS, so the user can correct the code before
                                // pressing Try again.
                                ConfirmSMS();
                            })
                            .setNegativeButton(R.string.close, (dg, which) -> dg.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                } else
                    dialog.dismiss();
            }
            @Override
            public void onFailure(@NonNull Call<UserResponse> call, @NonNull Throwable t) {
                // The progress dialog is dismissed first so a blocked screen cannot outlive the
                // failed call.
                dialog.dismiss();
                if (t instanceof NoConnectivityException)
                    Toast.makeText(Validation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                ConfirmSMS();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }
    /**
     * Sends the key typed in etGoogle to the server. On success it reloads the user details, so
     * iv2FA reflects the new twoFA flag; error handling mirrors ConfirmSMS.
     */
    private void ConfirmTwoFA() {

        ProgressDialog dialog = new ProgressDialog(Validation.this);
        dialog.setMessage("Confirm TwoFA!");
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Validation.this);

        TwoFAConfirmationRequest request = new TwoFAConfirmationRequest();
        // The key is read from the field when the request is built; an empty field is sent as an
        // empty string.
        request.key = etGoogle.getText().toString();

        RetrofitClient client = new RetrofitClient();
        UserClient service = RetrofitClient.getClient(Validation.this).create(UserClient.class);
        Call<UserResponse> call = service.ConfirmationTwoFA(headers, request);
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserResponse> call, @NonNull retrofit2.Response<UserResponse> response) {

                if (response.body() != null && response.isSuccessful()) {
                    dialog.dismiss();
                    // Success triggers the reload that updates iv2FA and clears both inputs.
                    GetUserDetails();
                } else if (response.errorBody() != null) {
                    dialog.dismiss();

                    JSONObject object = ApiHandler.getJsonObject(response.errorBody());
                    if (!ApiHandler.isAuthenticated(object, Validation.this))
                        return;

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(object.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dg, which) -> {
                                dg.cancel();
                                // Retry re-reads etGoogle, so an edited key is sent on the next
                                // attempt.
                                ConfirmTwoFA();
                            })
                            .setNegativeButton(R.string.close, (dg, which) -> dg.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                } else
                    dialog.dismiss();
            }
            @Override
            public void onFailure(@NonNull Call<UserResponse> call, @NonNull Throwable t) {
                dialog.dismiss();
                if (t instanceof NoConnectivityException)
                    Toast.makeText(Validation.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(Validation.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                // dialog here is the alert's parameter, not the ProgressDialog
                                // already dismissed above.
                                ConfirmTwoFA();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (!Validation.this.isFinishing() && !Validation.this.isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Registers this screen as the current activity each time it returns to the foreground;
        // the registration is made before super.onResume.
        applicationContext.setCurrentActivity(Validation.this);
        super.onResume();

        // A new Session is built on each resume before the location is read; the field then holds
        // this instance.
        session = new Session(Validation.this);

        TextView tvLocation = findViewById(R.id.tvLocation);
        // The location text is set only when it is non-null and non-empty; otherwise tvLocation
        // keeps the layout text or the value set on an earlier resume.
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals(""))
            tvLocation.setText(session.getLocationAddress());
    }
    @Override
    protected void onPause() {
        // Pausing re-registers this screen rather than clearing it; the next screen's onResume
        // runs after this and replaces the pointer.
        applicationContext.setCurrentActivity(Validation.this);
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // References are cleared before super.onDestroy runs.
        clearReferences();
        super.onDestroy();
    }
    private void clearReferences() {
        // The pointer is cleared only if it still names this screen. Example: opening screen B
        // runs this onPause (pointer = this), then B.onResume (pointer = B), so destroying this
        // screen later leaves B registered.
        if (this.equals(applicationContext.getCurrentActivity())) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }
}
