/*
 * Lets the signed-in user change their password by entering the current one and the new one twice.
 * The button disables itself, then ChangePasswordMethod checks that the two new entries match. On
 * a mismatch it shows an alert and re-enables the button. Otherwise it passes both passwords
 * through Encrypt.EncryptMethod and posts them with the authorization header. The screen closes on
 * success, while errors show a retry dialog through the shared alertDialog field and re-enable the
 * button.
 */
package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ChangePasswordRequest;
import com.braralin.www.begourmet.api.ChangePasswordResponse;
import com.braralin.www.begourmet.api.Encrypt;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChangePassword extends AppCompatActivity {

    /**
     * Holds at most one error dialog; each new one cancels the previous.
     */
    private AlertDialog alertDialog;
    private Resources res;
    private Session session;
    private User user;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatPassword;
    /**
     * Kept as a field so the asynchronous callbacks can re-enable it.
     */
    private Button btnChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        res = getResources();
        session = new Session(this);

        btnChangePassword=(Button) findViewById(R.id.btnChangePassword);
        oldPassword = (EditText) findViewById(R.id.tvOldPassword);
        newPassword = (EditText)findViewById(R.id.tvNewPassword);
        repeatPassword = (EditText)findViewById(R.id.tvNewRepeatPassword);
        btnChangePassword.setOnClickListener(
                v -> {
                    String sOldPassword = oldPassword.getText().toString();
                    String sNewPassword = newPassword.getText().toString();
                    String sRepeatPassword= repeatPassword.getText().toString();
                    // Disabled before the call so a second tap cannot start another request while
                    // one is pending; ChangePasswordMethod turns it back on after a mismatch, a
                    // success or an error response.
                    btnChangePassword.setEnabled(false);
                    ChangePasswordMethod(sOldPassword,sNewPassword,sRepeatPassword);
                });

        // A null first or last name is treated as empty, so a user with a first name and no last
        // name gets the greeting "Hello", the first name and a trailing space.
        user = new Session(this).getUser();
        TextView name = (TextView) findViewById(R.id.tvName);
        name.setText("Hello " + ((user.firstName != null)? user.firstName : "" )+ " "+  ((user.lastName != null)? user.lastName : ""));

        LinearLayout btnBack = (LinearLayout) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume; the location label changes only when a non-empty address is
        // stored.
        session = new Session(this);

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        if(session.getLocationAddress() !=null && !session.getLocationAddress().equals(""))
        {tvLocation.setText(session.getLocationAddress());}

    }

    /**
     * Only the two new entries are compared here, with no length or empty checks, so two empty new
     * entries count as a match and are sent; the current password is passed on for the request.
     */
    public void ChangePasswordMethod(String oldPassword, String newPassword, String repeatNewPassword)
    {
        // The comparison is exact and case-sensitive, so "abc" and "ABC" count as a mismatch and
        // the request is not sent.
        if(!newPassword.equals(repeatNewPassword))
        {
            if (alertDialog != null) alertDialog.cancel();
            alertDialog = new AlertDialog.Builder(ChangePassword.this)
                    .setTitle(res.getString(R.string.something_went_wrong))
                    .setMessage("The new password and repeat password does not match!")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            alertDialog.show();
            btnChangePassword.setEnabled(true);
        }
        else {
            // Both passwords are transformed the same way before sending; the repeat entry is used
            // only for the check above and never leaves the device.
            String sOldPassword = Encrypt.EncryptMethod(oldPassword);
            String sNewPassword = Encrypt.EncryptMethod(newPassword);

            ChangePasswordRequest passwordRequest = new ChangePasswordRequest();
            passwordRequest.currentPassword = sOldPassword;
            passwordRequest.newPassword= sNewPassword;

            // A new Retrofit instance is built on each attempt from the ApiURL resource, the same
            // way AddressAdding loads countries.
            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create());
            Map<String, String> header = ApiHandler.getAuthorizeHeader(this);
            Retrofit retrofit = builder.build();
            UserClient client = retrofit.create(UserClient.class);
            Call<ChangePasswordResponse> call = client.ChangePassword(header,passwordRequest);
            call.enqueue(new Callback<ChangePasswordResponse>() {
                @Override
                public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                    // The button is re-enabled before finish, so it is usable again if the
                    // activity is shown again.
                    if (response.body() != null && response.isSuccessful()) {
                        btnChangePassword.setEnabled(true);
                        finish();
                    }
                    else if (response.errorBody() != null) {
                        JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                        // A dialog appears only when isAuthenticated returns true, but the button
                        // is re-enabled after this branch either way.
                        if (ApiHandler.isAuthenticated(error, ChangePassword.this)) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(ChangePassword.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // The retry passes the raw strings again, so the match
                                        // check and the encryption run again before the new
                                        // request.
                                        ChangePasswordMethod(oldPassword,newPassword,repeatNewPassword);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // Not shown once the user has left the screen.
                            if (!isFinishing()) alertDialog.show();
                        }
                        btnChangePassword.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {

                    // Every failure, connectivity or otherwise, gets the same connection-lost
                    // dialog with a retry, unlike AddressAdding, which shows a toast for lost
                    // connectivity.
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(ChangePassword.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                ChangePasswordMethod(oldPassword,newPassword,repeatNewPassword);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    // Shown only while the activity is not finishing; the button is re-enabled in
                    // both cases.
                    if (!isFinishing()) alertDialog.show();
                    btnChangePassword.setEnabled(true);
                }
            });
        }
    }
}
