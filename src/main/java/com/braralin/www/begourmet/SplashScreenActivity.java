/*
 * Shows the splash layout, reads the installed version and clears all stored session data when the
 * stored version name differs from it, then asks the server for the latest version of this app id.
 * In production, a newer server version code brings up an update dialog. Otherwise the stored user
 * is routed to a screen chosen by user type. On failure, an offline employee with a token goes
 * straight to the requests screen, and other IO errors show a retry dialog. firstTime stays true
 * until a successful response arrives, and only after that does onResume redirect by itself.
 */
package com.braralin.www.begourmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.Version;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.network.connectionclass.ConnectionClassManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends BaseActivity implements ConnectionClassManager.ConnectionClassStateChangeListener {
    private Context context;
    private Resources res;
    private SmartContract smartContract;
    private Session session;
    /**
     * Pending requests are keyed by name so that starting a new version request can cancel the one
     * still in flight.
     */
    private Map<String, Call> calls = new HashMap<>();
    private PackageInfo packageInfo;
    private String latestVersion, latestVersionName, currentVersionName;
    private Boolean forceUpdate;
    private Integer currentVersion;
    private Uri data;
    private User user;
    private boolean firstTime = true;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_splash_screen );

        AppEventsLogger.activateApp(getApplication());

        context = this;
        res = getResources();
        session = new Session(this);
        // checkVersion must run before checkSharedPreferences, because it sets currentVersionName.
        // The user is read after the possible clearAll, so it reflects the cleared session.
        checkVersion();
        checkSharedPreferences();
        user = session.getUser();
        smartContract = session.getSmartContract();
        getSmartContract();
        forceUpdate();

    }

    /**
     * Nothing is cleared on a first launch (no stored name) or when the installed name is unknown.
     * For example, stored "1.2" against installed "1.3" wipes the session.
     */
    private void checkSharedPreferences() {
        String s = session.getVersion();
        if (s != null) {
            if (currentVersionName != null) {
                if (!s.equals(currentVersionName)) {
                    session.clearAll();
                }
            }
        }
    }
    private void checkVersion() {
        PackageManager manager = this.getPackageManager();
        packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The integer versionCode is what gets compared with the server's version string;
        // versionName is only used for the stored comparison.
        currentVersion = packageInfo.versionCode;
        currentVersionName=packageInfo.versionName;
    }

    public void forceUpdate() {

        // Storing the current name here gives the next launch's checkSharedPreferences something
        // to compare against.
        session.setVersion(currentVersionName);
        GetVersion();
    }

    public void GetVersion() {
        RetrofitClient retrofitClient= new RetrofitClient();
        Call<Version> versionCall = retrofitClient.getClient(context).create(UserClient.class).GetVersion(ApiHandler.getBaseHeader(this), res.getString(R.string.app_id));

        // A retry from the dialog calls this again, so the earlier call is cancelled before the
        // new one replaces it in the map.
        if (this.calls != null && this.calls.containsKey("getVersion")) {
            Call oldCall = calls.get("getVersion");
            if (!oldCall.isCanceled()) oldCall.cancel();
        }
        calls.put("getVersion", versionCall);

        versionCall.enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {
                // Any response, even a non-2xx one, counts as proof of connectivity.
                SplashScreenActivity.super.setNetworkConnectivity(true);
                if (response.body() != null && response.isSuccessful()) {
                    // Only a successful body marks the check as done, which lets onResume redirect
                    // from then on.
                    firstTime = false;
                    latestVersion = response.body().version;
                    latestVersionName = response.body().versionName;
                    forceUpdate = response.body().forceUpdate;

                    // The dialog appears only in production and when both codes are known. For
                    // example, currentVersion 12 and latestVersion "15" show the dialog, while
                    // "12" redirects.
                    if (res.getString(R.string.env_mode).equals("production") && latestVersion != null && currentVersion != null && currentVersion < Integer.valueOf(latestVersion)) {
                        // If the activity is finishing, neither the dialog nor a redirect happens.
                        if (context instanceof SplashScreenActivity  && !((Activity)context).isFinishing()){
                            // The readable version name is shown when the server sends one;
                            // otherwise the raw version code is shown.
                            showForceUpdateDialog( latestVersionName != null ? latestVersionName : latestVersion, forceUpdate );
                        }
                    } else {
                        redirect();
                    }
                } else {
                    redirect();
                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {
                // When offline, a logged-in employee skips the version check and lands on the
                // requests screen, and the method returns so no error dialog follows.
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                    if (user != null && user.userType != null && com.braralin.www.begourmet.utils.Util.isEmployee( user.userType.userTypeID ) && user.token != null && !user.token.equals( "" )) {
                        Intent i = new Intent( context, Requests.class );
                        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        context.startActivity( i );
                        return;
                    }
                }

                // Any earlier alert is cancelled first so that repeated failures do not stack
                // dialogs.
                if (t instanceof IOException) {
                /*If No internet then show alert*/
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(context , R.style.MyDialogTheme )
                            .setTitle(res.getString( R.string.something_went_wrong ))
                            .setMessage(context.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                        GetVersion();
                                    })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity) {
                        Activity activityToCheck = (Activity) context;
                        if ( activityToCheck != null && !activityToCheck.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    public void redirect() {
        // Routing by role needs both a user type and a non-empty token; otherwise the user goes to
        // the main activity.
        if (user!=null && user.userType != null &&  user.token != null && !user.token.equals( "" )) {
            // DeliveryBoy goes to DeliveryRequests. FrontDesk, Waiter and Dispatcher go to
            // Requests. Every other type goes to the main activity.
            if (user.userType.userTypeID == UserTypeEnum.DeliveryBoy.getUserType())
            {
                Intent i = new Intent(context, DeliveryRequests.class);
                i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
            else if (user.userType.userTypeID != UserTypeEnum.FrontDesk.getUserType() && user.userType.userTypeID != UserTypeEnum.Waiter.getUserType() && user.userType.userTypeID != UserTypeEnum.Dispatcher.getUserType())
                redirectToMainActivity();
            else
            {
                Intent i = new Intent(context, Requests.class);
                i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        }
        else{

            redirectToMainActivity();
        }

    }

    public void redirectToMainActivity() {
        // The target activity is resolved from a string resource, and Util then configures the
        // intent from the resolved descriptor.
        MainActivityClass mainActivityClass = com.braralin.www.begourmet.utils.Util.getMainActivityClass(context.getResources().getString(R.string.mainActivity), context);
        Intent i = new Intent(context, mainActivityClass.activity);
        com.braralin.www.begourmet.utils.Util.setIntent(mainActivityClass, i);
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    public void showForceUpdateDialog(String version, Boolean forceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( context, R.style.MyDialogTheme ));

        builder.setTitle( context.getString(R.string.youAreNotUpdatedTitle) );
        builder.setMessage(context.getString(R.string.youAreNotUpdatedMessage) + " " + version + context.getString(R.string.youAreNotUpdatedMessage1));
        builder.setCancelable(false);

        // Without a forced update, Ignore closes the dialog and continues routing. With a forced
        // update, only Update is offered, and since the dialog is not cancelable the user cannot
        // move past it.
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.ignore,  (dialog, id) -> {dialog.cancel(); redirect();});
        }

        // Opens this package's store listing through the market scheme. No redirect follows, so
        // the splash stays underneath.
        builder.setPositiveButton(R.string.update,  (dialog, id) -> {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            dialog.cancel();});

        builder.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The deep-link data is only read and logged here. This local shadows the field of the
        // same name.
        Uri data = getIntent().getData();
        System.out.println("deeplinkingcallback   :- " + data);
        // The session and user are reloaded on every resume so that a login or logout done
        // elsewhere is seen before routing.
        session = new Session(this);

        user = session.getUser();

        // On the first resume the pending version response decides where to go. Once a response
        // has arrived, any later resume routes directly without repeating the version check.
        if (!firstTime) {
            redirect();
        }

    }

    @Override
    public void onBackPressed() {
        // The activity is finished and the task is sent to the background, so back leaves the app
        // instead of returning to an earlier screen.
        finish();
        moveTaskToBack( true );
    }
}
