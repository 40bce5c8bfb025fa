/*
 * Drives the waiter's Table screen under Robolectric. Orders are placed with
 * StaffRequestsTest.Orders, the test clicks rows, buttons and dialogs, and it then waits until
 * run.server's stored order or the screen shows the change. tables() is the shared entry: it signs
 * the waiter in on the splash before the splash starts, then clicks through Requests to Table.
 * row() waits until a list holds a position and lays the list out so that position's view holder
 * exists. push() builds the silent data messages that are handed straight to
 * MyFirebaseService.onMessageReceived, and tearDown stops the run after every test.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.ChangeTable;
import com.braralin.www.begourmet.ui.QrCode;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.ui.ShippingRequests;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.TableDetail;
import com.braralin.www.begourmet.ui.Tickets;
import com.braralin.www.begourmet.ui.orders.Order;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Tables, a table's bill and moving an order to another table, from the waiter's start. */
@RunWith(RobolectricTestRunner.class)
public class StaffTablesTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** The waiter starts the app, lands on Requests and opens the tables (btnTable). */
    Activity tables() {
        // The splash is only created here, not started. The waiter is signed in on this instance
        // before start and resume run, so the splash goes on as the waiter.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        run.signIn(controller.get(), "waiter@begourmet.test");
        controller.start().postCreate(null).resume().visible();
        // Requests is the waiter's start screen, as StaffStartTest checks, and its btnTable button
        // opens Table.
        Activity requests = AppRun.follow(controller.get());
        requests.findViewById(R.id.btnTable).performClick();
        Activity table = AppRun.follow(requests);
        assertEquals(Table.class, table.getClass());
        return table;
    }

    static View row(Activity screen, int list, int position) {
        RecyclerView rv = screen.findViewById(list);
        // Waits until the adapter holds more than position items. For position 1 that means at
        // least two rows.
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        // The list is measured and laid out by hand in a 1000 by 3000 box so that holders exist
        // for the visible positions. Without a layout, findViewHolderForAdapterPosition can return
        // null and the itemView access would throw.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theWaiterSeesTheTablesAndOpensATablesBill() throws Exception {
        new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1001);
        Activity table = tables();
        RecyclerView rv = table.findViewById(R.id.rvTables);
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performClick();
        Activity bill = AppRun.follow(table);
        assertEquals(TableDetail.class, bill.getClass());
        ViewGroup lines = bill.findViewById(R.id.svTable);
        // Once the bill's lines load, the bill puts a RecyclerView as svTable's first child. The
        // wait passes only when that list holds at least one line.
        AppRun.waitFor(() -> lines.getChildCount() > 0 && lines.getChildAt(0) instanceof RecyclerView
                && ((RecyclerView) lines.getChildAt(0)).getAdapter().getItemCount() > 0);
    }

    /** Confirming a table's pending items serves them; the bill stays open until the waiter takes its payment. */
    @Test
    public void theWaiterConfirmsATablesPendingItemsThenTakesThePayment() {
        // Keeps the placed order's id so its state can be read from run.server while the screens
        // act on it.
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1002).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        // On the same row, llOrdering opens the bill with its button reading Confirm, while
        // relParent later opens it reading Pay.
        View ordering = row(table, R.id.rvTables, 0).findViewById(R.id.llOrdering);
        ordering.performClick();
        Activity bill = AppRun.follow(table);
        TextView confirm = bill.findViewById(R.id.tvBtn);
        AppRun.waitFor(() -> confirm.isShown() && confirm.getText().toString().equals("Confirm"));
        confirm.performClick();
        // Confirming commits the first item line, yet the order as a whole is still Pending, as
        // the next assert checks.
        AppRun.waitFor(() -> run.server.order(id).getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject()
                .getAsJsonObject("status").get("code").getAsString().equals("Committed"));
        assertEquals("Pending", orderStatus(id));
        row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performClick();
        TextView pay = AppRun.follow(table).findViewById(R.id.tvBtn);
        AppRun.waitFor(() -> pay.isShown() && pay.getText().toString().equals("Pay"));
        pay.performClick();
        // Paying commits the whole order. The due amount then drops to zero and the payment type
        // reads Card.
        AppRun.waitFor(() -> orderStatus(id).equals("Committed"));
        assertEquals(0f, run.server.order(id).get("dueAmount").getAsFloat(), 0f);
        assertEquals("Card", run.server.order(id).getAsJsonObject("paymentType").get("type").getAsString());
    }

    /**
     * Reads the status code of the server's stored order. It is called inside waits, so it reads
     * the server again on every check.
     */
    String orderStatus(int id) {
        return run.server.order(id).getAsJsonObject("orderStatus").get("code").getAsString();
    }

    @Test
    public void theWaiterCancelsATablesOrder() {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1004).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        row(table, R.id.rvTables, 0).findViewById(R.id.llSuspendOrder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> StaffRequestsTest.status(run, id).equals("Canceled"));
    }

    @Test
    public void aWaiterMovesAnOrderToAFreeTable() throws Exception {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        // A long click on the row, not a plain click, opens ChangeTable.
        row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performLongClick();
        Activity change = AppRun.follow(table);
        assertEquals(ChangeTable.class, change.getClass());
        RecyclerView rv = change.findViewById(R.id.rvTables);
        // ChangeTable must list exactly two tables. Clicking the first moves the order until the
        // server stores departmentID 112 for it, after which ChangeTable finishes.
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        row(change, R.id.rvTables, 0).findViewById(R.id.relParent).performClick();
        AppRun.waitFor(() -> run.server.order(id).get("departmentID").getAsInt() == 112);
        AppRun.waitFor(change::isFinishing);
    }

    @Test
    public void theWaiterShowsATablesQrCode() {
        Activity table = tables();
        // Row 1's QR code must show a drawable and a name that starts with Table 2.
        row(table, R.id.rvTables, 1).findViewById(R.id.llQrCode).performClick();
        Activity qr = AppRun.follow(table);
        assertEquals(QrCode.class, qr.getClass());
        assertNotNull(((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable());
        assertEquals("Table 2 @ Casa Verde", ((TextView) qr.findViewById(R.id.tvName)).getText().toString());
    }

    /** A table's basket takes an order for it (Order), its discount opens Rabat; the bottom bar opens the ticket board and the deliveries. */
    @Test
    public void theTablesOpenTheMenuTheDiscountTheTicketsAndTheDeliveries() {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1003).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        // Row 1's basket opens Order with a qrCode extra holding departmentID 112, so whatever
        // that menu sends is placed for this table.
        row(table, R.id.rvTables, 1).findViewById(R.id.llBasket).performClick();
        Activity menu = AppRun.follow(table);
        assertEquals(Order.class, menu.getClass());
        assertTrue(menu.getIntent().getStringExtra("qrCode").contains("\"departmentID\":112"));
        AppRun.waitFor(() -> VenueTest.text(menu, "Lemonade") != null);
        View lemonade = VenueTest.text(menu, "Lemonade");
        // Climbs from the Lemonade label to the first ancestor that holds a btnAddPlus, which is
        // the product's own item, so the plus belongs to Lemonade and not to another product.
        while (lemonade.findViewById(R.id.btnAddPlus) == null)
            lemonade = (View) lemonade.getParent();
        lemonade.findViewById(R.id.btnAddPlus).performClick();
        menu.findViewById(R.id.btnBasket).performClick();
        Activity basket = AppRun.follow(menu);
        View send = basket.findViewById(R.id.btn_order);
        AppRun.waitFor(send::isEnabled);
        send.performClick();
        // The basket's order is stored under the next id after the placed one, so id + 1 is read
        // and must carry departmentID 112.
        AppRun.waitFor(() -> run.server.order(id + 1) != null);
        assertEquals(112, run.server.order(id + 1).get("departmentID").getAsInt());
        // Row 0's discount opens Rabat for the first placed order, and its id arrives as a string
        // extra.
        row(table, R.id.rvTables, 0).findViewById(R.id.llDiscount).performClick();
        Activity rabat = AppRun.follow(table);
        assertEquals(Rabat.class, rabat.getClass());
        assertEquals(String.valueOf(id), rabat.getIntent().getStringExtra("articleOrderRequestID"));
        // The ticket and delivery buttons sit on Table itself, so each opened screen is followed
        // from table.
        table.findViewById(R.id.btnTicketList).performClick();
        assertEquals(Tickets.class, AppRun.follow(table).getClass());
        table.findViewById(R.id.btnDeliveryList).performClick();
        assertEquals(ShippingRequests.class, AppRun.follow(table).getClass());
    }

    /** A pushed new order reloads the tables; the waiter's notices are read again on the screen's timer. */
    @Test
    public void theTablesRefreshOnAPushAndTheirNoticesOnTheTimer() {
        Activity table = tables();
        // Waits for the first load to show row 0 before the push, so the later wait sees the
        // reload and not the first load.
        row(table, R.id.rvTables, 0);
        AppRun.callsEnd();
        new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 112, 1003);
        // Robolectric creates the service, and it is fed the push directly. The
        // order_request_initialized event makes Table reload, which shows the new order's discount
        // badge on row 1.
        Robolectric.setupService(MyFirebaseService.class).onMessageReceived(push("order_request_initialized"));
        AppRun.waitFor(() -> row(table, R.id.rvTables, 1).findViewById(R.id.llDiscount).getVisibility() == View.VISIBLE);
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // The guest calls the waiter for department 112 through the server, with no push sent, so
        // only the timer can bring the notice in.
        new StaffRequestsTest.Orders(run).post(token, "organization/call-waiter", "{\"organizationID\":1,\"departmentID\":112}");
        RecyclerView notices = table.findViewById(R.id.rvNotifications);
        // Advances the main looper by 30 seconds so the screen's timer fires and the notices are
        // read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.waitFor(() -> notices.getAdapter() != null && notices.getAdapter().getItemCount() == 1);
        assertEquals("Table 2 calls the waiter (Ana)", ((TextView) row(table, R.id.rvNotifications, 0).findViewById(R.id.tvTitle)).getText().toString());
    }

    /** A guest's waiter call, pushed to the waiter, shows on its table's row; answering it tells the guest the waiter comes. */
    @Test
    public void theWaiterAnswersATablesCallFromItsRow() {
        Activity table = tables();
        // With no event the row shows no payment or call badge.
        for (int badge : new int[]{R.id.llOrderingCash, R.id.llOrderingCard, R.id.llOrderingRoom, R.id.llWaiterCall})
            assertEquals(View.GONE, row(table, R.id.rvTables, 1).findViewById(badge).getVisibility());
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        StaffRequestsTest.Orders guest = new StaffRequestsTest.Orders(run);
        guest.post(token, "organization/call-waiter", "{\"organizationID\":1,\"departmentID\":112}");
        // The push carries the call's department and user as extra key and value pairs. Row 1 must
        // then show its waiter call badge.
        Robolectric.setupService(MyFirebaseService.class).onMessageReceived(push("waiterCalled", "departmentID", "112", "userID", "1"));
        AppRun.waitFor(() -> row(table, R.id.rvTables, 1).findViewById(R.id.llWaiterCall).getVisibility() == View.VISIBLE);
        row(table, R.id.rvTables, 1).findViewById(R.id.llWaiterCall).performClick();
        // Answering from the badge must leave the guest an active notice saying the waiter comes.
        AppRun.waitFor(() -> guest.get(token, "user/notifications/active").contains("The waiter comes"));
    }

    /** A silent push of the event, as the push server sends it to staff. */
    static RemoteMessage push(String event, String... more) {
        // Every push carries the same fixed fields, and only the event and the extra pairs change
        // per test.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com").addData("message", "New order").addData("reviewTitle", "Casa Verde").addData("event", event)
                .addData("flag", "16").addData("priority", "1").addData("useTextToSpeech", "false").addData("behaviour", "Silent");
        // more holds key, value pairs in turn. An odd count throws at more[i + 1].
        for (int i = 0; i < more.length; i += 2)
            message.addData(more[i], more[i + 1]);
        return message.build();
    }
}
