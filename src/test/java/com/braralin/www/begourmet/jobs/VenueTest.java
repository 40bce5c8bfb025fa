/*
 * Robolectric tests that drive the venue screens against the local server on port 8089: the home's
 * promotions and search, the venue menu reached from a home row or a QR URL, the product options
 * screen and the basket, the waiter call, the profile with follow and review, the map and the
 * filters. The helpers share one pattern: lay the window out at 1080 by 1920 so lists bind their
 * rows, find a shown TextView by its text, then climb to the ancestor carrying the id the adapter
 * wired the click on. Activities started by another are taken with AppRun.follow, or built and
 * driven by hand where a test must move their lifecycle; results travel back only through the
 * shadow's receiveResult. The server's state is also checked directly with plain HTTP GETs.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.entities.LocationSupplier;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.Filter;
import com.braralin.www.begourmet.ui.ImageSliderFullscreen;
import com.braralin.www.begourmet.ui.Map;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PopActivity;
import com.braralin.www.begourmet.ui.ProductExtraOptions;
import com.braralin.www.begourmet.ui.RestaurantPage;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Review;
import com.braralin.www.begourmet.ui.orders.Order;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VenueTest {
    /**
     * A fresh AppRun for each test instance; tearDown stops it after every test, whether the test
     * passed or failed.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Starts the splash screen and returns the activity it goes on to, which every caller treats
     * as the home screen.
     */
    private static Activity home() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        return AppRun.follow(splash);
    }

    /** Lays the screen out on a phone-sized window, so that lists bind their rows. */
    static void layout(Activity activity) {
        // Exact measure specs fix the size whatever Robolectric's default display is; without a
        // measure and layout pass a RecyclerView creates no rows, so text lookups would find
        // nothing.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The shown view whose text is the given one, after laying the screen out; null if none. */
    static View text(Activity activity, String text) {
        // Lays out again on every call, so a waitFor that polls this sees rows bound since its
        // last poll.
        layout(activity);
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, children in index order, first match wins; contentEquals compares characters,
     * so styled (Spannable) texts match too, and isShown skips views that are themselves or under
     * an ancestor that is not VISIBLE.
     */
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
        // Rows may arrive from the server later, so this waits until the text shows before the
        // lookup that is clicked.
        AppRun.waitFor(() -> text(activity, text) != null);
        View view = text(activity, text);
        // The id must be on the text view or one of its ancestors; otherwise the climb runs past
        // the root and fails with an exception.
        while (view.getId() != id)
            view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Keeps only the activity, for callers that never drive its lifecycle.
     */
    static Order venueFromHome() {
        return venueOpenedFromHome().get();
    }

    /** The venue as the home's row opens it; the test moves its lifecycle on as Android does. */
    private static ActivityController<Order> venueOpenedFromHome() {
        Activity home = home();
        // Waiting for a promotion's text means the home data has loaded before the venue row is
        // clicked.
        AppRun.waitFor(() -> text(home, "Mici") != null); // the first promotion tab (Soups)
        click(home, "Casa Verde", R.id.relDescription);
        // The home only records the intent it started; building it into a controller and calling
        // setup runs create, start, resume and makes the venue visible.
        return Robolectric.buildActivity(Order.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Back on the venue (paused and stopped under the product's screen), the basket bar counts the product. */
    @Test
    public void theHomePromotesArticlesAndItsRowOpensTheVenueWhereAProductWithAnOptionGoesToTheBasket() {
        // The controller is kept so the venue can be paused, stopped, restarted and resumed around
        // the product's screen.
        ActivityController<Order> opened = venueOpenedFromHome();
        Order venue = opened.get();
        click(venue, "Ciorba de burta", R.id.relDescription);
        ProductExtraOptions product = (ProductExtraOptions) AppRun.follow(venue);
        // Android pauses and stops the screen underneath once the product's screen covers it.
        opened.pause().stop();
        TextView total = product.findViewById(R.id.tvTotal);
        // The base price before any option: 24.0 RON; the option below raises it to 27.0, so it
        // costs 3.0.
        assertEquals("24.0 RON", total.getText().toString());
        assertEquals("", ((TextView) product.findViewById(R.id.tvReferenceTotal)).getText().toString());
        // Opened from a venue, the product screen has no Location text but does show Back.
        assertTrue(text(product, "Location") == null && text(product, "Back") != null);
        click(product, "Extra sour cream", R.id.ctv_title);
        assertEquals("27.0 RON", total.getText().toString());
        product.findViewById(R.id.ivLogo).performClick();
        ImageSliderFullscreen images = (ImageSliderFullscreen) AppRun.follow(product);
        // This product's slider shows a single image.
        assertEquals(1, ((ViewPager) images.findViewById(R.id.viewPager)).getAdapter().getCount());
        product.findViewById(R.id.btnSubmit).performClick();
        // The venue's start request is read back so the result is delivered to the same request
        // intent.
        ShadowActivity.IntentForResult sent = shadowOf(venue).getNextStartedActivityForResult();
        // Restart, result, then resume: the order Android uses, with onActivityResult arriving
        // before onResume.
        opened.restart();
        shadowOf(venue).receiveResult(sent.intent, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        opened.resume();
        // The venue's stored basket holds the one product at 27.0, the 24.0 base plus the 3.0
        // option.
        ProductSession basket = ProductSession.getProductSession(ProductSession.getProductSessions(venue), 1, null);
        assertEquals(1, basket.productList.size());
        assertEquals(27.0f, basket.productList.get(0).total, 0.001f);
        assertTrue(venue.findViewById(R.id.btnBasket).isShown());
        assertEquals("1 item", ((TextView) venue.findViewById(R.id.cart_item_count)).getText().toString());
        assertEquals("27.0 RON", ((TextView) venue.findViewById(R.id.cart_value)).getText().toString());
    }

    /** The venue's QR code scanned by the phone's camera: Android hands its URL to Order (ACTION_VIEW). */
    static Order venueFromQr(String query) {
        // setClass makes the ACTION_VIEW intent explicit, so it reaches Order with the query
        // string in its data URI.
        return AppRun.start(Order.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/?" + query)).setClass(RuntimeEnvironment.getApplication(), Order.class));
    }

    @Test
    public void aGuestAtATableCallsTheWaiterWhoIsNotified() throws Exception {
        // The customer signs in first; the QR URL then names the venue and department 111, a
        // table.
        run.signIn(home(), "customer@begourmet.test");
        Order venue = venueFromQr("organizationID=1&departmentID=111");
        AppRun.waitFor(() -> text(venue, "Call waiter") != null);
        venue.findViewById(R.id.btn_third_button).performClick();
        // The toast is the app's confirmation that the server accepted the call.
        AppRun.waitFor(() -> "Waiter was notified.".equals(ShadowToast.getTextOfLatestToast()));
        // The waiter signs in on the server only, to read the notifications the call created for
        // them.
        String token = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        String notifications = get("user/notifications/active", token);
        assertTrue(notifications, notifications.contains("Table 1 calls the waiter (Ana)"));
    }

    /** By product the search lists the venues' articles (each with its venue's distance), by location the venues. */
    @Test
    public void theHomeSearchListsArticlesByProductAndFindsAVenueByNameThatItOpens() {
        Activity home = home();
        // The search opens listing venues; rbFood switches it to articles, each row reading name,
        // then price in RON.
        home.findViewById(R.id.btn_search).performClick();
        PopActivity search = (PopActivity) AppRun.follow(home);
        AppRun.waitFor(() -> text(search, "Blue Harbour") != null);
        search.findViewById(R.id.rbFood).performClick();
        AppRun.waitFor(() -> text(search, "Ciorba de burta - 24.00 RON") != null);
        // Back to venues before typing, so the typed text searches venue names.
        search.findViewById(R.id.rbRestaurant).performClick();
        ((EditText) search.findViewById(R.id.etSearch)).setText("verde");
        // Idling the main looper past the typing delay lets the search request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the search waits for the typing to stop
        AppRun.waitFor(() -> text(search, "Blue Harbour") == null && text(search, "Casa Verde") != null);
        click(search, "Casa Verde", R.id.relDescription);
        Order venue = (Order) AppRun.follow(search);
        AppRun.waitFor(() -> text(venue, "Ciorba de burta") != null);
    }

    @Test
    public void aCuisineChosenInTheFiltersNarrowsTheSearch() {
        Activity home = home();
        home.findViewById(R.id.btn_search).performClick();
        PopActivity search = (PopActivity) AppRun.follow(home);
        AppRun.waitFor(() -> text(search, "Casa Verde") != null);
        search.findViewById(R.id.btnFilter).performClick();
        Filter filter = (Filter) AppRun.follow(search);
        // Robolectric leaves the search resumed under the filter screen, so it is paused by hand
        // as Android would.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        AppRun.waitFor(() -> text(filter, "Seafood") != null);
        // Reads the filter panel's background colour so the assertion can check that the titles
        // and options are not drawn in that same colour, which would leave them unreadable.
        int backing = ((android.graphics.drawable.ColorDrawable) filter.findViewById(R.id.llFilters).getBackground()).getColor();
        assertTrue(((TextView) text(filter, "Cuisine")).getCurrentTextColor() != backing && ((TextView) text(filter, "Seafood")).getCurrentTextColor() != backing);
        ((CheckBox) text(filter, "Seafood")).setChecked(true);
        filter.findViewById(R.id.btnUpdate).performClick();
        // Update finishes the filter screen; its result is handed to the search by hand, then the
        // search is resumed.
        assertTrue(filter.isFinishing());
        ShadowActivity.IntentForResult sent = shadowOf(search).getNextStartedActivityForResult();
        shadowOf(search).receiveResult(sent.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        // With Seafood chosen, Casa Verde drops out and Blue Harbour stays.
        AppRun.waitFor(() -> text(search, "Casa Verde") == null && text(search, "Blue Harbour") != null);
    }

    /**
     * A plain GET on the local server, with the access token only when given; a status of 400 or
     * above makes getInputStream throw, failing the test, and the whole body is read as UTF-8.
     */
    private static String get(String path, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        if (token != null)
            http.setRequestProperty("x-access-token", token);
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The profile opens as MainActivity.onProfileClick opens it: with the venue that GetSupplierDetails answers. */
    @Test
    public void aGuestFollowsAVenueOnItsProfileAndReviewsIt() throws Exception {
        // The token from the app's sign-in is used below to check the server's side.
        String token = run.signIn(home(), "customer@begourmet.test").token;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantPage.class);
        Bundle bundle = new Bundle();
        // The supplier is fetched from the organization endpoint, parsed with Gson and wrapped as
        // a binder under the extra key "supplier".
        bundle.putBinder("supplier", new ObjectWrapperForBinder(new Gson().fromJson(get("organization?organizationID=2", null), Supplier.class)));
        RestaurantPage profile = AppRun.start(RestaurantPage.class, intent.putExtras(bundle));
        // Venue 2 has two gallery images.
        assertEquals(2, ((RecyclerView) profile.findViewById(R.id.imageGallery)).getAdapter().getItemCount());
        profile.findViewById(R.id.ivLike).performClick();
        // The like button follows the venue: the follower count becomes 1, and the server then
        // answers true for the follow.
        AppRun.waitFor(() -> "1".contentEquals(((TextView) profile.findViewById(R.id.tvFollowers)).getText()));
        assertEquals("true", get("organization/follow/2", token));
        // The Review tab's fragment is found among the profile's fragments; get throws if there is
        // none.
        View reviews = profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof Review).findFirst().get().getView();
        ((TextView) reviews.findViewById(R.id.tvTitle)).setText("Fresh fish");
        ((TextView) reviews.findViewById(R.id.tvText)).setText("The sea bass was perfect.");
        reviews.findViewById(R.id.btnAddReview).performClick();
        RecyclerView list = reviews.findViewById(R.id.rvReviewList);
        // The posted review appears as the list's only row and on the server.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(get("organization/reviews/2", null).contains("The sea bass was perfect."));
    }

    /** Google's map SDK draws nothing here: the venues the map's markers are made from (a marker's title is its venue's) are checked. */
    @SuppressWarnings("unchecked")
    private static List<LocationSupplier> mapVenues(Activity opener) throws Exception {
        // Reads the private venue list of the Map activity that opener started, since the map
        // itself draws nothing to inspect.
        Field field = Map.class.getDeclaredField("locationSuppliers");
        field.setAccessible(true);
        return (List<LocationSupplier>) field.get(AppRun.follow(opener));
    }

    /** A venue row's Map button names its venue on the map; the search's Map button loads the venues of the search. */
    @Test
    public void theSearchMapLoadsTheVenuesOfTheSearch() throws Exception {
        Activity home = home();
        home.findViewById(R.id.btn_search).performClick();
        PopActivity search = (PopActivity) AppRun.follow(home);
        // Taps the Map button on Casa Verde's row in the search list.
        ReservationsTest.tap(search, "Casa Verde", R.id.btnMap);
        assertEquals("Casa Verde", mapVenues(search).get(0).supplier.title);
        ((EditText) search.findViewById(R.id.etSearch)).setText("harbour");
        // Idles past the typing delay so the "harbour" search runs before the map is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppRun.waitFor(() -> text(search, "Casa Verde") == null);
        search.findViewById(R.id.btnMap).performClick();
        List<LocationSupplier> venues = mapVenues(search);
        // Waits until the list read from the map holds one venue, Blue Harbour.
        AppRun.waitFor(() -> venues.size() == 1);
        assertEquals("Blue Harbour", venues.get(0).supplier.title);
    }

    @Test
    public void theVenuesPartnersTabListsItsPartners() {
        Order venue = venueFromQr("organizationID=1");
        AppRun.waitFor(() -> text(venue, "Partners") != null);
        ((TabLayout) venue.findViewById(R.id.tabs)).getTabAt(1).select();
        AppRun.waitFor(() -> text(venue, "Blue Harbour") != null);
    }

    @Test
    public void theVenuesCategoryButtonListsItsMenuCategories() {
        Order venue = venueFromQr("organizationID=1");
        AppRun.waitFor(() -> text(venue, "Ciorba de burta") != null);
        // Waits for the menu first, so the category button has categories to show.
        venue.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the popup shows after 100 ms
        // The popup's content sits outside the activity's window, so it is measured and laid out
        // on its own before searching it.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        popup.layout(0, 0, 1080, 1920);
        for (String category : new String[]{"Soups", "Main courses", "Drinks"})
            assertTrue(category, find(popup, category) != null);
    }
}
