package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.ui.orders.Order;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VenueTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    private static Activity home() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        return AppRun.follow(splash);
    }

    /** Lays the screen out on a phone-sized window, so that lists bind their rows. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The shown view whose text is the given one, after laying the screen out; null if none. */
    static View text(Activity activity, String text) {
        layout(activity);
        return find(activity.getWindow().getDecorView(), text);
    }

    static void dump(View v, String in) {
        System.out.println("DUMP " + in + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the nearest view holding the text that has the given id (the row part the adapter wires). */
    static void click(Activity activity, String text, int id) {
        AppRun.waitFor(() -> text(activity, text) != null);
        View view = text(activity, text);
        while (view.getId() != id)
            view = (View) view.getParent();
        view.performClick();
    }

    static Order venueFromHome() {
        Activity home = home();
        RecyclerView venues = home.findViewById(R.id.rv_organizations);
        AppRun.waitFor(() -> venues.getAdapter().getItemCount() == 2);
        click(home, "Casa Verde", R.id.relDescription);
        return (Order) AppRun.follow(home);
    }

    @Test
    public void aHomeRowOpensTheVenueWhereAProductWithAnOptionGoesToTheBasket() {
        Order venue = venueFromHome();
        click(venue, "Ciorba de burta", R.id.relDescription);
        ProductExtraOptions product = (ProductExtraOptions) AppRun.follow(venue);
        TextView total = product.findViewById(R.id.tvTotal);
        assertEquals("24.0 RON", total.getText().toString());
        click(product, "Extra sour cream", R.id.ctv_title);
        assertEquals("27.0 RON", total.getText().toString());
        product.findViewById(R.id.btnSubmit).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(venue).getNextStartedActivityForResult();
        shadowOf(venue).receiveResult(sent.intent, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        ProductSession basket = ProductSession.getProductSession(ProductSession.getProductSessions(venue), 1, null);
        assertEquals(1, basket.productList.size());
        assertEquals(27.0f, basket.productList.get(0).total, 0.001f);
    }

    /** The venue's QR code scanned by the phone's camera: Android hands its URL to Order (ACTION_VIEW). */
    static Order venueFromQr(String query) {
        return AppRun.start(Order.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/?" + query)).setClass(RuntimeEnvironment.getApplication(), Order.class));
    }

    @Test
    public void aGuestAtATableCallsTheWaiterWhoIsNotified() throws Exception {
        run.signIn(home(), "customer@begourmet.test");
        Order venue = venueFromQr("organizationID=1&departmentID=111");
        AppRun.waitFor(() -> text(venue, "Call waiter") != null);
        venue.findViewById(R.id.btn_third_button).performClick();
        AppRun.waitFor(() -> "Waiter was notified.".equals(ShadowToast.getTextOfLatestToast()));
        String token = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8089/user/notifications/active").openConnection();
        http.setRequestProperty("x-access-token", token);
        String notifications = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(notifications, notifications.contains("Table 1 calls the waiter (Ana)"));
    }
}
