/*
 * Exercises tickets from both sides on one splash activity that is made before each test.
 * sendTicket signs a guest in and sends a ticket through TicketUpsert. The staff tests then sign a
 * waiter in on the same splash, start the app again and act on the ticket from TicketHistory or
 * Tickets. Checks reach the server through the app's Retrofit clients, whose headers come from the
 * splash and follow whoever signed in last, so tests sign in again before reading as the guest.
 * passOver empties the splash's record of started screens so the next follow sees the screen the
 * action opens.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.Tickets;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.components.NotificationDialog;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.ui.tickets.TicketAssignDepartment;
import com.braralin.www.begourmet.ui.tickets.TicketHistory;
import com.braralin.www.begourmet.ui.tickets.TicketUpsert;
import com.braralin.www.begourmet.ui.tickets.UserTickets;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.daimajia.swipe.SwipeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A guest's tickets and the staff's board. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    private final AppRun run = new AppRun();
    private Activity splash;

    @Before
    public void start() {
        // Built and set up before any sign-in. Every later sign-in, Retrofit client and header is
        // taken from this one activity.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * TicketUpsert as BaseActivity.createTicket opens it after a venue's QR code (a ticket holding the venue only);
     * the guest asks for two adults and a child of 6.
     */
    private void sendTicket() throws Exception {
        run.signIn(splash, "customer@begourmet.test");
        Ticket ticket = new Ticket();
        // The ticket holds only the venue's details, read from the server as supplier 1.
        ticket.organization = new RetrofitClient().getClient(splash).create(SupplierClient.class)
                .GetSupplierDetails(ApiHandler.getBaseHeader(splash), 1).execute().body();
        // The ticket reaches TicketUpsert as JSON under the ticket extra.
        TicketUpsert upsert = AppRun.start(TicketUpsert.class, new Intent(splash, TicketUpsert.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ticket", new Convert().toJSONElement(ticket, Ticket.class)));
        ((CheckBox) upsert.findViewById(R.id.btn_male)).setChecked(true);
        ((EditText) upsert.findViewById(R.id.et_male_count)).setText("2");
        ((CheckBox) upsert.findViewById(R.id.btn_child)).setChecked(true);
        ((EditText) upsert.findViewById(R.id.et_child_count)).setText("1");
        RecyclerView ages = upsert.findViewById(R.id.rv_children);
        // Checking children with a count of 1 must add one age row, so the wait lets that row
        // appear before its field is filled.
        AppRun.waitFor(() -> ages.getChildCount() == 1);
        // editText finds the age row's field by searching the whole list depth-first.
        editText(ages).setText("6");
        upsert.findViewById(R.id.btn_create_ticket).performClick();
        // TicketUpsert finishes once the ticket is sent, so this wait marks the end of the send.
        AppRun.waitFor(upsert::isFinishing);
    }

    /** Passes over the screens started before (the first start's home screen): the next one followed is the action's. */
    private void passOver() {
        AppRun.callsEnd();
        // Robolectric's getNextStartedActivity removes each recorded start as it returns it, so
        // the empty loop drains them all until it gets null.
        while (shadowOf(splash).getNextStartedActivity() != null)
            ;
    }

    /** The waiter starts the app: Splash → Requests. */
    private Activity staffStart() {
        // The waiter signs in on the splash, and the old starts are drained. A fresh
        // SplashScreenActivity is then started and followed, which lands on Requests.
        run.signIn(splash, "waiter@begourmet.test");
        passOver();
        return AppRun.follow(AppRun.start(SplashScreenActivity.class, new Intent()));
    }

    private List<Ticket> mine() throws Exception {
        // All six filters are null, with a page of 25 from offset 0, so the list holds the
        // signed-in user's tickets. The tests read index 0 as the ticket just sent.
        return new RetrofitClient().getClient(splash).create(TicketClient.class)
                .GetUserTickets(ApiHandler.getAuthorizeHeader(splash), null, null, null, null, null, null, 25, 0).execute().body();
    }

    private static RecyclerView rows(Activity screen, int list) {
        RecyclerView rows = screen.findViewById(list);
        // Waits until at least one row view is attached, not just until the adapter has items, so
        // findViewById on the list can find a row's child.
        AppRun.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    /**
     * Searches depth-first, the view itself included, and returns the first EditText found, or
     * null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void guestSendsATicketWithChildrensAges() throws Exception {
        sendTicket();
        Ticket sent = mine().get(0);
        assertEquals("Pending", sent.status.code);
        // Two adults and one child give a count of 3. Member index 1 is the child entry, whose
        // only age is 6.
        assertEquals(Integer.valueOf(3), sent.count);
        assertEquals(Integer.valueOf(6), sent.members.get(1).ages.get(0));
    }

    /** The ticket opened from the list reads its number and the time it was sent. */
    @Test
    public void guestOpensTheTicketFromTheirListAndCancelsItWithAReason() throws Exception {
        sendTicket();
        UserTickets list = AppRun.start(UserTickets.class, new Intent(splash, UserTickets.class));
        SwipeLayout row = rows(list, R.id.rv_tickets).findViewById(R.id.relParent);
        row.getSurfaceView().performClick();
        Activity upsert = AppRun.follow(list);
        TextView number = upsert.findViewById(R.id.tv_ticket_no);
        // Expects the ticket number 1, a slash, then the send time as day.month.year
        // hours:minutes.
        AppRun.waitFor(() -> number.getText().toString().matches("1 / \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        upsert.findViewById(R.id.btn_cancel_ticket).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first positive click, with the reason still empty, leaves the dialog open and sets
        // Required! as the field's error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText reason = editText(dialog.getWindow().getDecorView());
        assertEquals("Required!", reason.getError().toString());
        // With a reason filled in, the second positive click cancels the ticket and TicketUpsert
        // finishes.
        reason.setText("We can't come");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(upsert::isFinishing);
        assertEquals("Canceled", mine().get(0).status.code);
    }

    /** Picks tomorrow at 9:00 in the date and time dialogs that the view's click shows. */
    static void pickTomorrow(View dateButton) {
        dateButton.performClick();
        // Tomorrow is taken from the current date, and Calendar.add rolls the month and year over
        // at their ends.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based like Calendar's, so the fields pass straight
        // through.
        day.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog opens only after the date is confirmed, so the test waits for it to
        // become the latest dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time to 9:00 in 24-hour form.
        time.updateTime(9, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The venue's chain on TicketHistory's status tabs: accept; assign from the row (TicketAssignDepartment: tomorrow's
     * free times, a slot picked); then on tomorrow's list board and commit. The guest's list shows the end.
     */
    @Test
    public void staffAcceptAssignBoardAndCommitAndTheGuestSeesIt() throws Exception {
        sendTicket();
        Activity requests = staffStart();
        java.util.ArrayList<View> menu = new java.util.ArrayList<>();
        // Looks up the bottom menu's Tickets label by its text from the root view. The label's
        // parent is the view that takes the click.
        requests.findViewById(R.id.rl_menu_home).getRootView().findViewsWithText(menu, "Tickets", View.FIND_VIEWS_WITH_TEXT);
        ((View) menu.get(0).getParent()).performClick(); // the bottom menu's Tickets (BaseActivity.onTicketClick)
        TicketHistory board = (TicketHistory) AppRun.follow(requests);
        RecyclerView rows = rows(board, R.id.rv_tickets);
        RadioGroup statuses = board.findViewById(R.id.rgStatus);
        // Accepting moves the ticket off the current status tab, so the list must empty.
        rows.findViewById(R.id.btnAccept).performClick();
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 0);
        // Checks the radio button whose id is the Accepted status id, which switches the board to
        // that tab.
        statuses.check(StatusEnum.Accepted.getStatusID());
        passOver();
        View panel = rows(board, R.id.rv_tickets).findViewById(R.id.rl_status_panel);
        // The accepted row's status panel must have a background whose tint differs from its
        // title's text color.
        assertTrue(panel.getBackground() != null && panel.getBackgroundTintList().getDefaultColor() != ((TextView) panel.findViewById(R.id.tv_status_title)).getCurrentTextColor());
        rows(board, R.id.rv_tickets).findViewById(R.id.btnAssign).performClick();
        TicketAssignDepartment assign = (TicketAssignDepartment) AppRun.follow(board);
        RecyclerView departments = rows(assign, R.id.rv_organizations);
        pickTomorrow(assign.findViewById(R.id.btnSelectDate));
        SwipeRefreshLayout refresh = assign.findViewById(R.id.swipe_container);
        // Picking a date reloads the departments, so the wait lets the refresh end before the
        // first row is clicked.
        AppRun.waitFor(() -> !refresh.isRefreshing() && departments.getChildCount() > 0);
        departments.findViewById(R.id.rel_parent).performClick();
        // Choosing a department assigns the ticket and closes the assign screen.
        AppRun.waitFor(assign::isFinishing);
        // The board's own date moves to tomorrow as well, because tomorrow's list is where the
        // assigned ticket is boarded.
        pickTomorrow(board.findViewById(R.id.btnSelectDate));
        AppRun.callsEnd();
        statuses.check(StatusEnum.Assigned.getStatusID());
        rows(board, R.id.rv_tickets).findViewById(R.id.btnBoard).performClick();
        // Boarding, like committing below, moves the ticket off the current tab and empties the
        // list.
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 0);
        statuses.check(StatusEnum.Boarded.getStatusID());
        rows(board, R.id.rv_tickets).findViewById(R.id.btnCommit).performClick();
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 0);

        // Reading as the guest needs the guest's sign-in, because the clients send the signed-in
        // user's header.
        run.signIn(splash, "customer@begourmet.test");
        AppRun.waitFor(() -> {
            try {
                // mine() throws checked exceptions, which the wait's lambda cannot throw. They are
                // rethrown as an AssertionError so the test fails instead of waiting on.
                return "Committed".equals(mine().get(0).status.code);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The assignment stored the chosen department, titled Terrace, on the ticket.
        assertEquals("Terrace", mine().get(0).department.title);
        UserTickets list = AppRun.start(UserTickets.class, new Intent(splash, UserTickets.class));
        TextView status = rows(list, R.id.rv_tickets).findViewById(R.id.tv_status_title);
        assertEquals("Committed", status.getText().toString());
    }

    /** From the bottom menu's Tickets, the row's delete rejects the ticket; a rejected ticket can no longer be boarded. */
    @Test
    public void staffRejectFromTheRowAndTheTicketStops() throws Exception {
        sendTicket();
        Activity requests = staffStart();
        ((View) VenueTest.text(requests, "Tickets").getParent()).performClick();
        TicketHistory board = (TicketHistory) AppRun.follow(requests);
        RecyclerView rows = rows(board, R.id.rv_tickets);
        // On the board, the row's delete button rejects the ticket, which then leaves the list.
        rows.findViewById(R.id.ibDelete).performClick();
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 0);

        TicketClient tickets = new RetrofitClient().getClient(splash).create(TicketClient.class);
        Ticket rejected = tickets.GetTicket(ApiHandler.getAuthorizeHeader(splash), 1).execute().body();
        assertEquals("Rejected", rejected.status.code);
        // Asked to board a rejected ticket, the server answers 409.
        assertEquals(409, tickets.BoardTicket(ApiHandler.getAuthorizeHeader(splash), rejected).execute().code());
        run.signIn(splash, "customer@begourmet.test");
        // Once the guest is signed in, the same client's accept call answers 401.
        assertEquals(401, tickets.AcceptTicket(ApiHandler.getAuthorizeHeader(splash), rejected).execute().code());
    }

    /** The board from Table's ticket button: the venue's open tickets, and a template's text sent to their guests. */
    @Test
    public void boardMessagesTheGuestsWithATemplate() throws Exception {
        sendTicket();
        // Takes the guest's active notification count first, so the test can check that exactly
        // one new notice arrives.
        int before = new RetrofitClient().getClient(splash).create(UserClient.class).GetActiveNotificationsCount(ApiHandler.getAuthorizeHeader(splash)).execute().body();
        Activity requests = staffStart();
        requests.findViewById(R.id.btnTable).performClick();
        Activity table = AppRun.follow(requests);
        table.findViewById(R.id.btnTicketList).performClick();
        Tickets board = (Tickets) AppRun.follow(table);
        rows(board, R.id.rv_tickets);
        // Picks the first message template, then clicks the Message guests button found by its
        // text. A Message sent toast must confirm the send.
        rows(board, R.id.rv_message_templates).findViewById(R.id.btn_message_template).performClick();
        java.util.ArrayList<View> send = new java.util.ArrayList<>();
        board.getWindow().getDecorView().findViewsWithText(send, "Message guests", View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();
        AppRun.waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));

        run.signIn(splash, "customer@begourmet.test");
        // The cast unboxes the Integer body so that assertEquals compares two ints.
        assertEquals(before + 1, (int) new RetrofitClient().getClient(splash).create(UserClient.class).GetActiveNotificationsCount(ApiHandler.getAuthorizeHeader(splash)).execute().body());
    }

    /** A guest scans a department's code (the terrace's): the CreateTicket dialog's Ask opens the venue's new ticket (BaseActivity.createTicket). */
    @Test
    public void aDepartmentsCodeAsksTheGuestForATicket() {
        run.signIn(splash, "customer@begourmet.test");
        // Opens the venue from a QR query naming organization 1 and department 11, which must
        // bring up a NotificationDialog.
        Order venue = VenueTest.venueFromQr("organizationID=1&departmentID=11");
        // Waits until the dialog is both the latest one and showing, not just created.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog && ShadowDialog.getLatestDialog().isShowing());
        passOver();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_positive_button).performClick();
        Activity upsert = AppRun.follow(venue);
        // The ticket screen loads the venue's title, and its match shows that the ticket holds the
        // venue.
        AppRun.waitFor(() -> "Casa Verde".contentEquals(((TextView) upsert.findViewById(R.id.tv_organization_title)).getText()));
        assertEquals(View.VISIBLE, upsert.findViewById(R.id.btn_create_ticket).getVisibility());
    }

    /**
     * An assigned ticket takes items (its Details switch, with no order yet, leaves it open): TicketUpsert's add button opens Order for it (ticketOrder), the basket goes to
     * OperationMode as Order.openBasket hands it on and is sent as the ticket's pre-order; back on the reloaded list,
     * the ticket shows it.
     */
    @Test
    public void guestOrdersItemsWithAnAssignedTicketAndSeesThemOnIt() throws Exception {
        sendTicket();
        Ticket ticket = mine().get(0);
        run.signIn(splash, "waiter@begourmet.test");
        // The ticket read back from the server gets a department whose organizationID is 11, and
        // the waiter assigns it.
        ticket.department = new Supplier();
        ticket.department.organizationID = 11;
        new RetrofitClient().getClient(splash).create(TicketClient.class).AssignTicket(ApiHandler.getAuthorizeHeader(splash), ticket).execute();
        run.signIn(splash, "customer@begourmet.test");
        UserTickets list = AppRun.start(UserTickets.class, new Intent(splash, UserTickets.class));
        passOver();
        ((SwipeLayout) rows(list, R.id.rv_tickets).findViewById(R.id.relParent)).getSurfaceView().performClick();
        Activity upsert = AppRun.follow(list);
        upsert.findViewById(R.id.sw_product_view).performClick(); // Details before any order: the screen stays
        assertTrue(!upsert.isFinishing());
        upsert.findViewById(R.id.btn_add_item).performClick();
        Order order = (Order) AppRun.follow(upsert);
        TextView title = order.findViewById(R.id.tv_title);
        AppRun.waitFor(() -> "Casa Verde".contentEquals(title.getText()));
        ArticleOrderRequestDetails line = new ArticleOrderRequestDetails();
        line.article = new Product();
        line.article.articleID = 1001;
        line.quantity = 2;
        // Fills the order's product session with two of article 1001 directly, so the basket has
        // items without tapping the menu.
        ProductSession.updateProductSession(order, new ArrayList<>(List.of(line)), 1, null, null);
        order.findViewById(R.id.btnBasket).performClick();
        OperationMode basket = (OperationMode) AppRun.follow(order);
        AppRun.waitFor(() -> !basket.isFinishing());
        // Cash payment is chosen before btn_order sends the basket as the ticket's pre-order.
        basket.findViewById(R.id.btn_cash_payment).performClick();
        basket.findViewById(R.id.btn_order).performClick();
        AppRun.callsEnd();

        // Back from the venue: the ticket hands on its result and the guest's list reloads.
        shadowOf(upsert).receiveResult(order.getIntent(), Activity.RESULT_CANCELED, null);
        // Hands whatever result code and intent the ticket screen set on to the list, which
        // reloads on it.
        shadowOf(list).receiveResult(upsert.getIntent(), shadowOf(upsert).getResultCode(), shadowOf(upsert).getResultIntent());
        AppRun.callsEnd();
        passOver();
        ((SwipeLayout) StaffTablesTest.row(list, R.id.rv_tickets, 0).findViewById(R.id.relParent)).getSurfaceView().performClick();
        Activity again = AppRun.follow(list);
        // Waits for the product rows so the pre-order total has loaded before it is read.
        rows(again, R.id.rv_products);
        // The total covers the two of article 1001 that were sent as the pre-order.
        assertEquals("Total: 48.00 RON", ((TextView) again.findViewById(R.id.tv_preorder_total)).getText().toString());
    }
}
