/*
 * Lets an employee choose outlets for a shift, saves the choice to the server, and then routes the
 * employee by user type, with logout as the way out. onCreate builds an OutletAdapter over the
 * organizations list and the shared selectedDepartments list, and getOrganizations then fills
 * organizations in place from the holding-company endpoint. confirm sends selectedDepartments
 * through saveDepartments, which opens Requests or DeliveryRequests on success. Back press and the
 * logout button both call logout, which signs out of Facebook and Google, clears the Session and
 * restarts the main activity. Each Retrofit callback dismisses progress, defers to
 * ApiHandler.isAuthenticated when there is an error body, and offers a retry dialog.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.LogoutResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.OutletAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeShift extends BaseActivity{
    private RecyclerView rv;
    private String redirectTo;
    protected ApplicationContext applicationContext;
    private ArrayList<Supplier> organizations;
    private OutletAdapter mAdapter;
    /**
     * Shared by reference with the adapter and later placed into the request body, so its contents
     * at confirm time are what gets sent.
     */
    private ArrayList<Integer> selectedDepartments;
    private Resources res;
    private AlertDialog alertDialog;
    /**
     * Always this activity; it is held as a Context so the callbacks can check that it is an
     * Activity that is not finishing before they show a dialog.
     */
    private Context cxt;
    private User user;
    private Session session;
    /**
     * Runs before onCreate, so the lists exist and cxt is set before the layout loads.
     */
    public EmployeeShift() {
        cxt = this;
        organizations = new ArrayList<>();
        selectedDepartments = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to the app's ApplicationContext, which holds the current-activity slot used by
        // onResume and clearReferences.
        applicationContext = ((ApplicationContext) this.getApplicationContext());
        setContentView(R.layout.activity_employee_shift);
        res = getResources();

        if (getIntent().getStringExtra("redirectTo") != null)
            redirectTo = getIntent().getStringExtra("redirectTo");

        session = new Session(this);
        user = session.getUser();
        // Replaced before the adapter is built so that the adapter holds this instance; callbacks
        // must then change it in place rather than reassign it.
        organizations = new ArrayList<>();

        this.mAdapter = new OutletAdapter(this, organizations, selectedDepartments);
        this.rv = findViewById(R.id.rvList);
        this.rv.setAdapter(this.mAdapter);

        getOrganizations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // Back does not just close the screen: it starts a server logout and leaves only after
        // that succeeds, or through the Close button of the network-error dialog.
        logout(null);
    }

    /**
     * Clears the current-activity slot only if it still points here, so a newer activity that
     * registered itself is not unset.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();

        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    public void confirm(View view) {
        confirmSelection();
    }

    public void confirmSelection() {
        // A null or empty selection stops with a toast and makes no network call.
        if (selectedDepartments == null || (selectedDepartments != null && selectedDepartments.size() <= 0)) {
            Toast.makeText(this, "Select at least one outlet", Toast.LENGTH_LONG).show();
            return;
        }

        saveDepartments();
    }

    /**
     * Loads the holding companies into the list. An error body leads to a retry dialog that calls
     * this method again, while a transport failure only shows a toast and leaves the list as it
     * was.
     */
    private void getOrganizations() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        final OrganizationClient OrganizationClient = retrofitClient.getClient(this).create(OrganizationClient.class);

        Call<List<Supplier>> call = OrganizationClient.GetHoldingCompanies(headers);


        call.enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                dismissProgress();

                // A successful status with an empty body also counts as a failure; if there is no
                // error body either, the method returns with no message.
                if (!response.isSuccessful() || response.body() == null) {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());

                        // When ApiHandler reports that the user is not authenticated, the method
                        // returns here without a dialog.
                        if (!ApiHandler.isAuthenticated(obj, EmployeeShift.this)) {
                            return;
                        }

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(EmployeeShift.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    getOrganizations();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The dialog is shown only while the activity is not finishing, because
                        // the callback can arrive after the screen has closed.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }

                    return;
                }

                // clear and addAll keep the list instance the adapter was built with, so
                // notifyDataSetChanged sees the new rows.
                EmployeeShift.this.organizations.clear();
                EmployeeShift.this.organizations.addAll(response.body());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
                dismissProgress();

                Toast.makeText(EmployeeShift.this, "Oops, something went wrong. Check the data and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows progress, then posts selectedDepartments wrapped in an EmployeeShiftBody; every
     * callback path dismisses the progress again.
     */
    private void saveDepartments() {
        this.showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        final OrganizationClient organizationClient = retrofitClient.getClient(this).create(OrganizationClient.class);

        EmployeeShiftBody entityBody = new EmployeeShiftBody();
        entityBody.departments = selectedDepartments;

        Call<BaseResponse> call = organizationClient.SaveEmployeeShift(headers, entityBody);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed before the result is checked, so the progress indicator closes on
                // every outcome, including the early return for authentication.
                dismissProgress();

                if (!response.isSuccessful() || response.body() == null) {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());

                        if (!ApiHandler.isAuthenticated(obj, EmployeeShift.this)) {
                            return;
                        }

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(EmployeeShift.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // The retry resends the current contents of
                                    // selectedDepartments.
                                    saveDepartments();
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

                    return;
                }

                // FrontDesk, Waiter and Dispatcher users go to Requests and DeliveryBoy users to
                // DeliveryRequests; any other or missing user type gets no navigation and stays on
                // this screen.
                if (user != null && user.userType != null && (user.userType.userTypeID == UserTypeEnum.FrontDesk.getUserType() || user.userType.userTypeID == UserTypeEnum.Waiter.getUserType() || user.userType.userTypeID == UserTypeEnum.Dispatcher.getUserType())) {
                    Intent mainActivityIntent = new Intent(getApplicationContext(), Requests.class);
                    // With CLEAR_TOP, if the target is already in the task, the activities above
                    // it are dropped; this screen itself is not finished here.
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainActivityIntent);
                } else if (user != null && user.userType != null && user.userType.userTypeID == UserTypeEnum.DeliveryBoy.getUserType()) {
                    Intent mainActivityIntent = new Intent(getApplicationContext(), DeliveryRequests.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainActivityIntent);
                }


            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();

                Toast.makeText(EmployeeShift.this, "Oops, something went wrong. Check the data and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * view is used only to pass on to retries, so logout(null) from the back press behaves the
     * same way.
     */
    public void logout(View view) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(EmployeeShift.this);

        RetrofitClient retrofitClient = new RetrofitClient();
        final UserClient userAPIClient = retrofitClient.getClient(EmployeeShift.this).create(UserClient.class);
        Call <LogoutResponse> call  = userAPIClient.Logout(header,"Android");
        call.enqueue(new Callback <LogoutResponse>() {
            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                // Local sign-out happens only after the server accepts the logout: the Facebook
                // and Google sessions end first, then the Session is cleared.
                if (response.body() != null && response.isSuccessful()) {

                    FacebookSdk.sdkInitialize(EmployeeShift.this.getApplicationContext());
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);

                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.server_client_id))
                            .requestEmail()
                            .build();

                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(EmployeeShift.this.getApplicationContext(), gso);
                    mGoogleSignInClient.signOut();
                    session.clearAll();
                    // The main activity class is resolved by Util from a string resource, and
                    // Util.setIntent then applies that entry's settings to the Intent.
                    MainActivityClass mac = Util.getMainActivityClass(EmployeeShift.this.getApplicationContext().getResources().getString(R.string.mainActivity), EmployeeShift.this.getApplicationContext());
                    Intent mainIntent = new Intent(EmployeeShift.this.getApplicationContext(), mac.activity);
                    Util.setIntent(mac, mainIntent);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // CLEAR_TASK with NEW_TASK empties the task before the main screen starts, so
                    // back cannot return to a signed-in screen.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                    finish();
                } else if (response.errorBody() != null) {
                    JSONObject obj = ApiHandler.getJsonObject(response.errorBody());

                    // The same authentication check as the other calls, made here with cxt; when
                    // it fails, no dialog is shown.
                    if (!ApiHandler.isAuthenticated(obj, cxt)) {
                        return;
                    }
                    if (alertDialog != null){
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(EmployeeShift.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                logout(view);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing())
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable t) {

                // Only IOException failures, such as a lost network, get a dialog; any other
                // throwable ends silently.
                if (t instanceof IOException) {
                    Log.e("ERROR",t.toString());

                    if (alertDialog != null){
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(EmployeeShift.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(R.string.connection_lost)
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                logout(view);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                                finish();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing())
                            alertDialog.show();
                    }
                }
            }
        });
    }


    /**
     * Request body for SaveEmployeeShift; departments is set to the selectedDepartments list
     * itself, not a copy.
     */
    public class EmployeeShiftBody {
        public List<Integer> departments;
    }
}
