/*
 * Drives the table-booking screens under Robolectric and checks what the server ends up storing.
 * Each test starts from a splash activity and signs an account in through run. It then clicks
 * through real activities, taking each newly started one with AppRun.follow. Results are read from
 * views, from fresh Retrofit calls (mine, venue) or from the orders held by run.server
 * (bookingOrder). The helpers chain: departments and tomorrow open the department list for the
 * next day, book and preOrdered go on to the booking screen, and bookedByTheGuest creates bookings
 * over the API so that staff tests begin from known data.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.partials.ReservationPartial;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PaymentMethods;
import com.braralin.www.begourmet.ui.orderRequests.RequestOrderDetails;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.reservations.ReservationDepartments;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import java.util.List;

/** Book a table, my reservations, the staff's handling. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own run, and stop() ends
     * it afterwards.
     */
    private final AppRun run = new AppRun();
    /**
     * Context for the Retrofit clients and authorization headers; it is rebuilt before every test.
     */
    private Activity splash;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so it is live before any
        // sign-in uses it as a context.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @After
    public void stop() {
        // @After runs even when the test failed, so the run is stopped every time.
        run.stop();
    }

    /** ReservationDepartments as Order's book button opens it (openTableReservation: supplier, reservationTypeID location). */
    private ReservationDepartments departments() throws Exception {
        // Fetches supplier 1 synchronously with execute(). Retrofit's body() is null for a non-2xx
        // answer, and that null would then be wrapped and sent on.
        Supplier supplier = new RetrofitClient().getClient(splash).create(SupplierClient.class)
                .GetSupplierDetails(ApiHandler.getAuthorizeHeader(splash), 1).execute().body();
        Bundle bundle = new Bundle();
        // The supplier travels as a binder wrapper under the key "supplier", beside the
        // reservation type extra, as the doc comment describes.
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        Intent intent = new Intent(splash, ReservationDepartments.class).putExtras(bundle)
                .putExtra("reservationTypeID", ReservationTypeEnum.location);
        return tomorrow(AppRun.start(ReservationDepartments.class, intent));
    }

    /**
     * Waits for the first department rows before using the date picker, then waits again until
     * refreshing stops and rows are back. Callers can then click the first row at once.
     */
    private static ReservationDepartments tomorrow(ReservationDepartments screen) {
        RecyclerView list = rows(screen, R.id.rv_organizations);
        // Tomorrow at 09:00 through the date picker, so that every slot of the day is still to come.
        TicketsTest.pickTomorrow(screen.findViewById(R.id.btnSelectDate));
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_container);
        // Both conditions are needed. The list may still hold the old day's rows while a refresh
        // is running, and clicking them would book the wrong day.
        AppRun.waitFor(() -> !refresh.isRefreshing() && list.getChildCount() > 0);
        return screen;
    }

    /** The customer picks the terrace's first free slot and creates the reservation, with a word in its details. */
    private void book() throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        ReservationDepartments screen = departments();
        // findViewById on the list returns the first matching descendant, so this clicks the first
        // row, which is the first free slot.
        screen.findViewById(R.id.rv_organizations).findViewById(R.id.rel_parent).performClick();
        Activity upsert = AppRun.follow(screen);
        ((EditText) upsert.findViewById(R.id.et_extra_info)).setText("Anniversary");
        upsert.findViewById(R.id.btn_create_reservation).performClick();
        // The booking screen finishing is taken as the request being done; callers read the result
        // afterwards with mine().
        AppRun.waitFor(upsert::isFinishing);
    }

    /** The date of a new booking opens DatePickerSelector; the two slots picked come back as its interval. */
    @Test
    public void datePickerSetsTheInterval() throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        ReservationDepartments screen = departments();
        screen.findViewById(R.id.rv_organizations).findViewById(R.id.rel_parent).performClick();
        Activity upsert = AppRun.follow(screen);
        TextView date = upsert.findViewById(R.id.tv_date);
        date.performClick();
        // peek leaves the intent queued, and the test keeps it so the picker's result can later be
        // delivered against that request.
        Intent opened = org.robolectric.Shadows.shadowOf(upsert).peekNextStartedActivity();
        Activity picker = AppRun.follow(upsert);
        RecyclerView slots = rows(picker, R.id.svTable);
        // Picks the second and fourth slots of the picker list.
        slots.getChildAt(1).performClick();
        AppRun.waitFor(() -> true);
        slots.getChildAt(3).performClick();
        picker.findViewById(R.id.btn).performClick();
        assertTrue(picker.isFinishing());
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(picker);
        // Reads the start time shown before the result comes back; the regex keeps the first token
        // after "@ " and before " - ".
        java.time.LocalTime first = java.time.LocalTime.parse(date.getText().toString().replaceAll(".*@ (\\S+) - .*", "$1"));
        // Delivers the picker's result code and intent to the booking screen by hand, as the
        // answer to the intent peeked earlier.
        org.robolectric.Shadows.shadowOf(upsert).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        // Worked example: if the field read "… @ 09:00 - …", it must now end with "09:30 - 10:30",
        // which is the start plus 30 and plus 90 minutes.
        assertTrue(date.getText().toString(), date.getText().toString().endsWith(first.plusMinutes(30) + " - " + first.plusMinutes(90)));
    }

    /** Opens the booking from the opener's button, picks the terrace tomorrow and pre-orders a Mici there (PreOrder), priced in the booking (CalculateOrder). */
    private static Activity preOrdered(Activity opener, int button) {
        opener.findViewById(button).performClick();
        ReservationDepartments screen = tomorrow((ReservationDepartments) AppRun.follow(opener));
        screen.findViewById(R.id.rv_organizations).findViewById(R.id.rel_parent).performClick();
        Activity upsert = AppRun.follow(screen);
        upsert.findViewById(R.id.btn_add_item).performClick();
        Activity preOrder = AppRun.follow(upsert);
        // One press of the plus button on the Mici row puts a single portion in the pre-order.
        tap(preOrder, "Mici", R.id.btnAddPlus);
        VenueTest.text(preOrder, "Confirm").performClick();
        // Passes the pre-order screen's result back to the booking screen, which then reprices the
        // booking.
        PaymentTest.returnResult(preOrder, upsert);
        TextView total = upsert.findViewById(R.id.tv_preorder_total);
        AppRun.waitFor(() -> total.getText().toString().equals("Total: 31.50 RON")); // Mici 35, less the venue's 10% campaign
        return upsert;
    }

    /** Clicks the button of the list row that shows the text. */
    static void tap(Activity screen, String text, int button) {
        AppRun.waitFor(() -> VenueTest.text(screen, text) != null);
        View row = VenueTest.text(screen, text);
        // Climbs from the text's view to the first ancestor that contains the button. The click
        // then lands on that row's button and not on another row's.
        while (row.findViewById(button) == null)
            row = (View) row.getParent();
        row.findViewById(button).performClick();
    }

    /** A service's book button in the venue's menu books it, priced in the booking; the guest's name is needed. */
    @Test
    public void aServicesBookButtonBooksItWithItsPrice() throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        Order venue = VenueTest.venueFromHome();
        tap(venue, "Cooking class", R.id.btnBook);
        ReservationDepartments screen = tomorrow((ReservationDepartments) AppRun.follow(venue));
        screen.findViewById(R.id.rv_organizations).findViewById(R.id.rel_parent).performClick();
        Activity upsert = AppRun.follow(screen);
        TextView total = upsert.findViewById(R.id.tv_preorder_total);
        // The service's price shows on the booking before anything else changes.
        AppRun.waitFor(() -> total.getText().toString().equals("Total: 80.00 RON"));
        // Without the guest's name nothing is sent.
        EditText name = upsert.findViewById(R.id.et_customer_name);
        // Clears the name, since the screen may have filled it in already.
        name.setText("");
        upsert.findViewById(R.id.btn_create_reservation).performClick();
        assertEquals("Customer name is mandatory!", name.getError().toString());
        // The refused form sent nothing, so the server holds no booking for the guest.
        assertTrue(mine().isEmpty());
        // Out of the server's reach, a changed booking can't be priced, and the screen says so.
        run.server.stop();
        tap(upsert, "Cooking class", R.id.btn_add);
        AppRun.waitFor(() -> "The connection was lost.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Order's book button: the guest pre-orders a dish, and the booking's price is paid from the wallet (InitializePayment, WalletPayment). */
    @Test
    public void aGuestBooksFromTheVenueWithAPreOrderAndPaysFromTheWallet() throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        Order venue = VenueTest.venueFromHome();
        // Waits until the venue's buttons are shown, so that the second button exists before
        // preOrdered clicks it.
        AppRun.waitFor(() -> VenueTest.text(venue, "Book") != null);
        Activity upsert = preOrdered(venue, R.id.btn_second_button);
        upsert.findViewById(R.id.btn_create_reservation).performClick();
        PaymentMethods methods = (PaymentMethods) AppRun.follow(upsert);
        methods.findViewById(R.id.btn_wallet).performClick();
        PaymentTest.row(methods.findViewById(R.id.rvWallet), 0).findViewById(R.id.relParent).performClick();
        PaymentTest.returnResult(methods, upsert);
        // bookingOrder() is null until the server stores the order, so it is checked for null
        // before its due amount is read.
        AppRun.waitFor(() -> bookingOrder() != null && bookingOrder().get("dueAmount").getAsFloat() == 0f);
        // Paid equals the pre-order total of 31.50.
        assertEquals(31.5f, bookingOrder().get("paid").getAsFloat(), 0.001f);
        // The order points back at the guest's booking, the first in the list.
        assertEquals(mine().get(0).reservationID.intValue(), bookingOrder().get("reservationID").getAsInt());
    }

    /** The guest books the terrace for two tomorrow at noon through the API, with the given pre-ordered items; returns the booking. */
    private Reservation bookedByTheGuest(String items) throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        // Gson parses leniently here, so the single-quoted keys are accepted. The items are
        // spliced in as raw JSON array text, for example "[]" for none.
        ReservationPartial booking = new Gson().fromJson("{'organization': {'organizationID': 1}, 'department': {'organizationID': 11}, 'count': 2,"
                + "'contact': {'name': 'Ana Pop', 'phone': '721000001'}, 'articleOrderRequestDetails': " + items + "}", ReservationPartial.class);
        // Only the day and the hour are set, so the minutes and seconds stay as they were when the
        // test ran; the start is tomorrow at 12:mm.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        booking.startDate = noon.getTime();
        // Returns the payload of the answer; a failed call has a null body and this line then
        // throws.
        return venue().CreateReservation(ApiHandler.getAuthorizeHeader(splash), booking).execute().body().payload;
    }

    /** The booking screen as a list's row opens it (its surface), for the reservation at that position. */
    private static Activity open(Activity list, int rows, int position) {
        ((SwipeLayout) PaymentTest.row(rows(list, rows), position).findViewById(R.id.relParent)).getSurfaceView().performClick();
        return AppRun.follow(list);
    }

    /** Gives the reason that the booking screen's dialog asks for; an empty one is refused. */
    private static void giveReason(String reason) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first press is made with an empty field, so the Required error can be checked before
        // the reason is typed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's field is found by searching its decor view, because the test holds no
        // direct reference to it.
        EditText field = editText(dialog.getWindow().getDecorView());
        assertEquals("Required!", field.getError().toString());
        field.setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** My reservations opens a booking; the guest cancels it there with a reason. */
    @Test
    public void aGuestOpensABookingFromMyReservationsAndCancelsIt() throws Exception {
        Reservation booked = bookedByTheGuest("[]");
        // The guest has only this booking, so it sits at position 0.
        Activity upsert = open(AppRun.start(UserReservations.class, new Intent(splash, UserReservations.class)), R.id.rv_reservations, 0);
        assertEquals(booked.reservationID.toString(), ((TextView) upsert.findViewById(R.id.tv_order_no)).getText().toString());
        // The staff's actions are not offered to the guest.
        for (int staff : new int[]{R.id.btn_accept_reservation, R.id.btn_commit_reservation, R.id.btn_reject_reservation})
            assertEquals(View.GONE, upsert.findViewById(staff).getVisibility());
        upsert.findViewById(R.id.btn_cancel_reservation).performClick();
        giveReason("Plans changed");
        AppRun.waitFor(upsert::isFinishing);
        assertEquals("Canceled", mine().get(0).status.code);
    }

    /** Staff reject a request with a reason, and commit one they accepted; the guest's list shows both. */
    @Test
    public void staffRejectARequestAndCommitAnAcceptedBooking() throws Exception {
        // Of the two bookings, the first stays requested and is rejected. The second is accepted
        // over the API, so it shows under the accepted filter and can be committed.
        bookedByTheGuest("[]");
        Reservation second = bookedByTheGuest("[]");
        run.signIn(splash, "waiter@begourmet.test");
        venue().AcceptReservation(ApiHandler.getAuthorizeHeader(splash), second).execute();
        ReservationHistory history = AppRun.start(ReservationHistory.class, new Intent(splash, ReservationHistory.class));
        Activity upsert = open(history, R.id.rvReservations, 0);
        upsert.findViewById(R.id.btn_reject_reservation).performClick();
        giveReason("Closed for a private party");
        AppRun.waitFor(upsert::isFinishing);
        // Switches the history to accepted bookings, then waits for that reload to end before
        // opening a row.
        history.findViewById(R.id.rbAccepted).performClick();
        AppRun.waitFor(() -> !((SwipeRefreshLayout) history.findViewById(R.id.swipe_container)).isRefreshing());
        Activity accepted = open(history, R.id.rvReservations, 0);
        accepted.findViewById(R.id.btn_commit_reservation).performClick();
        AppRun.waitFor(accepted::isFinishing);

        // mine() lists the signed-in account's reservations, so the guest must sign in again
        // before the checks.
        run.signIn(splash, "customer@begourmet.test");
        assertEquals("Rejected", mine().get(0).status.code);
        assertEquals("Closed for a private party", mine().get(0).reason);
        assertEquals("Committed", mine().get(1).status.code);
    }

    /** ReservationHistory's add opens the booking screen; accepting a booking with pre-ordered items creates its order (CreateOrder) and opens it. */
    @Test
    public void staffAcceptingAPreOrderedBookingOpensItsOrder() throws Exception {
        // Two portions of article 1003 are pre-ordered, which gives the total checked at the end.
        bookedByTheGuest("[{'article': {'articleID': 1003}, 'quantity': 2}]");
        run.signIn(splash, "waiter@begourmet.test");
        ReservationHistory history = AppRun.start(ReservationHistory.class, new Intent(splash, ReservationHistory.class));
        VenueTest.text(history, "New reservation").performClick();
        // Only checks that the new-booking screen opens and lists departments; the test then stays
        // on the history.
        rows(AppRun.follow(history), R.id.rv_organizations);
        ((SwipeLayout) rows(history, R.id.rvReservations).findViewById(R.id.relParent)).getSurfaceView().performClick();
        Activity upsert = AppRun.follow(history);
        upsert.findViewById(R.id.btn_accept_reservation).performClick();
        AppRun.waitFor(() -> bookingOrder() != null);
        // getNextStartedActivity removes each intent it returns. The loop skips earlier starts
        // until it reaches the order-details screen, and leaves null if none came.
        AppRun.callsEnd();
        Intent opened = org.robolectric.Shadows.shadowOf(upsert).getNextStartedActivity();
        while (opened != null && !RequestOrderDetails.class.getName().equals(opened.getComponent().getClassName()))
            opened = org.robolectric.Shadows.shadowOf(upsert).getNextStartedActivity();
        assertTrue(opened != null);
        assertEquals(63f, bookingOrder().get("total").getAsFloat(), 0.001f); // two Mici at 31.5
    }

    /** The order the server keeps for a booking (its pre-ordered items). */
    private JsonObject bookingOrder() {
        for (JsonObject order : run.server.orders())
            if (order.has("reservationID"))
                return order;
        return null;
    }

    /**
     * Reads the list afresh from the server under the current account's header; the tests call it
     * again after each change rather than keeping a list.
     */
    private List<Reservation> mine() throws Exception {
        return new RetrofitClient().getClient(splash).create(UserClient.class)
                .getReservations(ApiHandler.getAuthorizeHeader(splash), null, null, null, null, null, null, 25, 0).execute().body();
    }

    /**
     * Builds a new client on each call; the authorization header is passed with every request.
     */
    private OrganizationClient venue() {
        return new RetrofitClient().getClient(splash).create(OrganizationClient.class);
    }

    /**
     * Waits for at least one row, so callers can click the first one at once.
     */
    private static RecyclerView rows(Activity screen, int list) {
        RecyclerView rows = screen.findViewById(list);
        AppRun.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void bookATableSendsTheRequest() throws Exception {
        book();
        Reservation booked = mine().get(0);
        assertEquals("Requested", booked.status.code);
        // The first row of the department list is department 11.
        assertEquals(Integer.valueOf(11), booked.department.organizationID);
        // book() never types a contact name, so it comes from the signed-in account.
        assertEquals("Ana Pop", booked.contact.name);
        assertEquals("Anniversary", booked.detail);
    }

    @Test
    public void myReservationsCancelNeedsAReason() throws Exception {
        book();
        UserReservations screen = AppRun.start(UserReservations.class, new Intent(splash, UserReservations.class));
        // bottom_wrapper is the swipe-revealed action of the first row, which opens the cancel
        // dialog.
        rows(screen, R.id.rv_reservations).findViewById(R.id.bottom_wrapper).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText reason = editText(dialog.getWindow().getDecorView());
        assertEquals("Required!", reason.getError().toString());
        // The empty reason was refused, so the booking is unchanged.
        assertEquals("Requested", mine().get(0).status.code);

        reason.setText("Plans changed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !dialog.isShowing());
        AppRun.waitFor(() -> {
            try {
                // mine() throws checked exceptions, which the condition lambda cannot pass on, so
                // a failure is rethrown as an AssertionError.
                return "Canceled".equals(mine().get(0).status.code);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Depth-first search in child order. It returns the first EditText under the view, or null
     * when there is none.
     */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void staffAcceptsAndTheGuestSeesIt() throws Exception {
        book();
        run.signIn(splash, "waiter@begourmet.test");
        ReservationHistory history = AppRun.start(ReservationHistory.class, new Intent(splash, ReservationHistory.class));
        // The first row's SwipeLayout; only its surface opens the booking.
        SwipeLayout row = rows(history, R.id.rvReservations).findViewById(R.id.relParent);
        row.getSurfaceView().performClick();
        Activity upsert = AppRun.follow(history);
        upsert.findViewById(R.id.btn_accept_reservation).performClick();
        AppRun.waitFor(upsert::isFinishing);

        run.signIn(splash, "customer@begourmet.test");
        UserReservations screen = AppRun.start(UserReservations.class, new Intent(splash, UserReservations.class));
        TextView status = rows(screen, R.id.rv_reservations).findViewById(R.id.tv_status_title);
        assertEquals("Accepted", status.getText().toString());
    }

    /** A full slot takes no more guests; commit needs accepting first; a guest can't accept. */
    @Test
    public void slotsAndStatusesFollowTheRules() throws Exception {
        book();
        Reservation booked = mine().get(0);
        // Clearing the ID and raising the party to 8 turns the copy into a new request for the
        // same slot, which has no room left.
        booked.reservationID = null;
        booked.count = 8;
        ReservationPartial again = new Convert<ReservationPartial>().convertTo(booked, ReservationPartial.class);
        assertEquals(409, venue().CreateReservation(ApiHandler.getAuthorizeHeader(splash), again).execute().code());

        Reservation first = mine().get(0);
        // The guest is still signed in, so accepting is refused with 401.
        assertEquals(401, venue().AcceptReservation(ApiHandler.getAuthorizeHeader(splash), first).execute().code());
        run.signIn(splash, "waiter@begourmet.test");
        // Committing a booking that was never accepted is refused with 409; after acceptance the
        // same commit succeeds.
        assertEquals(409, venue().CommitReservation(ApiHandler.getAuthorizeHeader(splash), first).execute().code());
        assertEquals("Accepted", venue().AcceptReservation(ApiHandler.getAuthorizeHeader(splash), first).execute().body().payload.status.code);
        assertEquals("Committed", venue().CommitReservation(ApiHandler.getAuthorizeHeader(splash), first).execute().body().payload.status.code);
    }
}
