package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.PopupLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/** B1 sign-in: Login as the account menu opens it, by e-mail, phone, Facebook and Google; where each user goes after. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.PlayServicesInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class SignInTest {
    /** Play services (absent here) give the app its messaging token; this hands it one as they would. */
    @Implements(FirebaseInstanceId.class)
    public static class PlayServicesInstanceId {
        static final String TOKEN = "device-of-this-run";

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return "instance-of-this-run";
                }

                public String getToken() {
                    return TOKEN;
                }
            });
        }
    }

    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** The home screen's Account button opens the account menu, whose Log In opens Login. */
    private Login openLoginFromTheAccountMenu() {
        Activity home = AppRun.follow(AppRun.start(SplashScreenActivity.class, new Intent()));
        home.findViewById(R.id.rl_menu_account).performClick();
        Activity menu = AppRun.follow(home);
        assertEquals(PopupLogin.class, menu.getClass());
        menu.findViewById(R.id.btnLog).performClick();
        return (Login) AppRun.follow(menu);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aCustomerSignsInByEmailFromTheAccountMenuAndReturnsWithTheDeviceRegistered() {
        Login login = openLoginFromTheAccountMenu();
        type(login, R.id.username, "customer@begourmet.test");
        type(login, R.id.password, "customer-pass");
        login.findViewById(R.id.signin).performClick();
        AppRun.waitFor(login::isFinishing);
        assertEquals("customer@begourmet.test", new Session(login).getUser().account);
        assertNull(shadowOf(login).getNextStartedActivity());
        AppRun.waitFor(() -> Integer.valueOf(1).equals(run.server.devices().get(PlayServicesInstanceId.TOKEN)));
    }
}
