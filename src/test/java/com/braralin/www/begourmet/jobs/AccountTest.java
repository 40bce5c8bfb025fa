/*
 * Drives the app under Robolectric through the account menu and the screens it opens, checking
 * each one both on screen and against the local server. Every test starts from the splash screen,
 * optionally signs in through AppRun, and moves from screen to screen with AppRun.follow; home and
 * open build that shared path. After a screen acts, call talks to the same server directly, so a
 * test can prove the server's state changed, for example that an old token or a new password
 * behaves as expected. Each test gets its own AppRun, and tearDown stops it once the test ends.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.Encrypt;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.ui.ChangePassword;
import com.braralin.www.begourmet.ui.Contact;
import com.braralin.www.begourmet.ui.Contracts;
import com.braralin.www.begourmet.ui.EmployeeShift;
import com.braralin.www.begourmet.ui.KYC;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.MainActivity;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.Properties;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.Settings;
import com.braralin.www.begourmet.ui.Validation;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.ui.orders.OrderHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.braralin.www.begourmet.ui.tickets.UserTickets;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.AccountRoutes;

/** The account menu and the screens it opens, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit makes a new instance of the class for every test, so each test gets its own AppRun and
     * the server it holds; no state carries over from one test to the next.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, so the server is stopped before the
        // next test starts its own.
        run.stop();
    }

    /** Starts the app signed in as the account (null: a guest) and follows to the home screen. */
    private Activity home(String account) {
        // The splash screen is started with an empty intent; signing in happens after it exists
        // but before following it, so the splash already sees the session when it picks the next
        // screen.
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        if (account != null)
            run.signIn(splash, account);
        Activity home = AppRun.follow(splash);
        // Holds for guests and signed-in users alike; open depends on landing on MainActivity,
        // since that screen holds rl_menu_account.
        assertEquals(MainActivity.class, home.getClass());
        return home;
    }

    /** The home screen's Account button (its bottom menu), then the menu's button that opens the screen. */
    private Activity open(String account, int button) {
        Activity home = home(account);
        home.findViewById(R.id.rl_menu_account).performClick();
        Activity menu = AppRun.follow(home);
        assertEquals(PopupLogin.class, menu.getClass());
        // A button of 0 is never a real view id here; it asks for the menu itself, so tests can
        // check the menu's own views.
        if (button == 0)
            return menu;
        menu.findViewById(button).performClick();
        return AppRun.follow(menu);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitForDialog(String message) {
        // The dialog is checked for null and for showing before its message is read, so the wait
        // keeps polling instead of throwing while no dialog exists yet.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Calls the stand-in server as another client would; answers the body, or null for an error. */
    private static JsonObject call(String method, String path, String token, String json) throws Exception {
        // Every request carries the contract header with the tenant the tests run on, the same one
        // choosingATenantRestartsTheAppOnIt starts from.
        Request.Builder request = new Request.Builder().url("http://localhost:8089/" + path).header("contract", "begourmet-local");
        if (token != null)
            request.header("x-access-token", token);
        // A null json gives a null body, which OkHttp requires for GET; any other method here
        // sends its json as application/json.
        request.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        // try-with-resources closes the response, which frees its connection whether the body was
        // read or not.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // Any status outside 200–299 gives null instead of throwing, so tests can assert a
            // refusal with assertNull.
            return response.isSuccessful() ? JsonParser.parseString(response.body().string()).getAsJsonObject() : null;
        }
    }

    @Test
    public void theAccountMenuOpensWhatEachButtonNames() {
        // Opens the menu for a signed-in customer; the name shown comes from that account.
        Activity menu = open("customer@begourmet.test", 0);
        assertEquals("Ana Pop", ((TextView) menu.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnKYC).getVisibility());
        Object[][] buttons = {{R.id.btnChangePassword, ChangePassword.class}, {R.id.btnProperties, Properties.class}, {R.id.btnKYC, KYC.class},
                {R.id.btnValidations, Validation.class}, {R.id.btnSettings, Settings.class}, {R.id.btnReservations, UserReservations.class},
                {R.id.btnTickets, UserTickets.class}, {R.id.btnHistory, OrderHistory.class}, {R.id.btnVoucher, Vouchers.class},
                {R.id.btnLoyalty, Vouchers.class}, {R.id.btnInvite, Contact.class}, {R.id.btnHome, SplashScreenActivity.class}};
        // Each click only queues an intent, and getNextStartedActivity removes it from the queue,
        // so every row checks its own intent and the menu stays open for the next one.
        for (Object[] button : buttons) {
            click(menu, (Integer) button[0]);
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            // Only the Home button is checked for the EXIT extra, which it sets to true.
            if (button[1] == SplashScreenActivity.class)
                assertTrue(next.getBooleanExtra("EXIT", false));
        }
        // Settings is started directly instead of from the menu; the check only needs its slider
        // to exist in the layout.
        Activity settings = AppRun.start(Settings.class, new Intent());
        assertNotNull(settings.findViewById(R.id.fluidSlider));
    }

    @Test
    public void aGuestsMenuOffersSignInAndHidesTheAccountScreens() {
        Activity menu = open(null, 0);
        // For a guest, each of these five buttons must be GONE, not just hidden with INVISIBLE.
        for (int staff : new int[]{R.id.btnChangePassword, R.id.btnRequests, R.id.btnHistoryReservations, R.id.btnHistoryTickets, R.id.btnEvents})
            assertEquals(View.GONE, menu.findViewById(staff).getVisibility());
        click(menu, R.id.btnLog);
        assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutSignsOutOfTheServerAndTheApp() throws Exception {
        Activity menu = open("customer@begourmet.test", 0);
        // The token is read before logging out because the session is cleared afterwards, and call
        // needs it to ask the server.
        String token = new Session(menu).getUser().token;
        click(menu, R.id.btnLog);
        Activity home = AppRun.follow(menu);
        assertEquals(MainActivity.class, home.getClass());
        assertNull(new Session(home).getUser());
        // The server no longer accepts the token from before logout, so call returns null.
        assertNull(call("GET", "user", token, null));
    }

    @Test
    public void changePasswordChecksTheRepeatThenChangesItOnTheServer() throws Exception {
        Activity screen = open("customer@begourmet.test", R.id.btnChangePassword);
        type(screen, R.id.tvOldPassword, "customer-pass");
        type(screen, R.id.tvNewPassword, "new-secret-1");
        type(screen, R.id.tvNewRepeatPassword, "new-secret-2");
        click(screen, R.id.btnChangePassword);
        // Checked at once, with no wait, right after the click that used two different new
        // passwords.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        type(screen, R.id.tvNewRepeatPassword, "new-secret-1");
        click(screen, R.id.btnChangePassword);
        AppRun.waitFor(screen::isFinishing);
        // The password is sent through Encrypt.EncryptMethod, as the app sends it; a non-null
        // answer proves the server now accepts the new password.
        String login = "{\"account\":\"customer@begourmet.test\",\"password\":\"" + Encrypt.EncryptMethod("new-secret-1") + "\"}";
        assertNotNull(call("POST", "user/login", null, login));
    }

    @Test
    public void changePasswordWithAWrongCurrentOneShowsTheServersMessage() {
        Activity screen = open("waiter@begourmet.test", R.id.btnChangePassword);
        type(screen, R.id.tvOldPassword, "not-my-pass");
        type(screen, R.id.tvNewPassword, "new-secret-1");
        type(screen, R.id.tvNewRepeatPassword, "new-secret-1");
        click(screen, R.id.btnChangePassword);
        waitForDialog("The current password is not right");
        // Left with back before the answer comes, the screen shows it no more.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        click(screen, R.id.btnChangePassword);
        click(screen, R.id.btnBack);
        // The wrong-password call from the second click is left to finish here, so the assertion
        // below sees what its answer did after the screen was left.
        AppRun.callsEnd();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void preferencesLoadAndSaveOnTheServer() throws Exception {
        Activity screen = open("customer@begourmet.test", R.id.btnProperties);
        TextView language = screen.findViewById(R.id.tv_language);
        // Waiting for the language text means the server's values are on screen, so the switch
        // checks below see loaded values and not the layout's defaults.
        AppRun.waitFor(() -> "English".equals(language.getText().toString()));
        Switch sms = screen.findViewById(R.id.cbSMSNotification);
        assertFalse(sms.isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.cbEmailNotification)).isChecked());
        sms.setChecked(true);
        click(screen, R.id.btnSave);
        AppRun.waitFor(screen::isFinishing);
        String token = new Session(screen).getUser().token;
        // The saved values are read back from the server with the session token, not from the
        // screen, which has already finished.
        JsonObject properties = call("GET", "user", token, null).getAsJsonObject("properties");
        assertTrue(properties.getAsJsonObject("sms_notification").get("value").getAsBoolean());
        assertEquals("English", properties.getAsJsonObject("language").get("value").getAsString());
    }

    @Test
    public void kycVerifiesThePhoneAndTheEmailWithTheCodesSent() {
        Activity screen = open("customer@begourmet.test", R.id.btnKYC);
        EditText phone = screen.findViewById(R.id.etPhoneNumber);
        AppRun.waitFor(() -> "721000001".equals(phone.getText().toString()));
        click(screen, R.id.btnSMS);
        // The server records each code it sends, keyed by the phone number or address; the test
        // reads the code there, as the user would read the message.
        AppRun.waitFor(() -> run.server.sentCode("721000001") != null);
        type(screen, R.id.etSMS, run.server.sentCode("721000001"));
        click(screen, R.id.btnConfirmSMS);
        AppRun.waitFor(() -> screen.findViewById(R.id.llSms).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivSMS).getVisibility());

        type(screen, R.id.etEmailAddress, "ana.pop@mail.test");
        click(screen, R.id.btnEmail);
        AppRun.waitFor(() -> run.server.sentCode("ana.pop@mail.test") != null);
        // Picks a code that cannot match: if the server sent 000000 the test types 111111,
        // otherwise 000000, so the wrong-code dialog is certain.
        type(screen, R.id.etEmail, "000000".equals(run.server.sentCode("ana.pop@mail.test")) ? "111111" : "000000");
        click(screen, R.id.btnConfirmEmail);
        waitForDialog("The code is not right");
        type(screen, R.id.etEmail, run.server.sentCode("ana.pop@mail.test"));
        click(screen, R.id.btnConfirmEmail);
        AppRun.waitFor(() -> screen.findViewById(R.id.llEmail).getVisibility() == View.GONE);

        // Reopened, the tiers the server keeps mark both as verified.
        Activity again = AppRun.start(KYC.class, new Intent());
        // Both checkmarks have to show on a fresh screen, which only happens if the state came
        // back from the server.
        AppRun.waitFor(() -> again.findViewById(R.id.ivEmail).getVisibility() == View.VISIBLE && again.findViewById(R.id.ivSMS).getVisibility() == View.VISIBLE);
    }

    /** Once the authenticator is on, signing in (Login as PopupLogin's Log In opens it) asks for its key and takes only the right one. */
    @Test
    public void securityValidationConfirmsTheAuthenticatorKeyThatSignInThenAsksForAndTheSmsCode() {
        Activity screen = open("customer@begourmet.test", R.id.btnValidations);
        TextView key = screen.findViewById(R.id.tvKey);
        // The wait ends once the key text is 16 characters long, which is how this test knows the
        // server's answer has been shown.
        AppRun.waitFor(() -> key.getText().length() == 16);
        assertNotNull(((ImageView) screen.findViewById(R.id.ivTwoFAQrCode)).getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.iv2FA).getVisibility());
        // The code is computed from the shown key with 30-second steps; at 90,000 ms since the
        // epoch the step is 3. A step boundary passing between this line and the server's check
        // could change the expected code.
        type(screen, R.id.etGoogle, AccountRoutes.totp(key.getText().toString(), System.currentTimeMillis() / 30000));
        click(screen, R.id.btnConfirmGoogle);
        AppRun.waitFor(() -> screen.findViewById(R.id.iv2FA).getVisibility() == View.VISIBLE);

        Login login = AppRun.start(Login.class, new Intent(screen, Login.class));
        type(login, R.id.username, "customer@begourmet.test");
        type(login, R.id.password, "customer-pass");
        click(login, R.id.signin);
        // Sign-in is done waiting once the second-factor panel shows and the sign-in button is
        // enabled again.
        AppRun.waitFor(() -> login.findViewById(R.id.rel2FA).getVisibility() == View.VISIBLE && login.findViewById(R.id.signin).isEnabled());
        String right = AccountRoutes.totp(key.getText().toString(), System.currentTimeMillis() / 30000);
        // As with the email code, 123456 is typed unless that is the right code, in which case
        // 654321 is typed.
        type(login, R.id.et2FA, "123456".equals(right) ? "654321" : "123456");
        click(login, R.id.signin);
        AppRun.waitFor(() -> login.findViewById(R.id.signin).isEnabled());
        // After the refused code the button comes back enabled and the screen stays open, so the
        // right code can be typed next.
        assertFalse(login.isFinishing());
        type(login, R.id.et2FA, right);
        click(login, R.id.signin);
        AppRun.waitFor(login::isFinishing);

        click(screen, R.id.btnSMS);
        // The code is looked up under a different number string from the one KYC uses, because
        // this screen sends its code to that string.
        AppRun.waitFor(() -> run.server.sentCode("40721000001") != null);
        type(screen, R.id.etSMS, run.server.sentCode("40721000001"));
        click(screen, R.id.btnConfirmSMS);
        AppRun.waitFor(() -> screen.findViewById(R.id.ivSMS).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aWrongAuthenticatorKeyIsRefused() {
        Activity screen = open("customer@begourmet.test", R.id.btnValidations);
        AppRun.waitFor(() -> ((TextView) screen.findViewById(R.id.tvKey)).getText().length() == 16);
        type(screen, R.id.etGoogle, "12345");
        click(screen, R.id.btnConfirmGoogle);
        waitForDialog("The authenticator key is not right");
        assertEquals(View.GONE, screen.findViewById(R.id.iv2FA).getVisibility());
    }

    /** Login opens EmployeeShift, with these flags, for an employee whose user has companies. */
    private Activity shift(String account) {
        // Unlike home, this signs in and then starts EmployeeShift by hand, with the flags the
        // comment above names, instead of following the splash screen.
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        run.signIn(splash, account);
        Intent intent = new Intent(splash, EmployeeShift.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = AppRun.start(EmployeeShift.class, intent);
        RecyclerView outlets = screen.findViewById(R.id.rvList);
        // Returns only once the outlet list has at least one row, so callers can lay it out and
        // click rows.
        AppRun.waitFor(() -> outlets.getAdapter().getItemCount() > 0);
        return screen;
    }

    @Test
    public void anEmployeeChoosesTheShiftsOutletsThenGoesToTheRequests() {
        Activity screen = shift("manager@begourmet.test");
        RecyclerView outlets = screen.findViewById(R.id.rvList);
        assertEquals(2, outlets.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is laid out, so without this, getChildAt
        // would return null.
        outlets.layout(0, 0, 1000, 2000);
        ((EmployeeShift) screen).confirm(null);
        assertEquals("Select at least one outlet", ShadowToast.getTextOfLatestToast());
        // The second outlet, index 1 of the two asserted above, is selected before confirming
        // again.
        outlets.getChildAt(1).findViewById(R.id.relParent).performClick();
        // Screens the setup started before this one are not the shift's next screen.
        while (org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity() != null)
            ;
        ((EmployeeShift) screen).confirm(null);
        assertEquals(Requests.class, AppRun.follow(screen).getClass());
    }

    @Test
    public void aDeliveryEmployeesShiftLeadsToTheDeliveries() {
        Activity screen = shift("delivery@begourmet.test");
        RecyclerView outlets = screen.findViewById(R.id.rvList);
        outlets.layout(0, 0, 1000, 2000);
        // A delivery employee picks the first outlet; confirming then leads to DeliveryRequests
        // instead of Requests.
        outlets.getChildAt(0).findViewById(R.id.relParent).performClick();
        ((EmployeeShift) screen).confirm(null);
        Activity deliveries = AppRun.follow(screen);
        assertEquals(DeliveryRequests.class, deliveries.getClass());
        // Its menu button opens the account menu, with an employee's buttons.
        deliveries.findViewById(R.id.btn_menu).performClick();
        Activity menu = AppRun.follow(deliveries);
        assertEquals(PopupLogin.class, menu.getClass());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnChangePassword).getVisibility());
        // Change Password is shown and KYC hidden, the opposite of a customer's KYC button in
        // theAccountMenuOpensWhatEachButtonNames.
        assertEquals(View.GONE, menu.findViewById(R.id.btnKYC).getVisibility());
    }

    @Test
    public void backOnTheShiftScreenSignsOut() {
        Activity screen = shift("manager@begourmet.test");
        // Back does more than close the screen: it lands on MainActivity with the session cleared.
        screen.onBackPressed();
        assertEquals(MainActivity.class, AppRun.follow(screen).getClass());
        assertNull(new Session(screen).getUser());
    }

    @Test
    public void choosingATenantRestartsTheAppOnIt() {
        Activity home = home("customer@begourmet.test");
        home.findViewById(R.id.btn_contracts).performClick();
        Activity screen = AppRun.follow(home);
        assertEquals(Contracts.class, screen.getClass());
        RecyclerView list = screen.findViewById(R.id.rvList);
        // The list is laid out only after both tenants have loaded, so row 1 exists to be tapped.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(1).findViewById(R.id.rl_logo).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // The chosen contract is already in the session before the splash restarts, which is what
        // the restarted app reads.
        assertEquals("harbour-local", new Session(screen).getSmartContract().contract);
        // The restarted app asks the server for the chosen tenant and keeps it.
        Activity splash = AppRun.start(SplashScreenActivity.class, next);
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());
        // A fixed two-second wall-clock wait, since no view change marks when the tenant's details
        // arrive; the title is checked only after it.
        long answered = System.currentTimeMillis() + 2000;
        AppRun.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals("Blue Harbour", new Session(splash).getSmartContract().title);
    }

    @Test
    public void deletingATenantRemovesItForTheUser() {
        Activity home = home("customer@begourmet.test");
        home.findViewById(R.id.btn_contracts).performClick();
        Activity screen = AppRun.follow(home);
        RecyclerView list = screen.findViewById(R.id.rvList);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.layout(0, 0, 1000, 2000);
        // The delete button sits inside row 1, so the list must be laid out first, as in the test
        // above.
        list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        // The row count falling from 2 to 1 shows that the list reloaded after the delete.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
