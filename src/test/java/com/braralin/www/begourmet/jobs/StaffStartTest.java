/*
 * Signs each staff account in, starts the app through the shared AppRun, and checks which screen
 * the start lands on for the waiter, front desk, dispatcher and delivery accounts. Every test gets
 * its screen from startAs, and tearDown stops the run after each test so no signed-in state
 * carries over to the next one.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each staff role, signed in, starts the app and lands on its own start screen, which opens without crashing. */
@RunWith(RobolectricTestRunner.class)
public class StaffStartTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own run, and tearDown stops
     * it.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Starts SplashScreenActivity signed in as the account, and follows it. */
    private Activity startAs(String account) {
        Activity screen = run.startAs(account);
        AppRun.waitFor(() -> true);
        // The landed screen must not already be finishing, so a start screen that closes itself at
        // once fails here even when its class matches.
        assertFalse(screen.isFinishing());
        return screen;
    }

    @Test
    public void aWaiterStartsOnTheRequests() {
        assertEquals(Requests.class, startAs("waiter@begourmet.test").getClass());
    }

    /** Its bottom menu's Account opens the account menu, as on the home. */
    @Test
    public void theFrontDeskStartsOnTheRequests() {
        Activity requests = startAs("frontdesk@begourmet.test");
        assertEquals(Requests.class, requests.getClass());
        // Clicks the account entry of the bottom menu on Requests; the next screen followed from
        // Requests must then be the login popup.
        requests.findViewById(R.id.rl_menu_account).performClick();
        assertEquals(PopupLogin.class, AppRun.follow(requests).getClass());
    }

    @Test
    public void aDispatcherStartsOnTheRequests() {
        assertEquals(Requests.class, startAs("dispatcher@begourmet.test").getClass());
    }

    @Test
    public void aDeliveryBoyStartsOnTheDeliveryRequests() {
        assertEquals(DeliveryRequests.class, startAs("delivery@begourmet.test").getClass());
    }
}
