/*
 * Drives the launch path end to end. SplashScreenActivity is started, followed to the screen it
 * opens, and then that screen's content, the update dialog and the stored Session are checked.
 * Each test configures its AppRun's server before the splash starts, or signs in before or after
 * the splash is created, and tearDown stops the run afterwards. Lists, pager pages and the badge
 * are filled asynchronously, so those checks go through AppRun.waitFor instead of asserting at
 * once.
 */
package com.braralin.www.begourmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.ui.MainActivity;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start-up jobs of SplashScreenActivity and BaseActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own AppRun
     * and server.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void aGuestLandsOnTheHomeScreenWithTheVenuesAndTheTenant() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        Activity home = AppRun.follow(splash);
        assertEquals(MainActivity.class, home.getClass());
        RecyclerView venues = home.findViewById(R.id.rv_organizations);
        // The expected counts of two venues and three promotion pages are what the server returns
        // for a guest on the default tenant.
        AppRun.waitFor(() -> venues.getAdapter().getItemCount() == 2);
        ViewPager promotions = home.findViewById(R.id.view_pager);
        AppRun.waitFor(() -> promotions.getAdapter() != null && promotions.getAdapter().getCount() == 3);
        // The startup jobs store the tenant in the Session, so a new Session on the same context
        // reads it back.
        assertEquals("begourmet-local", new Session(home).getSmartContract().contract);
        // A guest has no bell.
        assertEquals(View.GONE, home.findViewById(R.id.rl_menu_notifications).getVisibility());
    }

    @Test
    public void aHigherServerVersionAsksToUpdateAndIgnoreGoesOn() {
        // This must be set before the splash starts, because its version check runs during
        // startup.
        run.server.setLatestVersion("2", "2.0", false);
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
        // While the dialog is open the splash starts nothing; it waits for the user's choice.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Ignore is the negative button, and pressing it lets the splash carry on to the home
        // screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());
    }

    @Test
    public void aChangedVersionNameClearsTheSession() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        // The test signs in first and then overwrites the stored version with "0.9". The splash
        // then sees a version different from the app's and clears the user. It stores "1.0" in its
        // place, the value checked at the end.
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        session.setVersion("0.9");
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        AppRun.follow(splash);
        assertNull(new Session(splash).getUser());
        assertEquals("1.0", new Session(splash).getVersion());
    }

    @Test
    public void aCustomerSeesTheBadgeUsesTheMenuAndLogsOut() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        run.signIn(splash, "customer@begourmet.test");
        // Calling onResume again makes the splash act on the sign-in that happened after it was
        // created.
        splash.onResume();
        Activity home = AppRun.follow(splash);
        assertEquals(MainActivity.class, home.getClass());
        TextView badge = home.findViewById(R.id.notificationsCount);
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // "1" is this account's notification count on the server.
        assertEquals("1", badge.getText().toString());

        home.findViewById(R.id.rl_menu_reservation).performClick();
        // getNextStartedActivity only reads the intent the click produced; the reservation screen
        // is not actually launched.
        assertEquals(ReservationHistory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Logging out sends the user back to MainActivity, and the session no longer holds a user.
        home.findViewById(R.id.rl_menu_logout).performClick();
        Activity after = AppRun.follow(home);
        assertEquals(MainActivity.class, after.getClass());
        assertNull(new Session(after).getUser());
    }
}
