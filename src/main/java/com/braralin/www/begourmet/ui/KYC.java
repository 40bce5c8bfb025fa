/*
 * Screen where a signed-in user confirms a phone number and an email address. On creation it
 * fetches the user's stored phone and email to prefill the two fields, and in parallel fetches the
 * user's tiers to decide which rows already show a verified check icon. Send buttons ask the
 * server to deliver a code by SMS or email. Confirm buttons post the typed code with the number or
 * address, and a success swaps that row for its check icon. Every request follows one pattern:
 * authorized headers, an asynchronous Retrofit call, and error handling through the shared
 * alertDialog field with a retry that reruns the same method.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Email;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Phone;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.Tier;
import com.braralin.www.begourmet.api.TierDetailElement;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.TierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Activity behind the verification screen. Its network methods use Retrofit's enqueue, so each
 * result arrives later in a callback. Retrofit on Android runs those callbacks on the main thread,
 * so they can touch views directly.
 */
public class KYC extends BaseActivity {
    /**
     * Application object cast in onCreate. The lifecycle methods use it to record which activity
     * is current, so clearReferences can tell whether this screen still holds that slot.
     */
    protected ApplicationContext applicationContext;

    /**
     * Replaced with a fresh Session on every onResume.
     */
    private Session session;
    private Resources res;
    /**
     * Read once from the session in onCreate.
     */
    private User user;
    /**
     * Fields shared with the callbacks. Phone and email are prefilled by GetUserDetails and read
     * by every send and validate call. The two code fields are read only by the validate methods.
     */
    private EditText phoneNumber,emailAddress,smsCode,emailCode;
    /**
     * The one dialog this screen tracks. Each error path cancels the previous dialog before
     * building a new one, so repeated failures do not stack dialogs.
     */
    private AlertDialog alertDialog;
    /**
     * Last non-empty tier list received by PopulateDetails. It is replaced on each successful,
     * non-empty response.
     */
    private List<Tier> tiers;
    private Uri selectedImage;
    private static final int PICK_IMAGE = 1;
    private ImageView ivID;
    /**
     * Sets the layout before any findViewById. It looks up the four text fields before starting
     * GetUserDetails, because that method's callback writes into them. It then wires the buttons
     * and starts PopulateDetails. The two fetches run concurrently and may finish in either order.
     * They touch separate views (the input fields versus the verification rows), so the order does
     * not matter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the application object to be an ApplicationContext; any other type throws
        // ClassCastException here.
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_kyc);
        res = getResources();
        session = new Session(this);
        user = session.getUser();
        phoneNumber = findViewById(R.id.etPhoneNumber);
        emailAddress = findViewById(R.id.etEmailAddress);
        smsCode = findViewById(R.id.etSMS);
        emailCode = findViewById(R.id.etEmail);
        GetUserDetails();
        LinearLayout llSMS = findViewById(R.id.btnSMS);
        LinearLayout llEmail = findViewById(R.id.btnEmail);
        LinearLayout llConfirmSMS = findViewById(R.id.btnConfirmSMS);
        LinearLayout llConfirmEmail = findViewById(R.id.btnConfirmEmail);
        Button buttonBack = findViewById(R.id.btnBack);
        // Send buttons only request a code; the confirm buttons below post the code the user
        // typed. Each click reads the field text at that moment, not at creation.
        llSMS.setOnClickListener(view -> SendSMS());

        llEmail.setOnClickListener(view -> SendEmail());

        llConfirmSMS.setOnClickListener(view -> ValidatePhone());

        llConfirmEmail.setOnClickListener(view -> ValidateEmail());

        // Back closes this screen; onDestroy then runs clearReferences.
        buttonBack.setOnClickListener(view -> finish());
        PopulateDetails();

    }

    /**
     * Asks the server to send a verification code to the address currently in the email field. A
     * progress indicator shows until either callback dismisses it. On success nothing else on
     * screen changes; confirming the code is a separate step.
     */
    private void SendEmail() {
        showProgress("","Sending email!");
        // Authorization headers come from ApiHandler for this context and go with every call made
        // on this screen.
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        TierClient client = RetrofitClient.getClient(this).create(TierClient.class);
        Call<UserResponse> request = client.SendEmail(headers,emailAddress.getText().toString());
        request.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();
                // Any non-2xx status or an empty body counts as failure. A dialog appears only
                // when an error body exists and ApiHandler.isAuthenticated returns true for it;
                // otherwise nothing is shown beyond dismissing progress.
                if (response.body() == null || !response.isSuccessful()) {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            // Cancelling first keeps a single tracked dialog, since the field is
                            // overwritten with the new one right after.
                            if (alertDialog !=null) alertDialog.cancel();
                            // The message comes from the error body's message key, falling back to
                            // the connection-lost string when the key is absent. Try again calls
                            // SendEmail again, which shows progress and re-reads the email field.
                            // The dialog is not cancelable, so the user must pick a button.
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        SendEmail();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            // Skips showing while the activity is finishing, because the response
                            // can arrive after the user has left the screen.
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                dismissProgress();
                // A connectivity failure gets a short toast and no retry. Any other throwable gets
                // the retry dialog with the fixed connection-lost message.
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                SendEmail();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }

    /**
     * Same flow as SendEmail for the phone field: it requests that a code be sent by SMS. Success,
     * error and retry handling are identical, except that a retry calls SendSMS with the phone
     * field's current text.
     */
    private void SendSMS() {
        showProgress("","Sending SMS!");
        String baseurl = res.getString(R.string.ApiURL);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseurl).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        TierClient client = RetrofitClient.getClient(this).create(TierClient.class);
        Call<UserResponse> request = client.SendPhone(headers,phoneNumber.getText().toString());
        request.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();
                // Non-2xx or empty-body replies get a dialog only when there is an error body that
                // ApiHandler.isAuthenticated accepts.
                if (response.body() == null || !response.isSuccessful()) {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            if (alertDialog !=null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        SendSMS();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                dismissProgress();
                // Connectivity failures toast without retry; other failures offer the retry
                // dialog.
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                SendSMS();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }

    /**
     * Posts the typed SMS code together with the phone number as a Phone body. A successful reply
     * hides the llSms row and shows the ivSMS check icon, the same state PopulateDetails sets for
     * a verified phone. The views are looked up inside the callback rather than kept in fields.
     */
    private void ValidatePhone(){
        showProgress("","Validating phone!");
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        Phone phone = new Phone();
        // Both values are read now. A retry builds a fresh Phone from whatever the fields hold at
        // that time.
        phone.code = smsCode.getText().toString();
        phone.phone = phoneNumber.getText().toString();
        RetrofitClient retrofitClient = new RetrofitClient();
        TierClient client = RetrofitClient.getClient(this).create(TierClient.class);
        Call<UserResponse> request = client.ValidatePhone(headers,phone);
        request.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();
                // Success needs both a 2xx status and a non-null body. A 2xx reply with an empty
                // body falls to the else branch, where Retrofit gives no error body, so no dialog
                // appears.
                if (response.body() != null && response.isSuccessful()) {
                    LinearLayout llSMS = findViewById(R.id.llSms);
                    ImageView ivSMS = findViewById(R.id.ivSMS);
                    llSMS.setVisibility(View.GONE);
                    ivSMS.setVisibility(View.VISIBLE);
                }
                else {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            if (alertDialog !=null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        // Retrying re-sends the code and number as they stand in
                                        // the fields at the moment of the tap.
                                        ValidatePhone();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                dismissProgress();
                // Connectivity failures only toast; other failures offer a retry that reruns the
                // whole validation.
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                ValidatePhone();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }

    /**
     * Email counterpart of ValidatePhone. It posts the emailed code with the address as an Email
     * body. On success it hides the llEmail row and shows the ivEmail check icon.
     */
    private void ValidateEmail(){
        showProgress("","Validating email!");
        String baseurl = res.getString(R.string.ApiURL);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseurl).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        Email email = new Email();
        email.code = emailCode.getText().toString();
        email.email = emailAddress.getText().toString();
        RetrofitClient retrofitClient = new RetrofitClient();
        TierClient client = RetrofitClient.getClient(this).create(TierClient.class);
        Call<UserResponse> request = client.ValidateEmail(headers,email);
        request.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // The local names llSMS and ivSMS here hold the email row and icon.
                    LinearLayout llSMS = findViewById(R.id.llEmail);
                    ImageView ivSMS = findViewById(R.id.ivEmail);
                    llSMS.setVisibility(View.GONE);
                    ivSMS.setVisibility(View.VISIBLE);
                }
                else {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            if (alertDialog !=null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        ValidateEmail();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                dismissProgress();
                // Same toast-or-retry split as the other methods; a retry calls ValidateEmail
                // again.
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                ValidateEmail();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }
    /**
     * Fetches the user record and copies its phone and email into the input fields. Unlike the
     * send and validate methods, it shows no progress indicator and dismisses none. Errors use the
     * same dialog and retry pattern, where a retry calls GetUserDetails again.
     */
    private void GetUserDetails() {
        String baseurl = res.getString(R.string.ApiURL);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseurl).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient client = RetrofitClient.getClient(this).create(UserClient.class);
        Call<User> request = client.GetUserDetails(headers);
        request.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                if (response.body() != null && response.isSuccessful()) {
                    // Each value is copied only when non-null. For a body with a phone but a null
                    // email, only the phone field is filled and the email field keeps its text.
                    if (response.body().phone != null){
                        phoneNumber.setText(response.body().phone);
                    }
                    if (response.body().email != null){
                        emailAddress.setText(response.body().email);
                    }
                }
                else {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            if (alertDialog !=null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        GetUserDetails();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            // There is no progress to dismiss here; the same toast-or-retry split applies.
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                GetUserDetails();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }
    /**
     * Fetches the user's tiers and sets the two verification rows from any tier titled Account. An
     * empty list, or a list with no Account tier, leaves both rows as the layout set them. If
     * several Account tiers come back, each is applied in list order, so the last one decides
     * every view it touches.
     */
    private void PopulateDetails() {
        String baseurl = res.getString(R.string.ApiURL);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseurl).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        TierClient client = RetrofitClient.getClient(this).create(TierClient.class);
        Call<List<Tier>> request = client.GetUserTier(headers);
        request.enqueue(new Callback<List<Tier>>() {
            @Override
            public void onResponse(Call<List<Tier>> call, Response<List<Tier>> response) {

                if (response.body() != null && response.isSuccessful()) {
                    // An empty list changes nothing on screen and does not replace tiers.
                    if (response.body().size() > 0){
                        tiers = response.body();
                        for (Tier tier:tiers) {
                            // Titles and statuses are matched exactly and case-sensitively.
                            // Calling equals on tier.title and switching on tier.status both need
                            // non-null strings; a null in either throws NullPointerException
                            // inside the callback.
                            if (tier.title.equals("Account")){
                                switch (tier.status) {
                                    // A fully verified account hides both request rows and shows
                                    // both check icons.
                                    case "Verified":
                                        LinearLayout llSMS = findViewById(R.id.llSms);
                                        ImageView ivSMS = findViewById(R.id.ivSMS);
                                        llSMS.setVisibility(View.GONE);
                                        ivSMS.setVisibility(View.VISIBLE);
                                        LinearLayout llEmail = findViewById(R.id.llEmail);
                                        ImageView ivEmail = findViewById(R.id.ivEmail);
                                        llEmail.setVisibility(View.GONE);
                                        ivEmail.setVisibility(View.VISIBLE);
                                        break;
                                    // Unverified shows both request rows and hides both icons,
                                    // undoing any earlier change made on this screen.
                                    case "Unverified":
                                        LinearLayout llSMSU = findViewById(R.id.llSms);
                                        ImageView ivSMSU = findViewById(R.id.ivSMS);
                                        llSMSU.setVisibility(View.VISIBLE);
                                        ivSMSU.setVisibility(View.GONE);
                                        LinearLayout llEmailU = findViewById(R.id.llEmail);
                                        ImageView ivEmailU = findViewById(R.id.ivEmail);
                                        llEmailU.setVisibility(View.VISIBLE);
                                        ivEmailU.setVisibility(View.GONE);
                                        break;
                                    // Any other status checks each detail element on its own.
                                    // Example: elements Phone/Verified and Email/Unverified hide
                                    // the SMS row and show its icon, while the email row keeps its
                                    // current state. Elements that are not Verified change
                                    // nothing.
                                    default:
                                        for (TierDetailElement tierDetailElement : tier.tierDetailElements) {
                                            if (tierDetailElement.title.equals("Phone") && tierDetailElement.status.equals("Verified")) {
                                                // Reuses the locals declared in the Unverified case.
                                                // Java scopes them to the whole switch block, and
                                                // they are assigned here before use.
                                                llSMSU = findViewById(R.id.llSms);
                                                ivSMSU = findViewById(R.id.ivSMS);
                                                llSMSU.setVisibility(View.GONE);
                                                ivSMSU.setVisibility(View.VISIBLE);
                                            }
                                            else if (tierDetailElement.title.equals("Email") && tierDetailElement.status.equals("Verified")) {
                                                llEmailU = findViewById(R.id.llEmail);
                                                ivEmailU = findViewById(R.id.ivEmail);
                                                llEmailU.setVisibility(View.GONE);
                                                ivEmailU.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
                else {
                    if (response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean auth = ApiHandler.isAuthenticated(jsonObject,KYC.this);
                        if (auth) {

                            if (alertDialog !=null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(KYC.this)
                                    .setTitle("Info")
                                    .setMessage(jsonObject.optString("message",getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        PopulateDetails();
                                    })
                                    .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                            if (!isFinishing()) alertDialog.show();
                        }
                    }

                }
            }

            // As in the other methods, a connectivity failure only toasts. Any other failure
            // offers a retry that reruns the whole tier lookup.
            @Override
            public void onFailure(Call<List<Tier>> call, Throwable t) {
                if (t instanceof NoConnectivityException) {

                    Toast.makeText(KYC.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {

                    if (alertDialog !=null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(KYC.this)
                            .setTitle("Info")
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                PopulateDetails();
                            })
                            .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (!isFinishing()) alertDialog.show();

                }
            }
        });
    }
    /**
     * Marks this activity as the application's current one before the superclass call. It also
     * builds a fresh Session each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        applicationContext.setCurrentActivity(this);
        super.onResume();
        session = new Session(this);
    }

    /**
     * Sets this activity as current again on pause, so it keeps the slot until another activity
     * claims it.
     */
    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    /**
     * Clears references before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's current-activity slot only when it still points at this instance,
     * so an activity that has since claimed the slot keeps it. In that case it also calls finish
     * on this instance.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }
}
