/*
 * Robolectric tests drive the app's sign-in, sign-up, and phone and e-mail validation screens
 * against the test server held by an AppRun, which each test gets fresh and tearDown stops. Each
 * test opens a screen, either through the splash screen and account menu or directly with login().
 * It fills fields with type, clicks, then polls with AppRun.waitFor until the asynchronous answer
 * has arrived. It then checks the Session on the device, the next started activity, toasts, or
 * what the server recorded. Codes the server sends are read back with sentCode, so the tests type
 * the real code.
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
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.EmployeeShift;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.user.EmailValidation;
import com.braralin.www.begourmet.ui.user.PhoneValidation;
import com.braralin.www.begourmet.ui.user.SignUp;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Sign in (Login, as the account menu opens it: e-mail, SMS-verified account, phone, Facebook, Google, and
 * where each user goes after), the SMS code read, sign up, phone and e-mail validation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.PlayServicesInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class SignInTest {
    /** Play services (absent here) give the app its messaging token; this hands it one as they would. */
    @Implements(FirebaseInstanceId.class)
    public static class PlayServicesInstanceId {
        /**
         * Shared between the shadow, which hands it out, and the tests, which look it up in
         * server.devices() to see whether a sign-in registered this device.
         */
        static final String TOKEN = "device-of-this-run";

        /**
         * Replaces FirebaseInstanceId.getInstanceId for every test through the class's Config;
         * instrumentedPackages lets Robolectric instrument that package so the shadow takes
         * effect. The returned task is already complete, so listeners added to it see the result
         * without waiting.
         */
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

    /**
     * JUnit builds a new SignInTest for each test method, so every test gets its own AppRun.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so every run is stopped before the next test starts
        // its own.
        run.stop();
    }

    /** The home screen's Account button opens the account menu, whose Log In opens Login. */
    private Login openLoginFromTheAccountMenu() {
        // follow is used throughout to move from an activity to the one it just started; here from
        // the splash screen to home.
        Activity home = AppRun.follow(AppRun.start(SplashScreenActivity.class, new Intent()));
        home.findViewById(R.id.rl_menu_account).performClick();
        Activity menu = AppRun.follow(home);
        // Checking the class first makes a wrong screen fail here, rather than as a missing btnLog
        // view.
        assertEquals(PopupLogin.class, menu.getClass());
        menu.findViewById(R.id.btnLog).performClick();
        return (Login) AppRun.follow(menu);
    }

    /**
     * Sets the text directly; the id must name an EditText or the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aCustomerSignsInByEmailFromTheAccountMenuAndReturnsWithTheDeviceRegistered() {
        Login login = openLoginFromTheAccountMenu();
        // Login opened from the menu shows the Back label in the first child of the back button,
        // and an empty location line.
        assertEquals("Back", ((TextView) ((android.view.ViewGroup) login.findViewById(R.id.backbutton)).getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.tvLocation)).getText().toString());
        type(login, R.id.username, "customer@begourmet.test");
        type(login, R.id.password, "customer-pass");
        login.findViewById(R.id.signin).performClick();
        // Sign-in is asynchronous, so the Session is read only once Login has finished.
        AppRun.waitFor(login::isFinishing);
        assertEquals("customer@begourmet.test", new Session(login).getUser().account);
        // A customer goes back to the screen that opened Login; no further activity is started,
        // unlike the staff cases.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Integer.valueOf(1).equals copes with the null the map gives before the token is
        // registered, which comparing with == would unbox and throw on; the count of 1 means one
        // registration.
        AppRun.waitFor(() -> Integer.valueOf(1).equals(run.server.devices().get(PlayServicesInstanceId.TOKEN)));
    }

    /** Login as PopupLogin's Log In builds its intent. */
    private static Login login() {
        // Starting Login directly skips the splash screen and menu, which most tests here do not
        // need.
        return AppRun.start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
    }

    /**
     * Clicks the first ClickableSpan; the text must be Spanned and hold at least one span, or the
     * cast or the [0] index throws.
     */
    private static void clickLink(TextView text) {
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    /** The device's last token is deleted before the new one is registered; one the server no longer knows stays. */
    @Test
    public void aDeviceTokenTheServerNoLongerKnowsIsKeptAfterSignIn() {
        Login login = login();
        // A stored token the server does not know; per the method's comment it stays in the
        // Session after sign-in, and TOKEN is not registered.
        new Session(login).SetToken("forgotten-device");
        type(login, R.id.username, "customer@begourmet.test");
        type(login, R.id.password, "customer-pass");
        login.findViewById(R.id.signin).performClick();
        AppRun.waitFor(login::isFinishing);
        AppRun.callsEnd();
        assertEquals("forgotten-device", new Session(login).GetToken());
        // The new token is absent, so sign-in did not register the device in this case.
        assertFalse(run.server.devices().containsKey(PlayServicesInstanceId.TOKEN));
    }

    @Test
    public void aMissingOrWrongPasswordKeepsTheGuestOnLogin() {
        Login login = login();
        type(login, R.id.username, "customer@begourmet.test");
        login.findViewById(R.id.signin).performClick();
        // With the password empty, the field gets a "Required" error before anything is sent.
        assertEquals("Required", ((EditText) login.findViewById(R.id.password)).getError().toString());
        type(login, R.id.password, "guess");
        login.findViewById(R.id.signin).performClick();
        // A wrong password is only known once the server answers, so the toast is polled for.
        AppRun.waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again and no Session is stored, so the guest can retry from the
        // same screen.
        assertTrue(login.findViewById(R.id.signin).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(new Session(login).getUser());
    }

    @Test
    public void staffGoToTheirShiftOrTheirRequests() {
        String[][] cases = {{"waiter@begourmet.test", Requests.class.getName()}, {"delivery@begourmet.test", DeliveryRequests.class.getName()},
                {"manager@begourmet.test", EmployeeShift.class.getName()}};
        for (String[] staff : cases) {
            // A new Login for every account, so one case's finished screen does not affect the
            // next.
            Login login = login();
            type(login, R.id.username, staff[0]);
            type(login, R.id.password, staff[0].split("@")[0] + "-pass");
            login.findViewById(R.id.signin).performClick();
            // A one-element array lets the lambda keep the intent it found; getNextStartedActivity
            // removes it from the queue, so calling it again would not return the same intent.
            Intent[] next = new Intent[1];
            AppRun.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
            assertEquals(staff[1], next[0].getComponent().getClassName());
        }
    }

    /** An account that asks for a code by SMS besides the password (SecuritySMS). */
    @Test
    public void anAccountWithSmsVerificationSignsInWithTheCodeSent() {
        Login login = login();
        type(login, R.id.username, "secure@begourmet.test");
        type(login, R.id.password, "secure-pass");
        login.findViewById(R.id.signin).performClick();
        // For this account, the password alone does not finish Login; it reveals the SMS panel
        // instead.
        AppRun.waitFor(() -> login.findViewById(R.id.relSMS).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        login.findViewById(R.id.btnSMS).performClick();
        // btnSMS asks the server to send the code; the test polls until the server has recorded
        // one for the account.
        AppRun.waitFor(() -> run.server.sentCode("secure@begourmet.test") != null);
        type(login, R.id.etSMS, run.server.sentCode("secure@begourmet.test"));
        // The same signin button now submits again, this time with the code typed in.
        login.findViewById(R.id.signin).performClick();
        AppRun.waitFor(login::isFinishing);
        // 8 is the userID the server gives this account.
        assertEquals(8, new Session(login).getUser().userID);
    }

    /** An HTTP 403 opens Login, or with quickLogin the phone screen that signs a guest in by code. */
    @Test
    public void aForbiddenAnswerOpensLoginOrTheQuickPhoneSignIn() throws Exception {
        Activity home = AppRun.start(com.braralin.www.begourmet.ui.MainActivity.class, new Intent());
        // A session must exist so the 403 can be seen to clear it.
        run.signIn(home, "customer@begourmet.test");
        org.json.JSONObject forbidden = new org.json.JSONObject("{\"error\":403}");
        // The last argument chooses the screen: false opens Login, true opens the quick phone
        // sign-in. Either way the call answers false and drops the Session.
        assertFalse(ApiHandler.isAuthenticated(forbidden, home, null, false));
        assertNull(new Session(home).getUser());
        assertEquals(Login.class, AppRun.follow(home).getClass());
        // a second 403 while Login is up opens nothing more
        assertFalse(ApiHandler.isAuthenticated(forbidden, home, null, false));
        assertNull(shadowOf(home).getNextStartedActivity());
        // With Login already up, asking for the quick sign-in still opens PhoneValidation.
        assertFalse(ApiHandler.isAuthenticated(forbidden, home, null, true));
        PhoneValidation quick = (PhoneValidation) AppRun.follow(home);
        type(quick, R.id.et_phone, "721000001");
        quick.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> quick.findViewById(R.id.otp_confirmation_panel).getVisibility() == View.VISIBLE);
        // The server keys the code by the calling code followed by the number; with no country
        // picked on this screen, the key starts with 1.
        type(quick, R.id.et_otp, run.server.sentCode("1721000001"));
        quick.validateCode(null); // the Validate button's onClick
        AppRun.waitFor(quick::isFinishing);
        // A token in the Session shows the guest is now signed in.
        assertNotNull(new Session(quick).getUser().token);
    }

    /** By phone: the country from the list (GetCountries), the code the server sent typed in. */
    @Test
    public void aCustomerSignsInByPhoneWithTheCodeSent() {
        Login login = login();
        login.findViewById(R.id.btn_phone).performClick();
        login.findViewById(R.id.ll_calling_code).performClick();
        // The picker dialog is the latest one; its list fills only after the countries arrive, so
        // the test waits for all 3.
        RecyclerView countries = ShadowDialog.getLatestDialog().findViewById(R.id.rvList);
        AppRun.waitFor(() -> countries.getAdapter().getItemCount() == 3);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_search)).setText("rom");
        assertEquals(1, countries.getAdapter().getItemCount());
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition would return null.
        countries.measure(0, 0);
        countries.layout(0, 0, 500, 1000);
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking the country sets the calling code shown beside the number, which then prefixes
        // the server's key, giving "40721000001".
        assertEquals("40", ((TextView) login.findViewById(R.id.tv_calling_code)).getText().toString());
        type(login, R.id.et_phone, "721000001");
        login.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> login.findViewById(R.id.otp_confirmation_panel).getVisibility() == View.VISIBLE);
        // The send button stays disabled while a code is pending.
        assertFalse(login.findViewById(R.id.btn_send_sms).isEnabled());
        type(login, R.id.et_otp, run.server.sentCode("40721000001"));
        login.findViewById(R.id.signin).performClick();
        AppRun.waitFor(login::isFinishing);
        // That number belongs to the account with userID 1, the same account the Google sign-in
        // reaches with the customer's e-mail.
        assertEquals(1, new Session(login).getUser().userID);
    }

    /** The SMS code read: Play services broadcast the consented message, and the code in it signs in. */
    @Test
    public void theCodeInTheConsentedSmsFillsTheFieldAndSignsIn() {
        Login login = login();
        login.findViewById(R.id.btn_phone).performClick();
        type(login, R.id.et_phone, "721000099");
        login.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> login.findViewById(R.id.otp_confirmation_panel).getVisibility() == View.VISIBLE);
        // Login is expected to start whatever consent intent the broadcast carries; only its
        // action is compared below.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // The broadcast has the shape the SMS Retriever sends, with a success status and a consent
        // intent, which Login must start for a result.
        login.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // An already-true condition, so waitFor returns at once and the broadcast is handled
        // before the started activity is read.
        AppRun.waitFor(() -> true);
        ShadowActivity.IntentForResult prompt = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), prompt.intent.getAction());
        String code = run.server.sentCode("1721000099");
        // The result carries the whole message; Login must pull the code out of the surrounding
        // text.
        shadowOf(login).receiveResult(prompt.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + code + ". Do not share it."));
        // The code lands in the field and Login then finishes without a click on signin.
        assertEquals(code, ((EditText) login.findViewById(R.id.et_otp)).getText().toString());
        AppRun.waitFor(login::isFinishing);
        // formattedPhone.phone holds the number as typed, without the calling code.
        assertEquals("721000099", new Session(login).getUser().formattedPhone.phone);
    }

    /** Facebook's and Google's clients hand the app a token; Login's own handlers take it from there. */
    @Test
    public void facebookAndGoogleSignInsReachTheServer() {
        Login facebook = login();
        // The handler is called directly with a null view, as its onClick would call it; it must
        // start Facebook's activity for a result.
        facebook.facebookButtonClicked(null); // the Facebook button's onClick
        assertEquals("com.facebook.FacebookActivity", shadowOf(facebook).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Called as Facebook's callback would, with the token, id, e-mail and name; the Session's
        // first name is the first word of the name given.
        facebook.LoginWithFacebook("fb-access-token", "fb-1001", "dana@begourmet.test", "Dana Pop");
        AppRun.waitFor(facebook::isFinishing);
        assertEquals("Dana", new Session(facebook).getUser().firstName);

        Login google = login();
        google.googleButtonClicked(null); // the Google button's onClick
        Intent googleScreen = shadowOf(google).getNextStartedActivityForResult().intent;
        assertTrue(googleScreen.getComponent().getClassName().endsWith("SignInHubActivity"));
        // A cancelled Google result shows the failure toast, and Login stays open.
        shadowOf(google).receiveResult(googleScreen, Activity.RESULT_CANCELED, null);
        assertEquals(google.getString(R.string.login_google_failed), ShadowToast.getTextOfLatestToast());
        String claims = "{\"sub\":\"g-2002\",\"email\":\"customer@begourmet.test\",\"name\":\"Ana Pop\"}";
        // Builds a three-part token: a fixed first segment, the claims as unpadded base64url
        // UTF-8, and a last segment; the claims carry the customer's e-mail.
        google.LoginWithGoogle("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig");
        AppRun.waitFor(google::isFinishing);
        // The e-mail matches the existing customer, so the account with userID 1 is signed in.
        assertEquals(1, new Session(google).getUser().userID);
    }

    /** Sign up from Login's link: the account is registered, signed in, and the phone is to be validated next. */
    @Test
    public void aGuestSignsUpFromLoginAndGoesOnToPhoneValidation() {
        Login login = login();
        clickLink(login.findViewById(R.id.signUpText));
        SignUp signUp = (SignUp) AppRun.follow(login);
        type(signUp, R.id.firstName, "Dana");
        type(signUp, R.id.lastName, "Pop");
        type(signUp, R.id.username, "dana@begourmet.test");
        type(signUp, R.id.password, "dana-pass");
        type(signUp, R.id.et_phone, "721000077");
        signUp.findViewById(R.id.signUp).performClick();
        // With terms unchecked, signing up only shows an alert; server.signIn returning null
        // confirms that nothing was registered.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(run.server.signIn("dana@begourmet.test"));
        ((CheckBox) signUp.findViewById(R.id.terms)).setChecked(true);
        signUp.findViewById(R.id.signUp).performClick();
        // Once terms are checked, the account is created and signed in, and phone validation opens
        // next.
        assertEquals(PhoneValidation.class, AppRun.follow(signUp).getClass());
        assertEquals("dana@begourmet.test", new Session(signUp).getUser().account);
        // The server's record holds the first name typed on the form.
        assertEquals("Dana", run.server.signIn("dana@begourmet.test").get("firstName").getAsString());
    }

    @Test
    public void anInvitationLinkOpensSignUpWithItsReferralCode() {
        // setPackage limits resolution to this app, so resolveActivity checks that the app's own
        // intent filter routes the sign-up link to SignUp.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/signup?referralCode=ANA-7"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SignUp.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SignUp signUp = AppRun.start(SignUp.class, link);
        // The referral field is filled from the link's referralCode query parameter.
        assertEquals("ANA-7", ((EditText) signUp.findViewById(R.id.referral)).getText().toString());
    }

    /** Phone validation as ApiHandler.displayPhoneValidation opens it for a signed-in user: a wrong code, then the right one. */
    @Test
    public void aSignedInCustomerValidatesANewPhone() {
        Activity home = AppRun.start(com.braralin.www.begourmet.ui.MainActivity.class, new Intent());
        run.signIn(home, "customer@begourmet.test");
        // Called as the app does for a signed-in user; the screen opens pre-filled with the
        // current number.
        ApiHandler.displayPhoneValidation(home, null);
        PhoneValidation validation = (PhoneValidation) AppRun.follow(home);
        assertEquals("721000001", ((EditText) validation.findViewById(R.id.et_phone)).getText().toString());
        type(validation, R.id.et_phone, "721000088");
        validation.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> run.server.sentCode("40721000088") != null);
        // The code is chosen so it can never match: "111111" if the server sent "000000",
        // otherwise "000000".
        type(validation, R.id.et_otp, "000000".equals(run.server.sentCode("40721000088")) ? "111111" : "000000");
        validation.validateCode(null);
        // The latest dialog closing marks the server's answer; Validation must then stay open and
        // show the toast.
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(validation.isFinishing());
        assertEquals("The code is not right", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(validation, R.id.et_otp, run.server.sentCode("40721000088"));
        validation.validateCode(null);
        AppRun.waitFor(validation::isFinishing);
        assertEquals("721000088", new Session(validation).getUser().formattedPhone.phone);
        // Both the Session and the server's record now hold the new number.
        assertEquals("721000088", run.server.signIn("customer@begourmet.test").getAsJsonObject("formattedPhone").get("phone").getAsString());
    }

    /** A customer new by phone has no e-mail: a pickup from Casa Verde's page, which asks for one, opens the e-mail validation; once it is validated the order is sent. */
    @Test
    public void aCustomerWithNoEmailValidatesOneWhenTheVenueAsksForIt() throws Exception {
        Login login = login();
        login.findViewById(R.id.btn_phone).performClick();
        type(login, R.id.et_phone, "721000099");
        login.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> run.server.sentCode("1721000099") != null);
        type(login, R.id.et_otp, run.server.sentCode("1721000099"));
        login.findViewById(R.id.signin).performClick();
        AppRun.waitFor(login::isFinishing);
        // The new customer, signed in by phone with no e-mail, orders a pickup from a venue
        // reached by its QR code through the helpers of the other tests.
        Order venue = VenueTest.venueFromQr("organizationID=1");
        View modes = OrderingTest.modeSelector(venue);
        modes.findViewById(R.id.btn_pickup).performClick();
        modes.findViewById(R.id.rl_btn_confirm).performClick();
        ReservationsTest.tap(venue, "Mici", R.id.btnAddPlus);
        venue.findViewById(R.id.btnBasket).performClick();
        OperationMode basket = (OperationMode) AppRun.follow(venue);
        basket.findViewById(R.id.btn_cash_payment).performClick();
        type(basket, R.id.et_contactName, "Ana Pop");
        basket.findViewById(R.id.btn_order).performClick();
        // Ordering without an e-mail opens EmailValidation instead of sending the order.
        EmailValidation validation = (EmailValidation) AppRun.follow(basket);
        type(validation, R.id.email_input, "ana.pop@begourmet.test");
        validation.findViewById(R.id.btn_send_email).performClick();
        AppRun.waitFor(() -> run.server.sentCode("ana.pop@begourmet.test") != null);
        // Validating with the code field empty gives the mandatory-code toast, and the screen
        // stays open.
        validation.validateCode(null);
        assertEquals(validation.getString(R.string.verification_code_is_mandatory), ShadowToast.getTextOfLatestToast());
        type(validation, R.id.et_validation_code, run.server.sentCode("ana.pop@begourmet.test"));
        validation.validateCode(null); // the Validate button's onClick
        AppRun.waitFor(validation::isFinishing);
        assertEquals("ana.pop@begourmet.test", new Session(validation).getUser().email);
        // With the e-mail validated, pressing order again on the same basket sends it; the test
        // then waits for the server's order with id 2.
        basket.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.order(2) != null);
        assertEquals("Pickup", run.server.order(2).get("operationMode").getAsString());
    }
}
