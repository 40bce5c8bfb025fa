/*
 * Turns an app broadcast whose extras describe a server event into navigation and UI updates.
 * onReceive parses the string extras into numbers, JSON objects and flags, then switches on the
 * event name and the logged-in user's type. That switch picks the screen an Intent should open and
 * decides whether the current screen needs a hard reload. The screen may start at once; then the
 * notification is shown in the form named by the behaviour extra. Finally the foreground activity
 * is reloaded or refreshed through a CustomActivityListener and any dialog is shown. Every failure
 * is caught and logged, so a bad extra ends handling without a crash.
 */
package com.braralin.www.begourmet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.PayloadEvent;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.NotificationBehaviourEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.listeners.CustomActivityListener;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.orders.OrganizationReview;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

public class NLServiceReceiver extends BroadcastReceiver {

    /**
     * Log tag used by the catch block at the end of onReceive.
     */
    private static final String TAG = "NLServiceReceiver";
    /**
     * Context used for every Intent, resource and Session lookup; onReceive replaces it with any
     * non-null context it is given.
     */
    private Context mContext;

    /**
     * Created lazily on the first status-bar notification, then reused for later broadcasts
     * handled by this same instance.
     */
    private MyNotificationManager mNotificationManager;
    public NLServiceReceiver(Context mContext){
        this.mContext = mContext;
    }
    /**
     * Leaves mContext null until onReceive supplies one; if that context is also null, the
     * getApplicationContext call throws and is only logged.
     */
    public NLServiceReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context!=null)
            this.mContext = context;
        try {
            // The application object must be an ApplicationContext; a null current activity is
            // treated below as no screen in front.
            final Activity currentActivity = ((ApplicationContext)mContext.getApplicationContext()).getCurrentActivity();

            CustomActivityListener customActivityListener = new CustomActivityListener();
            // Only an activity that implements OnCustomActivityListener is set as the target of
            // the reload, refresh, popup and dialog calls; any other activity leads to null being
            // set.
            customActivityListener.setOnActivityListener(currentActivity instanceof OnCustomActivityListener ? (OnCustomActivityListener)currentActivity : null);
            // Stays null with no foreground activity, so the CurrentClass comparisons below then
            // fall back to Table.
            Class CurrentClass=null;
            if (currentActivity!=null){
                CurrentClass = currentActivity.getClass();
            }
            String message = intent.getStringExtra("message");
            // The title comes from the reviewTitle extra and is only passed on to
            // OrganizationReview.
            String title = intent.getStringExtra("reviewTitle");
            String event = intent.getStringExtra("event");
            String flag = intent.getStringExtra("flag");
            // A missing or empty flag or priority defaults to 0; a non-numeric value throws
            // NumberFormatException, which the catch logs, and handling stops.
            int flagValue = 0;
            if (flag != null && !flag.equals(""))
                flagValue = Integer.valueOf(flag);
            String priority = intent.getStringExtra("priority");
            int priorityValue = 0;
            if (priority != null && !priority.equals(""))
                priorityValue = Integer.valueOf(priority);

            String useTextToSpeech = intent.getStringExtra("useTextToSpeech");
            // Boolean.valueOf returns true only for "true" in any letter case, so any other text
            // means false.
            boolean useTextToSpeechBooleanValue = false;
            if (useTextToSpeech != null && !useTextToSpeech.equals(""))
                useTextToSpeechBooleanValue = Boolean.valueOf(useTextToSpeech);

            String behaviour = intent.getStringExtra("behaviour");
            String logo = intent.getStringExtra("logo");
            String paymentType = intent.getStringExtra("paymentType");

            // Absent ID extras parse the fallback "0" to 0, so these Integers are never null; an
            // extra that is present but holds null makes Integer.valueOf throw.
            Integer departmentID = Integer.valueOf(intent.hasExtra("departmentID") ? intent.getStringExtra("departmentID") : "0");
            String departmentTitle = intent.hasExtra("departmentTitle") ? intent.getStringExtra("departmentTitle") : "";

            Integer organizationID = Integer.valueOf(intent.hasExtra("organizationID") ? intent.getStringExtra("organizationID") : "0");
            Integer partnerID = Integer.valueOf(intent.hasExtra("partnerID") ? intent.getStringExtra("partnerID") : "0");
            String organizationTitle = intent.hasExtra("organizationTitle") ? intent.getStringExtra("organizationTitle") : "";
            String tag = intent.hasExtra("tag") ? intent.getStringExtra("tag") : null;
            Integer userID = Integer.valueOf(intent.hasExtra("userID") ? intent.getStringExtra("userID") : "0");

            Integer articleOrderRequestID = Integer.valueOf(intent.hasExtra("articleOrderRequestID") ? intent.getStringExtra("articleOrderRequestID") : "0");
            Integer ticketID = Integer.valueOf(intent.hasExtra("ticketID") ? intent.getStringExtra("ticketID") : "0");

            // Unlike the IDs, interval stays null when its extra is absent, and that null goes
            // into the payload.
            Integer interval = null;
            if (intent.hasExtra("interval"))
                interval = Integer.valueOf(intent.getStringExtra("interval"));

            // The organization, user and dialog extras hold JSON that Convert parses into entity
            // objects; each stays null when its extra is absent.
            Supplier marketPlaceOrganization = null;
            if (intent.hasExtra("organization"))
                marketPlaceOrganization = new Convert<Supplier>().fromJSON(intent.getStringExtra("organization"), Supplier.class);

            User user = null;
            if (intent.hasExtra("user"))
                user = new Convert<User>().fromJSON(intent.getStringExtra("user"), User.class);

            CustomDialog dialog = null;
            if (intent.hasExtra("dialog"))
                dialog = new Convert<CustomDialog>().fromJSON(intent.getStringExtra("dialog"), CustomDialog.class);

            boolean isDialog = dialog != null;
            // A null user, or one without a userType, is routed below the same way as a staff
            // account, not as user mode.
            Session session = new Session(mContext);
            User loggedUser = session.getUser();
            Intent resultIntent = null;

            // reloadRequired chooses hardReload over silentRefresh at the end;
            // activityPanelRequired starts resultIntent immediately instead of only through the
            // notification.
            boolean reloadRequired = false;
            boolean activityPanelRequired = false;

            // A missing event extra makes this switch throw NullPointerException, which ends in
            // the catch.
            switch (event) {
                case "waiterCalled":
                    // Keeps Table or Requests if one of them is in front, otherwise opens Table;
                    // with UserReservations in front, or no activity, the target is Table.
                    resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                    // Waiter calls and payments only refresh silently, handing the notification to
                    // silentRefresh.
                    reloadRequired = false;
                    break;
                case "waiterPayment":
                    resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                    reloadRequired = false;
                    break;

                case "order_request_initialized":
                    resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                    reloadRequired = true;
                    break;

                case "order_request_detail_added":
                    resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                    reloadRequired = true;
                    break;

                case "reservation_requested":
                case "reservation_added":
                case "reservation_canceled":
                case "reservation_accepted":
                case "reservation_rejected":
                case "reservation_updated":
                    // Staff or unknown users go to ReservationHistory, and accounts that
                    // Util.isUserMode accepts go to UserReservations; both reload.
                    if (loggedUser == null || loggedUser.userType == null || !Util.isUserMode(loggedUser.userType.userTypeID)) {
                        resultIntent = new Intent(mContext, ReservationHistory.class);
                        reloadRequired = true;
                    } else {
                        resultIntent = new Intent(mContext, UserReservations.class);
                        reloadRequired = true;
                    }
                    break;

                case "payment_committed":
                    if (loggedUser == null || loggedUser.userType == null || !Util.isUserMode(loggedUser.userType.userTypeID)) {
                        resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                        reloadRequired = true;
                    } else {
                        // The main activity class is named by the R.string.mainActivity resource
                        // and resolved by Util, which also prepares the intent; the dialog is
                        // attached as JSON.
                        MainActivityClass mainActivity = Util.getMainActivityClass(mContext.getResources().getString(R.string.mainActivity), mContext);
                        resultIntent = new Intent(mContext, mainActivity.activity);
                        Util.setIntent(mainActivity, resultIntent);
                        resultIntent.putExtra("dialog", new Convert<CustomDialog>().toJSONElement(dialog, CustomDialog.class));
                        reloadRequired = true;
                    }
                    break;

                case "order_request_committed":
                    if (loggedUser == null || loggedUser.userType == null || !Util.isUserMode(loggedUser.userType.userTypeID)) {
                        resultIntent = new Intent(mContext, CurrentClass == Table.class || CurrentClass == Requests.class ? CurrentClass : Table.class);
                        reloadRequired = true;
                    } else {
                        // For a user account a committed order leads to the review screen,
                        // carrying organizationID, partnerID and the review title.
                        resultIntent = new Intent(mContext, OrganizationReview.class);
                        resultIntent.putExtra("organizationID", organizationID);
                        resultIntent.putExtra("partnerID", partnerID);
                        resultIntent.putExtra("title", title);

                        // True unless behaviour is present and equals the Silent value, so a null
                        // behaviour opens the review screen at once.
                        activityPanelRequired = behaviour == null || behaviour == null || !behaviour.equals(NotificationBehaviourEnum.Silent.getNotificationBehaviour()) ? true : false;

                        // Tells the foreground activity that the order for this organization is
                        // closed.
                        customActivityListener.orderClosed(organizationID);
                        reloadRequired = true;
                    }
                    break;

                case "order_request_canceled":
                case "order_request_suspended":
                    // Switch cases share one scope, so this mainActivity local is also the one
                    // assigned in the default branch.
                    MainActivityClass mainActivity = Util.getMainActivityClass(mContext.getResources().getString(R.string.mainActivity), mContext);
                    resultIntent = new Intent(mContext, mainActivity.activity);
                    Util.setIntent(mainActivity, resultIntent);

                    reloadRequired = true;
                    // Same rule as for committed orders: the screen opens immediately unless
                    // behaviour equals Silent.
                    activityPanelRequired = behaviour != null && (behaviour == null || behaviour.equals(NotificationBehaviourEnum.Silent.getNotificationBehaviour())) ? false : true;

                    break;

                case "order_request_permission_to_join":
                    // A launch intent carrying the dialog is built only for a user account with no
                    // activity in front; otherwise there is no intent, and any dialog is shown on
                    // the current screen by showDialog at the end.
                    if (loggedUser == null || loggedUser.userType == null || !Util.isUserMode(loggedUser.userType.userTypeID) || currentActivity != null) {
                        reloadRequired = true;
                        resultIntent = null;
                    } else {
                        MainActivityClass activity = Util.getMainActivityClass(mContext.getResources().getString(R.string.mainActivity), mContext);
                        resultIntent = new Intent(mContext, activity.activity);
                        Util.setIntent(activity, resultIntent);
                        resultIntent.putExtra("dialog", new Convert<CustomDialog>().toJSONElement(dialog, CustomDialog.class));
                        reloadRequired = true;
                    }
                    break;

                case "order_request_accept_to_join":
                    // organizationID defaults to 0 and is never null, so this branch always opens
                    // Order and starts it at once.
                    if (organizationID != null) {
                        resultIntent = new Intent(mContext, Order.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        resultIntent.putExtra("organizationID", organizationID);

                        reloadRequired = true;
                        activityPanelRequired = true;
                    } else {
                        reloadRequired = true;
                        resultIntent = null;
                    }
                    break;

                default:
                    // User mode and any unmatched type go to the main activity, FrontDesk and
                    // Waiter go to Requests, and DeliveryBoy goes to DeliveryRequests.
                    if (loggedUser != null && loggedUser.userType != null && Util.isUserMode(loggedUser.userType.userTypeID)) {
                        mainActivity = Util.getMainActivityClass(mContext.getResources().getString(R.string.mainActivity), mContext);
                        resultIntent = new Intent(mContext, mainActivity.activity);
                        Util.setIntent(mainActivity, resultIntent);
                        reloadRequired = true;

                    } else if (loggedUser != null && loggedUser.userType != null && (loggedUser.userType.userTypeID == UserTypeEnum.FrontDesk.getUserType() || loggedUser.userType.userTypeID == UserTypeEnum.Waiter.getUserType())) {
                        resultIntent = new Intent(mContext, Requests.class);
                        reloadRequired = true;
                    } else if (loggedUser != null && loggedUser.userType != null && loggedUser.userType.userTypeID == UserTypeEnum.DeliveryBoy.getUserType()) {
                        resultIntent = new Intent(mContext, DeliveryRequests.class);
                        reloadRequired = true;
                    } else {
                        mainActivity = Util.getMainActivityClass(mContext.getResources().getString(R.string.mainActivity), mContext);
                        resultIntent = new Intent(mContext, mainActivity.activity);
                        Util.setIntent(mainActivity, resultIntent);
                        reloadRequired = true;
                    }
            }

            if (resultIntent != null) {
                // setFlags replaces every earlier flag, including CLEAR_TOP added for Order. It
                // keeps NEW_TASK, which starting an activity from a non-activity context requires,
                // and adds SINGLE_TOP so an instance already on top is reused.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // Every branch that sets this flag also builds a non-null resultIntent.
            if (activityPanelRequired)
                mContext.startActivity(resultIntent);


            // The payload copies the parsed extras; its title is always null and interval may be
            // null.
            UserNotification userNotification = new UserNotification();
            userNotification.event = event;
            userNotification.message = message;
            userNotification.payload = new PayloadEvent();
            userNotification.payload.title = null;
            userNotification.payload.message = message;
            userNotification.payload.departmentID = departmentID;
            userNotification.payload.departmentTitle = departmentTitle;
            userNotification.payload.event = event;
            userNotification.payload.organizationID = organizationID;
            userNotification.payload.organizationTitle = organizationTitle;
            userNotification.payload.userID = userID;
            userNotification.payload.paymentType = paymentType;
            userNotification.payload.articleOrderRequestID = articleOrderRequestID;
            userNotification.payload.ticketID = ticketID;
            userNotification.payload.logo = logo;
            userNotification.payload.interval = interval;
            // Only StatusBar posts a system notification, which opens resultIntent when tapped;
            // Popup, Banner and Silent go to the foreground activity. A null or unknown behaviour
            // shows nothing, but the reload or refresh below still runs.
            if (behaviour != null) {
                if (behaviour.equals(NotificationBehaviourEnum.StatusBar.getNotificationBehaviour())) {
                    if (mNotificationManager == null) {
                        mNotificationManager = new MyNotificationManager(mContext);
                    }
                    // The first argument is resultIntent's userID string extra, or an empty string
                    // when resultIntent is null or lacks that extra.
                    mNotificationManager.showSmallNotification((resultIntent!=null && resultIntent.hasExtra("userID")) ?resultIntent.getStringExtra("userID"):"",null,message, userNotification, resultIntent , flagValue, priorityValue, useTextToSpeechBooleanValue);
                } else if (behaviour.equals(NotificationBehaviourEnum.Popup.getNotificationBehaviour()))
                    customActivityListener.pushPopupNotification(userNotification);
                else if (behaviour.equals(NotificationBehaviourEnum.Banner.getNotificationBehaviour()))
                    customActivityListener.pushBannerNotification(userNotification);
                else if (behaviour.equals(NotificationBehaviourEnum.Silent.getNotificationBehaviour()))
                    customActivityListener.pushSilentNotification(userNotification);
            }
            // Runs after the notification step; only waiterCalled and waiterPayment reach
            // silentRefresh.
            if (reloadRequired)
                customActivityListener.hardReload();
            else
                customActivityListener.silentRefresh(userNotification);

            // The dialog is shown last, after the reload or refresh call.
            if (isDialog)
                customActivityListener.showDialog(dialog);
        } catch (Exception e) {
            // Any failure, from parsing to routing, ends here with a log entry; steps that already
            // ran are not undone.
            Log.e(TAG, "Exception: " + e.getMessage());

        }
    }


}
