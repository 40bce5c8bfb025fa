/*
 * Asks the server for the latest version of this app, sends the app id from a string resource, and
 * compares the answer with the version passed to the constructor. GetVersion is asynchronous: the
 * Retrofit callback stores latestVersion and forceUpdate, and showForceUpdateDialog then reads
 * them, so that dialog only makes sense after a successful response. A matching or missing server
 * version opens the main activity named in resources, and a mismatch shows the update dialog on
 * the splash screen. Error bodies and other failures show a retry dialog that calls GetVersion
 * again, while a NoConnectivityException restarts the splash screen in a fresh task.
 */
package com.braralin.www.begourmet.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForceUpdateAsync {


    private Context context;
    /**
     * latestVersion stays null until the first successful response sets it.
     */
    private String currentVersion, latestVersion;
    /**
     * Unboxed in showForceUpdateDialog, so it must be non-null before that dialog is built.
     */
    private Boolean forceUpdate;
    /**
     * Keeps the last error dialog so the next error can cancel it first, which stops repeated
     * retries from stacking dialogs.
     */
    private AlertDialog alertDialog;
    private Session session;


    /**
     * The context is cast to Activity on the no-connectivity path and is used to show dialogs, so
     * it should be an Activity.
     */
    public ForceUpdateAsync(String currentVersion, Context context) {
        this.currentVersion = currentVersion;
        this.context = context;
        session = new Session(context);
    }

    /**
     * Builds a fresh client on every call and returns at once; each retry button comes back here
     * for a new request.
     */
    public void GetVersion() {
        UserClient mApiService;
        RetrofitClient client = new RetrofitClient();
        mApiService = client.getClient(context).create(UserClient.class);


        Call<Version> call = mApiService.GetVersion(ApiHandler.getBaseHeader(context), context.getString(R.string.app_id));

        call.enqueue(new Callback<Version>() {
            @Override
            public void onResponse(Call<Version> call, Response<Version> response) {

                // A response counts as usable only when the status is successful and the body
                // parsed to a Version.
                if (response != null && response.body() != null && response.isSuccessful()) {
                    latestVersion = response.body().version;
                    forceUpdate = response.body().forceUpdate;

                    // Without a server version there is nothing to compare, so the app continues
                    // to the main activity as if it were up to date.
                    if (latestVersion != null) {
                        // Any difference counts, not only an older local version: a local "1.3"
                        // with a server "1.2" also shows the dialog. Letter case is ignored.
                        if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                            // On a mismatch outside SplashScreenActivity nothing happens, with no
                            // dialog and no navigation.
                            if (context instanceof SplashScreenActivity) {
                                if (!((Activity) context).isFinishing())
                                    showForceUpdateDialog();
                            }
                        } else {

                            // The main activity class is looked up by the name in
                            // R.string.mainActivity, and Util.setIntent then adjusts the intent
                            // for that class.
                            MainActivityClass mainActivityClass = Util.getMainActivityClass(context.getResources().getString(R.string.mainActivity), context);

                            Intent intent = new Intent(context, mainActivityClass.activity);

                            Util.setIntent(mainActivityClass, intent);

                            // If the main activity is already in the task, the activities above it
                            // are removed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            context.startActivity(intent);

                        }
                    } else {

                        MainActivityClass mainActivityClass = Util.getMainActivityClass(context.getResources().getString(R.string.mainActivity), context);

                        Intent intent = new Intent(context, mainActivityClass.activity);

                        Util.setIntent(mainActivityClass, intent);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(intent);

                    }
                } else if(response!=null && response.errorBody()!=null){

                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog is shown only when ApiHandler.isAuthenticated returns true for
                    // this error.
                    if (ApiHandler.isAuthenticated(jsonObject, context.getApplicationContext())) {
                        if (alertDialog != null)
                            alertDialog.cancel();
                        // The dialog uses the server's "message" field and falls back to the
                        // connection_lost string when the field is absent.
                        alertDialog = new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", context.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    GetVersion();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The dialog is not attached to an activity that is finishing.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (!(activity == null || activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<Version> call, Throwable t) {

                // With no connectivity, the splash screen is restarted with an EXIT extra, and the
                // current context is cast to Activity and finished.
                if (t instanceof NoConnectivityException) {
                    Intent intent = new Intent(context, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Combined with NEW_TASK, CLEAR_TASK empties the existing task before the
                    // splash screen starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXIT", true);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } else {
                    // Any other failure shows the same retry dialog with the fixed connection_lost
                    // message.
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.something_went_wrong))
                            .setMessage(context.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetVersion();


                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (!(activity == null || activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. With forceUpdate true it has only
     * the update button, and with forceUpdate false a close button also leads on to the main
     * activity. The message places latestVersion between the two resource strings.
     */
    public void showForceUpdateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyDialogTheme));

        alertDialogBuilder.setTitle(context.getString(R.string.youAreNotUpdatedTitle));
        alertDialogBuilder.setMessage(context.getString(R.string.youAreNotUpdatedMessage) + " " + latestVersion + context.getString(R.string.youAreNotUpdatedMessage1));
        alertDialogBuilder.setCancelable(false);
        if (!forceUpdate) {
            alertDialogBuilder.setNegativeButton(R.string.close, (dialog, which) -> {
                dialog.cancel();


                MainActivityClass mainActivityClass = Util.getMainActivityClass(context.getResources().getString(R.string.mainActivity), context);

                Intent intent = new Intent(context, mainActivityClass.activity);

                Util.setIntent(mainActivityClass, intent);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            });
        }
        alertDialogBuilder.setPositiveButton(R.string.update, (dialog, which) -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
            dialog.cancel();
        });
        alertDialogBuilder.show();
    }

}
