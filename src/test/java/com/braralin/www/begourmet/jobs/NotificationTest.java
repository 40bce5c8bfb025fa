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
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.NotificationListener;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.TextToSpeechService;
import com.braralin.www.begourmet.ui.MainActivity;
import com.braralin.www.begourmet.ui.Notifications;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Issue 17: the notifications inbox and badge, and push messages over the current screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Splash → the home screen, signed in as the account (null: a guest). */
    private Activity home(String account) {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        if (account != null)
            run.signIn(splash, account);
        return AppRun.follow(splash);
    }

    /** The data keys that MyFirebaseService reads, as the push server sends them. */
    private static RemoteMessage push(String event, String behaviour, boolean speak, String... more) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("message", "Your table is ready").addData("reviewTitle", "Casa Verde").addData("event", event)
                .addData("flag", "16").addData("priority", "1").addData("useTextToSpeech", String.valueOf(speak)).addData("behaviour", behaviour);
        for (int i = 0; i < more.length; i += 2)
            message.addData(more[i], more[i + 1]);
        return message.build();
    }

    private static MyFirebaseService service() {
        return Robolectric.setupService(MyFirebaseService.class);
    }

    private static Notification[] statusBar() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void theInboxFromTheBellListsCountsAndMarksAllViewed() {
        run.server.notifyUser("customer@begourmet.test", "Order #7: Accepted");
        Activity home = home("customer@begourmet.test");
        TextView badge = home.findViewById(R.id.notificationsCount);
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
        View bell = home.findViewById(R.id.rl_menu_notifications);
        assertEquals(View.VISIBLE, bell.getVisibility());
        bell.performClick();
        Notifications inbox = (Notifications) AppRun.follow(home);
        RecyclerView list = inbox.findViewById(R.id.rv_notifications);
        TextView count = inbox.findViewById(R.id.tvNotificationsCount);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2 && count.getText().toString().equals("2"));
        assertEquals("Order #7: Accepted", VoucherTest.text(VoucherTest.firstRow(inbox, R.id.rv_notifications, 2), R.id.tvMessage));
        inbox.markAllAsViewed(inbox.findViewById(R.id.tvNotificationsCount));
        Activity again = AppRun.start(MainActivity.class, new Intent());
        TextView badgeAgain = again.findViewById(R.id.notificationsCount);
        AppRun.waitFor(() -> badgeAgain.getVisibility() == View.GONE);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aGuestHasNoBell() {
        Activity home = home(null);
        assertEquals(View.GONE, home.findViewById(R.id.rl_menu_notifications).getVisibility());
    }

    @Test
    public void aStatusBarPushIsSpokenAndOpensTheCustomersReservations() {
        home("customer@begourmet.test");
        service().onMessageReceived(push("reservation_accepted", "StatusBar", true));
        Notification[] shown = statusBar();
        assertEquals(1, shown.length);
        assertEquals("Your table is ready", shadowOf(shown[0]).getContentText().toString());
        Intent opens = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals(UserReservations.class.getName(), opens.getComponent().getClassName());
        Intent spoken;
        do
            spoken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (spoken.getComponent() == null);
        assertEquals(TextToSpeechService.class.getName(), spoken.getComponent().getClassName());
        assertEquals("Your table is ready", spoken.getStringArrayListExtra("text").get(0));
    }

    @Test
    public void aPopupPushOpensTheScreenItsEventNamesAndASilentOneNothing() {
        Activity current = home("customer@begourmet.test");
        service().onMessageReceived(push("waiterCalled", "Silent", false));
        assertEquals(0, statusBar().length);
        assertNull(shadowOf(current).getNextStartedActivity());
        service().onMessageReceived(push("waiterCalled", "Popup", false, "departmentID", "3"));
        Intent next = shadowOf(current).getNextStartedActivity();
        assertEquals(Table.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("payloadEvent").contains("\"departmentID\":3"));
    }

    @Test
    public void aBannerPushShowsOverTheCurrentScreen() {
        Activity home = home("customer@begourmet.test");
        service().onMessageReceived(push("order_request_canceled", "Banner", false));
        RecyclerView banners = home.findViewById(R.id.notification_banner_list).findViewById(R.id.rv_list);
        AppRun.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() {
        home("customer@begourmet.test");
        service().onNewToken("token-from-fcm");
        AppRun.waitFor(() -> Integer.valueOf(1).equals(run.server.devices().get("token-from-fcm")));
    }

    @Test
    public void theListenersBroadcastShowsTheNoticeAndOpensTheOrderToJoin() {
        home("customer@begourmet.test");
        Robolectric.setupService(NotificationListener.class);
        Intent broadcast = new Intent("com.braralin.www.begourmet");
        Map.of("message", "Ana let you join", "reviewTitle", "Casa Verde", "event", "order_request_accept_to_join", "flag", "16",
                "priority", "1", "useTextToSpeech", "false", "behaviour", "StatusBar", "organizationID", "1").forEach(broadcast::putExtra);
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        AppRun.waitFor(() -> statusBar().length == 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Order.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("organizationID", 0));
    }
}
