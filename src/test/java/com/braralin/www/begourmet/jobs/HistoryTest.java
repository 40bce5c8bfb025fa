/*
 * Drives the app under Robolectric against the server that AppRun runs, to check a customer's
 * order history, an order's detail and PDF receipt, venue reviews, a venue's open orders and staff
 * histories. Each test gets a fresh AppRun and a signed-in customer from signIn, and stop ends the
 * run afterwards. Orders are created directly over HTTP through PaymentTest.http. The screens are
 * then reached by clicks: AppRun.follow returns the activity that a click started, and
 * AppRun.waitFor polls until an asynchronous load has arrived. The run and the customer's token
 * are the state that the helpers share.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.RestaurantPage;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Review;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.orders.OrderHistory;
import com.braralin.www.begourmet.ui.orders.OrderHistoryQuickView;
import com.braralin.www.begourmet.ui.orders.OrderView;
import com.braralin.www.begourmet.ui.orders.OrganizationReview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

/** Order history, receipts and reviews, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One run per test. Its server field signs staff in without touching the app's own session.
     */
    private AppRun run;
    /**
     * The customer's token authorizes the orders that order posts. startSignedIn replaces this
     * user with a new sign-in on the splash screen.
     */
    private User user;

    @Before
    public void signIn() {
        // Robolectric keeps public Downloads apart from external storage, where a device has them;
        // the FileProvider reads its roots when AppRun installs it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Built only after the storage root has moved, so the FileProvider it installs sees
        // Downloads under that root.
        run = new AppRun();
        // Signs in on the application context. Tests that need a sign-in on a particular screen
        // sign in again on that screen's context.
        user = run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
    }

    @After
    public void stop() {
        // Runs after every test, whether it passes or fails, pairing with signIn.
        run.stop();
    }

    /** An order of the customer's at Casa Verde in the given mode (at table 111 to eat in). */
    int order(String mode) throws Exception {
        // Only the dine-in mode "Order" adds a department, meaning the table. For example,
        // "Pickup" yields a body holding organization 1, the mode and one line of two of article
        // 1001, with no department.
        String body = "{\"organization\":{\"organizationID\":1}," + (mode.equals("Order") ? "\"department\":{\"organizationID\":111}," : "")
                + "\"operationMode\":\"" + mode + "\",\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":1001},\"quantity\":2}]}";
        // The new id is read from payload.articleOrderRequestID in the server's reply. If that
        // path is missing, a Gson call throws and the test errors.
        return com.google.gson.JsonParser.parseString(PaymentTest.http("POST", "article/order-request", user.token, body)).getAsJsonObject()
                .getAsJsonObject("payload").get("articleOrderRequestID").getAsInt();
    }

    /** A dine-in order of the customer's, closed by the venue's waiter. */
    int closedOrder() throws Exception {
        // Dine-in, because the waiter commits it at the venue.
        int id = order("Order");
        // The waiter signs in on the server only, so the app's user stays the customer.
        String waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        // The commit is what the history test later sees as the second status step, "Committed",
        // after "Pending".
        PaymentTest.http("POST", "article/commit-order-request?v=1", waiter, "{\"articleOrderRequestID\":" + id + "}");
        // Returned so callers can look for the id in screens and file names.
        return id;
    }

    /** The app's start signed in as the customer, as the README's start command does it. */
    Activity startSignedIn() {
        // Created but not yet started, so the sign-in below can use the splash screen's own
        // context before the rest of its lifecycle runs.
        org.robolectric.android.controller.ActivityController<SplashScreenActivity> splash = org.robolectric.Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        // Replaces user, so later HTTP calls use this session's token.
        user = run.signIn(splash.get(), "customer@begourmet.test");
        // The remaining lifecycle steps let the splash screen hand over. follow then returns the
        // screen it started, which these tests use as home.
        splash.start().postCreate(null).resume().visible();
        return AppRun.follow(splash.get());
    }

    @Test
    public void historyFromTheHomeMenuShowsAClosedOrderAndItsReceipt() throws Exception {
        // The order is closed before the app starts, so the history's first load already holds it.
        int id = closedOrder();
        Activity home = startSignedIn();
        home.findViewById(R.id.rl_menu_order_history).performClick();
        OrderHistory history = (OrderHistory) AppRun.follow(home);
        RecyclerView list = history.findViewById(R.id.rvList);
        // The adapter is only set once loading ends, hence the null check before counting the
        // single row.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // A click on the row's parent opens OrderView from the history.
        PaymentTest.row(list, 0).findViewById(R.id.relParent).performClick();
        OrderView view = (OrderView) AppRun.follow(history);
        // The test checks with contains, because the order number sits inside a longer label.
        assertTrue(((TextView) view.findViewById(R.id.tv_order_no)).getText().toString().contains(String.valueOf(id)));
        // Its status steps, the last one without a line on to a next.
        RecyclerView steps = view.findViewById(R.id.rv_status_list);
        // Steps are listed in the order the order passed through them: created as Pending, then
        // Committed by the waiter.
        assertEquals("Pending", ((TextView) PaymentTest.row(steps, 0).findViewById(R.id.tv_status_text)).getText().toString());
        assertEquals("Committed", ((TextView) PaymentTest.row(steps, 1).findViewById(R.id.tv_status_text)).getText().toString());
        // The last step hides its connector to a next step.
        assertEquals(View.GONE, PaymentTest.row(steps, 1).findViewById(R.id.ll_next_status).getVisibility());
        // One detail row, because the order has one article line (with quantity 2).
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.rv_order_details)).getAdapter().getItemCount());
        // A closed order's line does not read "Unavailable".
        assertEquals(View.GONE, PaymentTest.row(view.findViewById(R.id.rv_order_details), 0).findViewById(R.id.rl_unavailable).getVisibility());

        // The receipt: PrintOrder's PDF is saved in Downloads and opened through the FileProvider.
        PaymentTest.row(list, 0).findViewById(R.id.rl_file).performClick();
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign to a local variable.
        Intent[] open = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so any non-VIEW intent polled
        // while waiting is discarded.
        AppRun.waitFor(() -> (open[0] = shadowOf(history).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(open[0].getAction()));
        assertEquals("application/pdf", open[0].getType());
        // The URI must come from the app's FileProvider authority rather than a file: path.
        assertEquals("com.bgourmet.burgerfactory.provider", open[0].getData().getAuthority());
        // The file name is built from the order id, e.g. order 5 gives /order-5.pdf.
        assertTrue(open[0].getData().getPath().endsWith("/order-" + id + ".pdf"));
        // Read as US-ASCII, which is enough for the %PDF header and the plain-text order label
        // searched for below.
        String pdf = new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "order-" + id + ".pdf").toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("order #" + id));
    }

    /** OrganizationReview as the push about a committed order opens it (MyFirebaseService). */
    @Test
    public void rateAVenueAfterACommittedOrderMovesItsRating() throws Exception {
        // Built the way a push would open it: the venue id and a title as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationReview.class);
        intent.putExtra("organizationID", 1);
        intent.putExtra("title", "How was Casa Verde?");
        // The same flags that a start from outside an activity needs.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        OrganizationReview review = AppRun.start(OrganizationReview.class, intent);
        RecyclerView ratings = review.findViewById(R.id.rvList);
        // The venue's rating list loads two rows, and the second row's bar must read 5.
        AppRun.waitFor(() -> ratings.getAdapter().getItemCount() == 2);
        assertEquals(5f, ((RatingBar) PaymentTest.row(ratings, 1).findViewById(R.id.rbRating)).getRating(), 0f);
        ((EditText) review.findViewById(R.id.et_review)).setText("Good food, slow service");
        // Called directly rather than through a click on a button.
        review.confirm(null);
        // Finishing marks the end of the post, so the venue's stored rating can be read
        // afterwards.
        AppRun.waitFor(review::isFinishing);
        // The venue is read back with the customer's token.
        String venue = PaymentTest.http("GET", "organization?organizationID=1", user.token, null);
        // The whole reply is the assertion message, so a failure prints what the server returned.
        assertTrue(venue, venue.contains("\"rating\":{\"title\":\"Rating\",\"value\":4.6,\"count\":129}"));
    }

    /** Order's open-order button lists two open orders in OrderHistoryQuickView: the pickup one opens in OrderView, the dine-in one continues in OperationMode. */
    @Test
    public void theOpenOrdersOfAVenueAreViewedOrContinued() throws Exception {
        // Both orders are placed before the home screen starts, so its open-orders panel becomes
        // visible.
        int dineIn = order("Order"), pickup = order("Pickup");
        // The home screen shows them in its panel and keeps its venue list.
        Activity home = startSignedIn();
        AppRun.waitFor(() -> home.findViewById(R.id.opened_orders).getVisibility() == View.VISIBLE);
        // Laid out by hand so that the venue list's height can be measured.
        VenueTest.layout(home);
        assertTrue(home.findViewById(R.id.rv_organizations).getHeight() > 0);
        // The venue screen is reached as if by scanning a QR code for venue 1.
        Order venue = VenueTest.venueFromQr("organizationID=1");
        // The existing-order bar appears only once the venue's open orders have loaded.
        AppRun.waitFor(() -> venue.findViewById(R.id.rl_existingOrder).getVisibility() == View.VISIBLE);
        venue.findViewById(R.id.btn_existingOrder).performClick();
        OrderHistoryQuickView open = (OrderHistoryQuickView) AppRun.follow(venue);
        RecyclerView list = open.findViewById(R.id.rvList);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Rows follow the order of placement: dine-in at row 0, pickup at row 1.
        assertTrue(((TextView) PaymentTest.row(list, 1).findViewById(R.id.tv_date)).getText().toString().startsWith("Order #" + pickup));
        PaymentTest.row(list, 1).findViewById(R.id.relParent).performClick();
        OrderView view = (OrderView) AppRun.follow(open);
        // The pickup order opens read-only in OrderView, with its number in the header.
        assertEquals("Order no: #" + pickup, ((TextView) view.findViewById(R.id.tv_order_no)).getText().toString());

        // The quick view is opened again from the same venue screen.
        venue.findViewById(R.id.btn_existingOrder).performClick();
        OrderHistoryQuickView again = (OrderHistoryQuickView) AppRun.follow(venue);
        RecyclerView rows = again.findViewById(R.id.rvList);
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        PaymentTest.row(rows, 0).findViewById(R.id.relParent).performClick();
        // The dine-in row continues in OperationMode. follow is asked about venue, the screen that
        // starts it.
        OperationMode screen = (OperationMode) AppRun.follow(venue);
        // Waits until the amount has loaded.
        AppRun.waitFor(() -> ((TextView) screen.findViewById(R.id.tvAmount)).getText().toString().contains("48.00"));
        // The continued order arrives as a binder extra that wraps an OrderRequest, and its id
        // must be the dine-in order's.
        assertEquals(dineIn, ((com.braralin.www.begourmet.api.entities.OrderRequest) ((com.braralin.www.begourmet.ui.ObjectWrapperForBinder) screen.getIntent().getExtras().getBinder("orderRequest")).getData()).articleOrderRequestID.intValue());
    }

    /** The Review tab of a venue's profile (RestaurantPage, as MainActivity.onProfileClick opens it): signed out it sends the guest to sign in; signed in it opens OrganizationReview, and the tab lists the review posted there. */
    @Test
    public void theReviewTabAsksToSignInThenListsTheReviewOrganizationReviewPosts() throws Exception {
        // Signs out, so the Review tab sees a guest.
        new com.braralin.www.begourmet.api.Session(RuntimeEnvironment.getApplication()).clearUser();
        Bundle bundle = new Bundle();
        // The profile reads its venue from the "supplier" extra, wrapped in
        // ObjectWrapperForBinder.
        bundle.putBinder("supplier", new ObjectWrapperForBinder(OrderingTest.venue(2)));
        // The Intent is given the Bundle as its extras.
        RestaurantPage profile = AppRun.start(RestaurantPage.class, new Intent(RuntimeEnvironment.getApplication(), RestaurantPage.class).putExtras(bundle));
        // The Review fragment is found by type among the attached fragments. get() throws if there
        // is none.
        View tab = profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof Review).findFirst().get().getView();
        tab.findViewById(R.id.btnAddNewReview).performClick();
        android.app.AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have to login first in order to leave a review", shadowOf(signIn).getMessage().toString());
        // Taps the dialog's positive button.
        signIn.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button queued, which starts Login.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Signs in on the profile screen itself, so the same tab now finds a user.
        run.signIn(profile, "customer@begourmet.test");
        tab.findViewById(R.id.btnAddNewReview).performClick();
        OrganizationReview review = (OrganizationReview) AppRun.follow(profile);
        RecyclerView ratings = review.findViewById(R.id.rvList);
        // One rating row loads for venue 2's review screen.
        AppRun.waitFor(() -> ratings.getAdapter().getItemCount() == 1);
        ((EditText) review.findViewById(R.id.et_review)).setText("Fresh fish, kind staff");
        VenueTest.text(review, "Save review").performClick();
        AppRun.waitFor(review::isFinishing);
        // Robolectric does not return results by itself, so the review's result code and intent
        // are handed to the profile as if it had returned.
        shadowOf(profile).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        RecyclerView list = tab.findViewById(R.id.rvReviewList);
        // The tab's list then holds the one new review.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    /** The courier Ion accepts, picks up and delivers the seeded delivery order (1, Irina's: secure@). */
    void deliverTheSeededOrder() throws Exception {
        // The courier signs in on the server only.
        String courier = run.server.signIn("delivery@begourmet.test").get("token").getAsString();
        // The three steps run in order, accept, pickup and commit, all on order 1.
        for (String step : new String[]{"accept-request", "pickup-order", "commit-order"})
            PaymentTest.http("POST", "delivery/" + step, courier, "{\"articleOrderRequestID\":1}");
    }

    /** OrderHistory as BaseActivity.onOrderHistoryClick opens it, for staff: a waiter gets the venue's closed orders, a courier only those he delivered. */
    @Test
    public void staffHistoryListsTheVenuesClosedOrdersAndACourierOnlyHisDeliveries() throws Exception {
        // Adds a closed dine-in order at the venue.
        closedOrder();
        // Adds a delivered order by the courier.
        deliverTheSeededOrder();
        // Expected counts pair with accounts by index: the waiter sees 2 and the courier sees 1.
        int[] expected = {2, 1};
        String[] accounts = {"waiter@begourmet.test", "delivery@begourmet.test"};
        for (int i = 0; i < 2; i++) {
            // Each pass signs in a different staff member before starting the history.
            run.signIn(RuntimeEnvironment.getApplication(), accounts[i]);
            OrderHistory history = AppRun.start(OrderHistory.class, new Intent(RuntimeEnvironment.getApplication(), OrderHistory.class));
            RecyclerView list = history.findViewById(R.id.rvList);
            // Copied to a local variable that does not change, so the lambda may read it.
            int count = expected[i];
            AppRun.waitFor(() -> list.getAdapter().getItemCount() == count);
        }
    }

    /** A delivered order in the guest's history: OrderView names its courier, and its call button dials him once the app may call. */
    @Test
    public void aDeliveredOrdersViewCallsItsCourier() throws Exception {
        deliverTheSeededOrder();
        // Signs in as the account that owns the seeded delivery order.
        run.signIn(RuntimeEnvironment.getApplication(), "secure@begourmet.test");
        OrderHistory history = AppRun.start(OrderHistory.class, new Intent(RuntimeEnvironment.getApplication(), OrderHistory.class));
        // Row 0 is the delivered order, and its click opens OrderView.
        PaymentTest.row(history.findViewById(R.id.rvList), 0).findViewById(R.id.relParent).performClick();
        OrderView view = (OrderView) AppRun.follow(history);
        // The courier line reads the courier's name and phone, separated by a comma.
        assertEquals("Ion Marin, 721000005", ((TextView) view.findViewById(R.id.tv_delivery_boy_info)).getText().toString());
        // Granted before the click, so the button dials instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        view.findViewById(R.id.btn_delivery_boy_phone).performClick();
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI carries the same number shown in the courier line.
        assertEquals("tel:721000005", call.getDataString());
    }
}
