/*
 * Checks the notifications inbox, the unread badge and push handling under Robolectric. A push
 * reaches the app either through MyFirebaseService.onMessageReceived or as a broadcast that
 * NotificationListener's receiver takes, and both carry the same data keys. Results are read from
 * the shadow NotificationManager, from the queue of started activities or services, or from the
 * screens. noticeOpens clears the status bar, sends one push and returns the class its notice
 * opens; started drains the activities the app started by itself. The listening flag makes the
 * listener service start at most once per test.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.NotificationListener;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.TextToSpeechService;
import com.braralin.www.begourmet.ui.ChangeTable;
import com.braralin.www.begourmet.ui.MainActivity;
import com.braralin.www.begourmet.ui.Notifications;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.notifications.NotificationPopup;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.orders.OrganizationReview;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

/** The notifications inbox and badge, and push messages over the current screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own run, stopped in
     * tearDown.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** The data keys that MyFirebaseService reads, as the push server sends them. */
    private static RemoteMessage push(String event, String behaviour, boolean speak, String... more) {
        // Every push shares the same message, title, flag and priority. Only the event, the
        // behaviour and the speech flag vary.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("message", "Your table is ready").addData("reviewTitle", "Casa Verde").addData("event", event)
                .addData("flag", "16").addData("priority", "1").addData("useTextToSpeech", String.valueOf(speak)).addData("behaviour", behaviour);
        // Extras come as key and value pairs, e.g. ("departmentID", "3") adds one key. An
        // odd-length array throws on its last key.
        for (int i = 0; i < more.length; i += 2)
            message.addData(more[i], more[i + 1]);
        // Built without a network, so the message goes straight to the service.
        return message.build();
    }

    private static MyFirebaseService service() {
        // A new service instance on each call, created through its lifecycle.
        return Robolectric.setupService(MyFirebaseService.class);
    }

    private static Notification[] statusBar() {
        // Reads the notifications currently posted through the shadow manager, in the order it
        // returns them.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void theInboxFromTheBellListsCountsAndMarksOneOrAllViewed() throws Exception {
        // Adds one notice. Together with the one the account already has, the badge reads 2.
        run.server.notifyUser("customer@begourmet.test", "Order #7: Accepted");
        Activity home = run.startAs("customer@begourmet.test");
        TextView badge = home.findViewById(R.id.notificationsCount);
        // The badge shows only once the count has loaded from the server.
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
        View bell = home.findViewById(R.id.rl_menu_notifications);
        // A signed-in customer gets the bell.
        assertEquals(View.VISIBLE, bell.getVisibility());
        bell.performClick();
        Notifications inbox = (Notifications) AppRun.follow(home);
        RecyclerView list = inbox.findViewById(R.id.rv_notifications);
        TextView count = inbox.findViewById(R.id.tvNotificationsCount);
        // Both the list and the inbox header must agree on 2.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2 && count.getText().toString().equals("2"));
        View row = VoucherTest.firstRow(inbox, R.id.rv_notifications, 2);
        assertEquals("Order #7: Accepted", VoucherTest.text(row, R.id.tvMessage));
        // The date may be empty, like "1 second" or "12 seconds", or like "3 minutes ago". The
        // leading empty alternative of the pattern accepts the empty case.
        assertTrue(VoucherTest.text(row, R.id.tvDate).matches("|\\d+ (seconds?|\\w+ ago)"));
        // Measured and laid out so the row at position 0 has a view holder. Without layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Swipes the first row, which marks that notice as viewed.
        swipe(list, 0);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A new home screen reloads the count, which drops to 1 after the swipe.
        TextView badgeAfterSwipe = AppRun.start(MainActivity.class, new Intent()).findViewById(R.id.notificationsCount);
        AppRun.waitFor(() -> badgeAfterSwipe.getText().toString().equals("1"));
        // The count view is passed the way a click would pass it.
        inbox.markAllAsViewed(inbox.findViewById(R.id.tvNotificationsCount));
        Activity again = AppRun.start(MainActivity.class, new Intent());
        TextView badgeAgain = again.findViewById(R.id.notificationsCount);
        // The badge hides, while the inbox reloads with both entries still listed.
        AppRun.waitFor(() -> badgeAgain.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 2);
    }

    /** A left swipe on the list's row, as its ItemTouchHelper hands it on. */
    static void swipe(RecyclerView list, int position) throws Exception {
        // Every ItemTouchHelper among the decorations gets the swipe. If there is none, nothing
        // happens.
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is read by reflection from the private mCallback field. If that
                // field is renamed, getDeclaredField throws NoSuchFieldException.
                java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                // setAccessible lets a private field be read from outside its class.
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
    }

    @Test
    public void aGuestHasNoBell() {
        Activity home = run.startAs(null);
        // A guest's home screen hides the bell entirely.
        assertEquals(View.GONE, home.findViewById(R.id.rl_menu_notifications).getVisibility());
    }

    @Test
    public void aStatusBarPushIsSpokenAndOpensTheCustomersReservations() {
        run.startAs("customer@begourmet.test");
        // speak is true, so the notice is also handed to speech.
        service().onMessageReceived(push("reservation_accepted", "StatusBar", true));
        Notification[] shown = statusBar();
        assertEquals(1, shown.length);
        assertEquals("Your table is ready", shadowOf(shown[0]).getContentText().toString());
        // The notice's content intent targets the customer's reservations.
        Intent opens = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals(UserReservations.class.getName(), opens.getComponent().getClassName());
        // Started services without a component are skipped. If the queue runs out,
        // getNextStartedService returns null and the loop's check throws.
        Intent spoken;
        do
            spoken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (spoken.getComponent() == null);
        assertEquals(TextToSpeechService.class.getName(), spoken.getComponent().getClassName());
        // The text to speak arrives as the "text" string array list extra.
        assertEquals("Your table is ready", spoken.getStringArrayListExtra("text").get(0));
        // Start id 1 queues the first text before the engine is ready.
        TextToSpeechService speaker = Robolectric.buildService(TextToSpeechService.class, spoken).create().startCommand(0, 1).get();
        // The engine is the one the service created.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is fired by hand. Both the queued first text and the later one are then spoken, in
        // order.
        engine.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // A second start command adds a text after init.
        speaker.onStartCommand(new Intent().putStringArrayListExtra("text", new java.util.ArrayList<>(List.of("Table 4 calls"))), 0, 2);
        assertEquals(List.of("Your table is ready", "Table 4 calls"), engine.getSpokenTextList());
    }

    @Test
    public void aPopupPushOpensTheScreenItsEventNamesAndASilentOrIncompleteOneNothing() {
        Activity current = run.startAs("customer@begourmet.test");
        // A Silent push posts nothing and opens nothing.
        service().onMessageReceived(push("waiterCalled", "Silent", false));
        // A push that lacks a key it needs (here the message) is dropped.
        service().onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("event", "waiterCalled").addData("behaviour", "Popup").build());
        // Neither the silent push nor the incomplete one left a notice.
        assertEquals(0, statusBar().length);
        assertNull(shadowOf(current).getNextStartedActivity());
        // A Popup push with a department opens a screen directly.
        service().onMessageReceived(push("waiterCalled", "Popup", false, "departmentID", "3"));
        Intent next = shadowOf(current).getNextStartedActivity();
        assertEquals(Table.class.getName(), next.getComponent().getClassName());
        // departmentID is sent as the string "3" but appears as the number 3 in the payloadEvent
        // JSON.
        assertTrue(next.getStringExtra("payloadEvent").contains("\"departmentID\":3"));
    }

    @Test
    public void aBannerPushShowsOverTheCurrentScreenUntilClosed() {
        Activity home = run.startAs("customer@begourmet.test");
        service().onMessageReceived(push("order_request_canceled", "Banner", false));
        // The banner list is nested inside the banner container on the home screen.
        RecyclerView banners = home.findViewById(R.id.notification_banner_list).findViewById(R.id.rv_list);
        AppRun.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getItemCount() == 1);
        // Laid out so that row 0 exists as a view holder.
        banners.measure(0, 0);
        banners.layout(0, 0, 1000, 400);
        banners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnClose).performClick();
        // Closing removes the banner at once, with no wait.
        assertEquals(0, banners.getAdapter().getItemCount());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() {
        run.startAs("customer@begourmet.test");
        // A new token is passed in as the messaging service would pass it.
        service().onNewToken("token-from-fcm");
        // Waits until the server's device map holds 1 under the new token.
        AppRun.waitFor(() -> Integer.valueOf(1).equals(run.server.devices().get("token-from-fcm")));
    }

    @Test
    public void theListenersBroadcastShowsTheNoticeAndOpensTheOrderToJoin() {
        run.startAs("customer@begourmet.test");
        // Goes through the listener's broadcast rather than Firebase.
        broadcast("order_request_accept_to_join", "StatusBar", "organizationID", "1");
        AppRun.waitFor(() -> statusBar().length == 1);
        // The accept-to-join event also starts the venue's Order screen by itself, with the venue
        // id.
        Intent opened = started();
        assertEquals(Order.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("organizationID", 0));
    }

    /** The listener's payment notice carries its dialog: the home screen that the notice opens shows it on the popup screen. */
    @Test
    public void aPaymentNoticeOpensHomeWithItsDialogOnThePopupScreen() {
        run.startAs("customer@begourmet.test");
        // The dialog travels as a JSON string extra.
        broadcast("payment_committed", "StatusBar", "dialog", "{\"code\":16,\"title\":\"Thank you\",\"positiveButton\":\"OK\"}");
        AppRun.waitFor(() -> statusBar().length == 1);
        // The notice's content intent is started by hand, as a tap would start it.
        Activity home = AppRun.start(MainActivity.class, shadowOf(statusBar()[0].contentIntent).getSavedIntent());
        // The home screen then opens the popup screen that carries the dialog.
        Activity popup = AppRun.follow(home);
        assertEquals(NotificationPopup.class, popup.getClass());
        assertEquals("Thank you", ((TextView) popup.findViewById(R.id.tv_title)).getText().toString());
        // Only a positive button was given, so only it shows.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.rl_positive_button).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_negative_button).getVisibility());
    }

    /** A customer's notices by event, from Firebase and from the listener; a committed payment or order opens the venue's review at once, a canceled one home. */
    @Test
    public void aCustomersNoticesOpenTheScreensTheirEventsName() {
        run.startAs("customer@begourmet.test");
        // Each check clears the status bar, sends one push and reads the class its notice opens.
        assertEquals(Table.class.getName(), noticeOpens(true, "waiterCalled"));
        assertEquals(OrganizationReview.class.getName(), noticeOpens(true, "payment_committed"));
        // A committed payment also starts the venue's review straight away.
        assertEquals(1, started().getIntExtra("organizationID", 0));
        assertEquals(MainActivity.class.getName(), noticeOpens(true, "order_request_canceled"));
        // A canceled order also starts the home screen straight away.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(Table.class.getName(), noticeOpens(false, "waiterPayment"));
        assertEquals(UserReservations.class.getName(), noticeOpens(false, "reservation_rejected"));
        assertEquals(OrganizationReview.class.getName(), noticeOpens(false, "order_request_committed"));
        // A committed order's review takes its title from the push's reviewTitle.
        assertEquals("Casa Verde", started().getStringExtra("title"));
        assertEquals(MainActivity.class.getName(), noticeOpens(false, "order_request_suspended"));
        // A suspended order also starts the home screen straight away.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), noticeOpens(false, "promotion"));
        // A promotion starts nothing beyond its notice.
        assertNull(started());
    }

    /** A waiter's notices open the Requests in front for orders and calls, the reservations' history for bookings. */
    @Test
    public void aWaitersNoticesOpenTheRequestsInFrontOrTheReservations() {
        // A waiter's app opens on the Requests screen.
        assertEquals(Requests.class, run.startAs("waiter@begourmet.test").getClass());
        assertEquals(Requests.class.getName(), noticeOpens(true, "order_request_initialized"));
        // Reservation events open the reservation history instead of the requests.
        assertEquals(ReservationHistory.class.getName(), noticeOpens(true, "reservation_added"));
        assertEquals(Requests.class.getName(), noticeOpens(false, "waiterCalled"));
        assertEquals(ReservationHistory.class.getName(), noticeOpens(false, "reservation_added"));
        assertEquals(Requests.class.getName(), noticeOpens(false, "shift_changed"));
        // None of the waiter's notices started a screen by itself.
        assertNull(started());
    }

    /** A push over a screen that takes no pushes (ChangeTable, from a table's long press), from Firebase or the listener, still shows its notice. */
    @Test
    public void aPushOverAScreenThatTakesNoPushesStillShowsItsNotice() {
        // Places an order at table 111, so the tables list has a row to press.
        new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1001);
        Activity requests = run.startAs("waiter@begourmet.test");
        // Opens the tables list from the Requests screen.
        requests.findViewById(R.id.btnTable).performClick();
        Activity table = AppRun.follow(requests);
        // A long press on the first table opens ChangeTable.
        StaffTablesTest.row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performLongClick();
        assertEquals(ChangeTable.class, AppRun.follow(table).getClass());
        // The Firebase path still posts its notice over ChangeTable.
        service().onMessageReceived(push("order_request_initialized", "StatusBar", false));
        assertEquals(1, statusBar().length);
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The status bar was cleared first, so the one notice counted next belongs to this
        // broadcast.
        broadcast("order_request_initialized", "StatusBar");
        AppRun.waitFor(() -> statusBar().length == 1);
    }

    /** The waiter calls' popup on the Requests reads them all: the server keeps none active and the count hides. */
    @Test
    public void readingAllWaiterCallsClearsThem() throws Exception {
        // A customer calls the waiter for department 112 of venue 1.
        StaffRequestsTest.Orders orders = new StaffRequestsTest.Orders(run);
        orders.post(run.server.signIn("customer@begourmet.test").get("token").getAsString(), "organization/call-waiter", "{\"organizationID\":1,\"departmentID\":112}");
        Activity requests = run.startAs("dispatcher@begourmet.test");
        TextView count = requests.findViewById(R.id.callWaiterCount);
        // The count shows 1 once the Requests screen loads the call.
        AppRun.waitFor(() -> count.isShown() && count.getText().toString().equals("1"));
        requests.findViewById(R.id.ll_call_waiter_notifications).performClick();
        // 200 ms of looper time lets the popup open before its field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((View) StaffRequestsTest.field(StaffRequestsTest.field(requests, "callWaiterNotificationListPopup"), "rl_read_all")).performClick();
        AppRun.waitFor(() -> !count.isShown());
        // "[]" means the server has no active notifications left for the dispatcher.
        assertEquals("[]", orders.get(run.server.signIn("dispatcher@begourmet.test").get("token").getAsString(), "organization/notifications/active"));
    }

    /** The screen that the status-bar notice of a push of the event opens, sent by Firebase or by the listener's broadcast. */
    private String noticeOpens(boolean firebase, String event) {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The status bar is cleared first, so statusBar()[0] is this push's notice.
        if (firebase)
            service().onMessageReceived(push(event, "StatusBar", false, "organizationID", "1"));
        else
            broadcast(event, "StatusBar", "organizationID", "1");
        // The broadcast path is asynchronous, so the test waits for the notice.
        AppRun.waitFor(() -> statusBar().length == 1);
        return shadowOf(statusBar()[0].contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Set once the listener service has started, so later broadcasts reuse it.
     */
    private boolean listening;

    /** The broadcast of action com.braralin.www.begourmet, with the push data keys, that NotificationListener's receiver gets from the host. */
    private void broadcast(String event, String behaviour, String... more) {
        // The receiver is registered only through the service's setup.
        if (!listening)
            Robolectric.setupService(NotificationListener.class);
        listening = true;
        // The same keys and values as push, sent as string extras of the broadcast.
        Intent broadcast = new Intent("com.braralin.www.begourmet").putExtra("message", "Your table is ready").putExtra("reviewTitle", "Casa Verde").putExtra("event", event)
                .putExtra("flag", "16").putExtra("priority", "1").putExtra("useTextToSpeech", "false").putExtra("behaviour", behaviour);
        for (int i = 0; i < more.length; i += 2)
            broadcast.putExtra(more[i], more[i + 1]);
        // Sent to the application, so any receiver registered for the action gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
    }

    /** The next screen that the app started by itself (a service or a receiver), if any. */
    private static Intent started() {
        // Intents without a component are skipped. The method returns null once the queue is
        // empty.
        Intent next;
        do
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }
}
