/*
 * Receives Firebase Cloud Messaging events and turns data messages into on-screen actions. Each
 * message is parsed into a JSONObject, routed by its event key to an activity intent, then shown
 * as a status-bar notification, popup, banner or silent update through MyNotificationManager and
 * CustomActivityListener. Token refreshes are registered with the backend over Retrofit, and
 * deleteDeviceToken first removes the token stored in the session before registering the new one.
 * Both network paths share the alertDialog field, so a new error dialog cancels the previous one,
 * and each dialog's retry button re-runs the same request with the same arguments. The foreground
 * activity, read from ApplicationContext, decides which screen is reused and which listener
 * receives in-app notifications.
 */
package com.braralin.www.begourmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.DeleteDevice;
import com.braralin.www.begourmet.api.Device;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.PayloadEvent;
import com.braralin.www.begourmet.api.RegisterDeviceResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.NotificationBehaviourEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.orders.OrganizationReview;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.facebook.common.activitylistener.ActivityListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyFirebaseService extends FirebaseMessagingService {
    private static final String TAG = "myFireBaseMessage";

    private ActivityListener activityListener;
    /**
     * The error dialog most recently built by either network callback; each callback cancels it
     * before replacing it, so dialogs from one instance do not stack.
     */
    private AlertDialog alertDialog;
    /**
     * Created lazily on the first status-bar notification, then reused for later messages handled
     * by this service instance.
     */
    private MyNotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
                // Firebase delivers the data payload as a string map. The JSONObject copy lets
                // sendPushNotification read typed values, since org.json converts strings such as
                // "3" and "true" for getInt and getBoolean. An exception here is logged and the
                // message is dropped.
                try {
                    sendPushNotification(new JSONObject(remoteMessage.getData()));
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; all display logic in this service is driven
            // by the data payload.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * A refreshed token is logged and registered with the backend.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        sendRegistrationToServer(s, getApplicationContext());
    }

    /**
     * Registers token as an Android device with the backend, using the authorization headers from
     * ApiHandler. The call is asynchronous: success only logs the token, while an error body or a
     * non-connectivity failure builds a retry dialog. Dialogs are shown only when cxt is an
     * Activity that is not finishing. From onNewToken, which passes the application context,
     * errors therefore produce no dialog, and connectivity failures produce only a toast.
     */
    private void sendRegistrationToServer(String token, Context cxt) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(cxt.getResources().getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Session session = new Session(cxt);
        User user = session.getUser();
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);
        // The device record sent to the backend carries only the token and the fixed type
        // "Android".
        Device device = new Device();
        device.deviceToken = token;
        device.deviceType = "Android";

        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient client = retrofitClient.getClient(this).create(UserClient.class);
        Call<RegisterDeviceResponse> response = client.RegisterDevice(headers, device);

        response.enqueue(new Callback<RegisterDeviceResponse>() {
            @Override
            public void onResponse(Call<RegisterDeviceResponse> call, Response<RegisterDeviceResponse> response) {
                // A non-null body counts as success, and nothing is stored locally.
                if (response.body() != null) {
                        Log.e("token-FCM", token);
                } else if (response.errorBody() != null) {
                    // The error body is parsed to JSON so its "message" field can be shown,
                    // falling back to the connection-lost text when that field is absent.
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // A dialog is built only when ApiHandler.isAuthenticated returns true for this
                    // error; otherwise the error passes without any feedback here.
                    if(ApiHandler.isAuthenticated(jObjError, cxt)) {
                        // Cancelling the previous dialog first keeps repeated failures from
                        // stacking dialogs on screen.
                        if(alertDialog != null)
                            alertDialog.cancel();

                        // The dialog is not cancelable, so the user must pick a button. Try again
                        // re-sends the same token with the same context; Close only dismisses it.
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(cxt.getResources().getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", cxt.getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain,  (dialog, which) -> {
                                    dialog.cancel();
                                    sendRegistrationToServer(token, cxt);
                                })
                                .setNegativeButton(R.string.close,  (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();

                        // A dialog needs an Activity window, and showing one on a finishing
                        // activity is skipped.
                        if ((cxt instanceof Activity)) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDeviceResponse> call, Throwable t) {
                // Connectivity failures only get a short toast with no retry. Any other throwable
                // gets the same retry dialog as an error response, always with the generic
                // connection-lost message.
                if(t instanceof NoConnectivityException)
                    Toast.makeText(cxt, cxt.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {
                    if(alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                            .setTitle(cxt.getResources().getString(R.string.something_went_wrong))
                            .setMessage(cxt.getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain,  (dialog, which) -> {
                                dialog.cancel();
                                sendRegistrationToServer(token, cxt);
                            })
                            .setNegativeButton(R.string.close,  (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();

                    if ((cxt instanceof Activity)) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the backend registration. If the session holds a stored token, that token is
     * deleted on the server first, and only after a successful delete is newToken saved and
     * registered. When GetToken returns an empty string, newToken is saved and registered at once.
     * Failures leave the session token unchanged and offer a retry of the whole
     * delete-then-register sequence.
     */
    public void deleteDeviceToken(Context cxt, String newToken) {
        Session session = new Session(cxt);
        if (!session.GetToken().equals("")) {
            Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);
            DeleteDevice device = new DeleteDevice();
            // The token being deleted is the one stored in the session, not newToken.
            device.deviceToken = session.GetToken();

            RetrofitClient retrofitClient = new RetrofitClient();
            UserClient client = retrofitClient.getClient(this).create(UserClient.class);
            Call<RegisterDeviceResponse> response = client.DeleteDevice(headers, device);

            response.enqueue(new Callback<RegisterDeviceResponse>() {
                @Override
                public void onResponse(Call<RegisterDeviceResponse> call, Response<RegisterDeviceResponse> response) {
                    // The session is updated only when the response has both a body and a
                    // successful status.
                    if (response.body() != null && response.isSuccessful()) {
                        session.SetToken(newToken);
                        // Registration runs on a fresh MyFirebaseService instance, which has its
                        // own alertDialog field, so a dialog it shows is not cancelled by this
                        // instance.
                        new MyFirebaseService().sendRegistrationToServer(newToken, cxt);
                    } else if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if(ApiHandler.isAuthenticated(jObjError, cxt)) {
                            if(alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                    .setTitle(cxt.getResources().getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", cxt.getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain,  (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry repeats the delete step, not just the
                                        // registration.
                                        deleteDeviceToken(cxt, newToken);
                                    })
                                    .setNegativeButton(R.string.close,  (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();

                            if ((cxt instanceof Activity)) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RegisterDeviceResponse> call, Throwable t) {
                    if(t instanceof NoConnectivityException)
                        Toast.makeText(cxt, cxt.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    else {
                        if(alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(cxt.getResources().getString(R.string.something_went_wrong))
                                .setMessage(cxt.getResources().getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain,  (dialog, which) -> {
                                    dialog.cancel();
                                    deleteDeviceToken(cxt, newToken);
                                })
                                .setNegativeButton(R.string.close,  (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();

                        if ((cxt instanceof Activity)) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        } else {
            // With nothing to delete, the new token is stored and registered directly.
            session.SetToken(newToken);
            new MyFirebaseService().sendRegistrationToServer(newToken, cxt);
        }
    }

    /**
     * Turns one data message into a UI action. The keys message, reviewTitle, event, flag,
     * priority, useTextToSpeech and behaviour are read with get methods, so a missing one throws
     * JSONException and the whole message is logged and dropped. The department, organization,
     * payment, tag and user keys are optional and default to 0 or an empty string. The event picks
     * the target intent, behaviour picks how the notification is shown, and afterwards the
     * listener is either hard-reloaded or silently refreshed.
     */
    private void sendPushNotification(JSONObject json) {
        Log.e(TAG, "Notification JSON " + json.toString());
        try {
            // A null foreground activity leaves runningActivity null, so none of the class
            // comparisons below match and the default target is used.
            Activity currentActivity = ((ApplicationContext) getApplicationContext()).getCurrentActivity();
            Class runningActivity;

            if(currentActivity != null)
                runningActivity = currentActivity.getClass();
            else
                runningActivity = null;

            // Every notification is titled with the app name; the payload carries no title of its
            // own.
            String title = getResources().getString(R.string.app_name);
            String message = json.getString("message");
            String reviewTitle = json.getString("reviewTitle");
            final String event = json.getString("event");
            Integer flags = json.getInt("flag");
            final Integer priority = json.getInt("priority");
            boolean useTextToSpeech = json.getBoolean("useTextToSpeech");
            String behaviour = json.getString("behaviour");
            String paymentType = json.optString("paymentType","");
            final Integer departmentId = json.optInt("departmentID",0);
            final String departmentTitle = json.optString("departmentTitle","");
            final Integer organizationId = json.optInt("organizationID", 0);
            final String organizationTitle = json.optString("organizationTitle","");
            final String tag = json.optString("tag", "");
            final Integer userId = json.optInt("userID", 0);
            User user = new Session(getApplicationContext()).getUser();
            Intent intent;

            // hardReload stays true for all events except the two waiter events. goToRequest marks
            // events that also open their screen immediately, instead of waiting for the user to
            // tap the notification.
            boolean hardReload = true;
            boolean goToRequest = false;

            switch (event) {
                case "waiterPayment":
                case "waiterCalled":
                    // If Table or Requests is already in front, the intent targets that same
                    // class. With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top of its task
                    // receives the intent instead of a new one being created.
                    if(runningActivity == Table.class || runningActivity == Requests.class) {
                        intent = new Intent(getApplicationContext(), runningActivity);
                    } else {
                        intent = new Intent(getApplicationContext(), Table.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Waiter events refresh the open screen in place with the notification rather
                    // than forcing a full reload.
                    hardReload = false;

                    break;

                case "order_request_initialized":
                case "order_request_detail_added":
                    if(runningActivity == Table.class || runningActivity == Requests.class) {
                        intent = new Intent(getApplicationContext(), runningActivity);
                    } else {
                        intent = new Intent(getApplicationContext(), Table.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    break;

                case "reservation_canceled":
                case "reservation_accepted":
                case "reservation_rejected":
                case "reservation_added":
                case "reservation_requested":
                case "reservation_updated":
                    // User-mode accounts, as judged by Util.isUserMode on the user type ID, see
                    // their own reservations. Everyone else goes to the reservation history,
                    // including a session with no user or no user type.
                    if(user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID))
                        intent = new Intent(getApplicationContext(), UserReservations.class);

                    else
                        intent = new Intent(getApplicationContext(), ReservationHistory.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    break;

                case "payment_committed":
                case "order_request_committed":
                    // In user mode, a committed order or payment opens the review screen for the
                    // organization right away and clears activities above an existing instance.
                    // organizationID is 0 when the payload omits it.
                    if(user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        intent = new Intent(getApplicationContext(), OrganizationReview.class);
                        intent.putExtra("organizationID", organizationId);
                        intent.putExtra("title",reviewTitle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        goToRequest = true;
                    } else {
                        if(runningActivity == Table.class || runningActivity == Requests.class) {
                            intent = new Intent(getApplicationContext(), runningActivity);
                        } else {
                            intent = new Intent(getApplicationContext(), Table.class);
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    break;

                case "order_request_canceled":
                case "order_request_suspended": {
                    // Cancelled or suspended requests go back to the main activity resolved from
                    // the mainActivity string resource, and that activity is opened immediately.
                    MainActivityClass mainActivityClass = Util.getMainActivityClass(getResources().getString(R.string.mainActivity), getBaseContext());
                    intent = new Intent(getApplicationContext(), mainActivityClass.activity);
                    Util.setIntent(mainActivityClass, intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    goToRequest = true;
                    break;
                }

                default: {
                    // Unknown events also target the main activity, but it opens only when the
                    // notification is tapped.
                    MainActivityClass mainActivityClass = Util.getMainActivityClass(getResources().getString(R.string.mainActivity), getBaseContext());
                    intent = new Intent(getApplicationContext(), mainActivityClass.activity);
                    Util.setIntent(mainActivityClass, intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                }
            }

            // Every switch branch assigns intent, so it is non-null here. Only the events flagged
            // above start it now, and the notification step still follows for them.
            if(goToRequest)
                startActivity(intent);

            // The UserNotification mirrors the parsed fields, so one object can either be
            // serialized into a status-bar notification or handed to the foreground listener.
            final UserNotification userNotification = new UserNotification();
            userNotification.event = event;
            userNotification.message = message;
            userNotification.payload = new PayloadEvent();
            userNotification.payload.title = title;
            userNotification.payload.message = message;
            userNotification.payload.departmentID = departmentId;
            userNotification.payload.departmentTitle = departmentTitle;
            userNotification.payload.event = event;
            userNotification.payload.organizationID = organizationId;
            userNotification.payload.organizationTitle = organizationTitle;
            userNotification.payload.userID = userId;
            userNotification.payload.paymentType = paymentType;

            CustomActivityListener customActivityListener = new CustomActivityListener();
            // When the current activity does not implement OnCustomActivityListener, no listener
            // is set, the same as when no activity is in front.
            customActivityListener.setOnActivityListener(currentActivity instanceof OnCustomActivityListener ? (OnCustomActivityListener) currentActivity : null);

            // A behaviour that matches none of the four enum values shows nothing, but the reload
            // or refresh below still runs.
            if(behaviour != null) {
                if (behaviour.equals(NotificationBehaviourEnum.StatusBar.getNotificationBehaviour())) {
                    if (mNotificationManager == null)
                        mNotificationManager = new MyNotificationManager(getApplicationContext());

                    // The notification tag is the intent's userID string extra if the intent
                    // carries one, otherwise an empty string. useTextToSpeech is passed as
                    // playSound.
                    mNotificationManager.showSmallNotification(intent.hasExtra("userID") ? intent.getStringExtra("userID") : "", title, message, userNotification, intent, flags, priority, useTextToSpeech);

                } else if (behaviour.equals(NotificationBehaviourEnum.Popup.getNotificationBehaviour())) {
                    customActivityListener.pushPopupNotification(userNotification);

                } else if (behaviour.equals(NotificationBehaviourEnum.Banner.getNotificationBehaviour())) {
                    customActivityListener.pushBannerNotification(userNotification);

                } else if (behaviour.equals(NotificationBehaviourEnum.Silent.getNotificationBehaviour())) {
                    customActivityListener.pushSilentNotification(userNotification);
                }
            }

            // Runs after whichever behaviour was applied, so even a status-bar notification is
            // followed by a reload or a refresh call on the listener.
            if(hardReload)
                customActivityListener.hardReload();

            else
                customActivityListener.silentRefresh(userNotification);

        } catch (JSONException ex) {
            // Missing or mistyped required keys end up here, and the message is dropped without
            // any notification.
            Log.e(TAG, "Json Exception: " + ex.getMessage());
        } catch (Exception exception) {
            Log.e(TAG, "Exception: " + exception.getMessage());
        }
    }
}
