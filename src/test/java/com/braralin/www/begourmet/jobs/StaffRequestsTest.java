/*
 * Tests the staff order-request screens and the server's order status rules under Robolectric. The
 * nested Orders class places orders over HTTP with OkHttp as a guest's phone would, using tokens
 * taken straight from run.server. A staff account's start screen is then opened with run.startAs
 * and driven by clicks. Outcomes are read back through status(), which looks up the stored order.
 * Popups are reached through private fields read by reflection (field), and some tests call the
 * endpoints directly to check which status changes the server refuses.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.MyFirebaseService;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.ui.orderRequests.RequestOrderDetails;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Live order requests: the staff start screen lists the venue's open orders and moves them on. */
@RunWith(RobolectricTestRunner.class)
public class StaffRequestsTest {
    /**
     * A new instance per test gives each test its own run, which tearDown stops.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Places orders on the stand-in server over HTTP, as a guest's phone does (CreateOrder). */
    static class Orders {
        /**
         * Used only to get sign-in tokens from run.server.
         */
        final AppRun run;

        Orders(AppRun run) {
            this.run = run;
        }

        /** A two-portion order of the article at the table; answers the stored order. */
        JsonObject place(String account, int tableID, int articleID) {
            // An empty suffix adds no fields.
            return place(account, tableID, articleID, "");
        }

        /** The same, with more of the order's fields (",\"dueDate\":…"). */
        JsonObject place(String account, int tableID, int articleID, String more) {
            // Takes a fresh token for each order from the server itself, independent of which
            // account is signed in on the app.
            String token = run.server.signIn(account).get("token").getAsString();
            // The suffix is spliced after operationMode and must start with a comma. For example,
            // place(…, 111, 1001) sends department 111 with two portions of article 1001.
            String body = "{\"departmentID\":" + tableID + ",\"operationMode\":\"Order\"" + more + ",\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":" + articleID + "},\"quantity\":2}]}";
            // Returns the answer's payload object; an answer that is not a JSON object makes this
            // throw.
            return JsonParser.parseString(post(token, "article/order-request?v=4", body)).getAsJsonObject().getAsJsonObject("payload");
        }

        String post(String token, String path, String body) {
            // The token travels in the x-access-token header, and the body is sent as JSON.
            return call(new Request.Builder().url("http://localhost:8089/" + path).header("x-access-token", token).post(RequestBody.create(MediaType.parse("application/json"), body)).build());
        }

        String get(String token, String path) {
            return call(new Request.Builder().url("http://localhost:8089/" + path).header("x-access-token", token).build());
        }

        /**
         * The response body is read whatever the status code, so error texts come back as strings
         * for tests to search with contains. try-with-resources closes the response, and
         * IOException is rethrown unchecked so callers need no throws clause.
         */
        static String call(Request request) {
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return response.body().string();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }


    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rvList);
        // Waits for the adapter to hold more items than the position asked for, so that position
        // exists.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > position);
        // Robolectric does not lay the list out by itself. Without an explicit measure and layout,
        // findViewHolderForAdapterPosition returns null; the 3000-pixel height limits how many
        // rows get view holders.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the status code of the stored order, not of anything shown on screen.
     */
    static String status(AppRun run, int id) {
        return run.server.order(id).getAsJsonObject("status").get("code").getAsString();
    }

    @Test
    public void aWaiterAcceptsAGuestsOrderFromTheRequests() throws Exception {
        int id = new Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity requests = run.startAs("waiter@begourmet.test");
        View accept = row(requests, 0).findViewById(R.id.btnAccept);
        // The accept button may appear only after the row is bound, so the test waits for it to
        // become visible.
        AppRun.waitFor(() -> accept.getVisibility() == View.VISIBLE);
        accept.performClick();
        AppRun.waitFor(() -> status(run, id).equals("Accepted"));
    }

    @Test
    public void theRequestsAreFilteredByStatus() {
        Orders orders = new Orders(run);
        orders.place("customer@begourmet.test", 111, 1001);
        orders.place("customer@begourmet.test", 112, 1002);
        // The third order's only line is accepted below. That leaves two orders in the default
        // list and one under the accepted filter.
        JsonObject accepted = orders.place("customer@begourmet.test", 121, 1003);
        String waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        // The line's ID element is spliced in raw; its toString writes the bare number.
        orders.post(waiter, "article/order-request-details/accept", "{\"articleOrderRequestDetailIDs\":[" + accepted.getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject().get("articleOrderRequestDetailID") + "]}");
        Activity requests = run.startAs("waiter@begourmet.test");
        RecyclerView list = requests.findViewById(R.id.rvList);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        View rbAccepted = requests.findViewById(R.id.rbAccepted);
        AppRun.waitFor(() -> rbAccepted.getVisibility() == View.VISIBLE);
        rbAccepted.performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    /** A front-desk row of an order due later writes its due date in white on a chip that the code tints dark. */
    @Test
    public void aRowOfAnOrderDueLaterShowsItsDueDateOnAChip() {
        // The due date is one hour ahead, in epoch milliseconds.
        new Orders(run).place("customer@begourmet.test", 111, 1001, ",\"dueDate\":" + (System.currentTimeMillis() + 3600000));
        TextView date = row(run.startAs("frontdesk@begourmet.test"), 0).findViewById(R.id.tvDate);
        assertTrue(date.getText().toString().startsWith(" Due date @") && date.getBackground() != null);
    }

    @Test
    public void theOrderDetailMovesTheOrderToItsNextStatus() throws Exception {
        int id = new Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity requests = run.startAs("frontdesk@begourmet.test");
        row(requests, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(requests);
        assertEquals(RequestOrderDetails.class, detail.getClass());
        TextView next = detail.findViewById(R.id.tvNextStatus);
        // A pending order offers Accept as its next status.
        AppRun.waitFor(() -> detail.findViewById(R.id.btnNextStatus).getVisibility() == View.VISIBLE && next.getText().toString().equals("Accept"));
        // A table order shows neither the delivery partner panel nor the assign button.
        assertTrue(detail.findViewById(R.id.ll_delivery_partner).getVisibility() == View.GONE && detail.findViewById(R.id.btnAssign).getVisibility() == View.GONE);
        detail.findViewById(R.id.btnNextStatus).performClick();
        AppRun.waitFor(() -> status(run, id).equals("Accepted") && detail.isFinishing());
    }

    /** Cancelling from the order detail asks for a reason: an empty one keeps the dialog open and the order. */
    @Test
    public void theOrderDetailCancelsAnOrderWithAReason() {
        int id = new Orders(run).place("customer@begourmet.test", 112, 1002).get("articleOrderRequestID").getAsInt();
        Activity requests = run.startAs("waiter@begourmet.test");
        row(requests, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(requests);
        AppRun.waitFor(() -> true);
        detail.findViewById(R.id.btn_cancel_order).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the reason field itself, so it can be cast directly.
        EditText reason = (EditText) shadowOf(dialog).getView();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Required!", reason.getError().toString());
        // A refused empty reason leaves the dialog open; the order is cancelled only after the
        // second press.
        assertTrue(dialog.isShowing());
        reason.setText("The guest left");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> status(run, id).equals("Canceled") && detail.isFinishing());
    }

    @Test
    public void theOrderDetailMovesAnOrderToAnotherDepartment() throws Exception {
        int id = new Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity requests = run.startAs("frontdesk@begourmet.test");
        row(requests, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(requests);
        AppRun.waitFor(() -> true);
        detail.findViewById(R.id.rl_externalLocation_info).performClick();
        // Gives the main looper half a second so the department popup is shown before its private
        // fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Object popup = field(detail, "changeDepartmentPopup");
        RecyclerView departments = (RecyclerView) field(popup, "rv_list");
        // The popup lists five departments. Position 4 is the one with ID 121, as the final wait
        // confirms.
        AppRun.waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getItemCount() == 5);
        departments.measure(0, 0);
        // Laid out by hand so that the view holder at position 4 exists.
        departments.layout(0, 0, 1000, 3000);
        departments.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.btn_department).performClick();
        ((View) field(popup, "rl_btn_confirm")).performClick();
        AppRun.waitFor(() -> run.server.order(id).get("departmentID").getAsInt() == 121);
    }

    @Test
    public void aGuestsWaiterCallIsAnsweredFromTheRequests() throws Exception {
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // The guest calls a waiter from department 112 of venue 1.
        new Orders(run).post(token, "organization/call-waiter", "{\"organizationID\":1,\"departmentID\":112}");
        Activity requests = run.startAs("dispatcher@begourmet.test");
        TextView count = requests.findViewById(R.id.callWaiterCount);
        // The badge must be shown and count exactly this one call.
        AppRun.waitFor(() -> count.isShown() && count.getText().toString().equals("1"));
        requests.findViewById(R.id.ll_call_waiter_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Object popup = field(requests, "callWaiterNotificationListPopup");
        RecyclerView calls = (RecyclerView) field(popup, "rv_list");
        AppRun.waitFor(() -> calls.getAdapter() != null && calls.getAdapter().getItemCount() == 1);
        calls.measure(0, 0);
        calls.layout(0, 0, 1000, 2000);
        calls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_5_minutes).performClick();
        // Answering with five minutes reaches the guest as an active notification carrying that
        // text.
        AppRun.waitFor(() -> new Orders(run).get(token, "user/notifications/active").contains("The waiter comes in 5 min"));
    }

    /** Lines step only along the venue's status relations; a committed order is closed; a moved order belongs to its new table. */
    @Test
    public void theServerKeepsTheStatusRules() {
        Orders orders = new Orders(run);
        JsonObject order = orders.place("customer@begourmet.test", 111, 1003);
        int id = order.get("articleOrderRequestID").getAsInt(), line = order.getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject().get("articleOrderRequestDetailID").getAsInt();
        String waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString(), lines = "{\"articleOrderRequestDetailIDs\":[" + line + "]}";
        // A pending line cannot skip acceptance, either to processing or to assigned.
        assertTrue(orders.post(waiter, "article/order-request-details/process", lines).contains("can't go from Pending to Processing"));
        assertTrue(orders.post(waiter, "article/order-request-details/assign", lines).contains("can't go from Pending to Assigned"));
        orders.post(waiter, "article/order-request-details/accept", lines);
        assertEquals("Accepted", status(run, id));
        // Moving the order to an unknown department is refused.
        assertTrue(orders.post(waiter, "article/order-request/change-department?v=1", "{\"articleOrderRequestID\":" + id + ",\"departmentID\":211}").contains("No table 211"));
        orders.post(waiter, "article/order-request/change-department?v=1", "{\"articleOrderRequestID\":" + id + ",\"departmentID\":121}");
        for (com.google.gson.JsonElement table : JsonParser.parseString(orders.get(waiter, "organization/employee-cashing-register?temp=true")).getAsJsonArray())
            assertEquals(table.getAsJsonObject().get("id").getAsInt() == 121, table.getAsJsonObject().has("articleOrderRequestID"));
        orders.post(waiter, "article/commit-order-request?v=1", "{\"articleOrderRequestID\":" + id + "}");
        assertEquals("Committed", status(run, id));
        // Once committed, the order refuses both cancelling its lines and being moved.
        assertTrue(orders.post(waiter, "article/order-request-details/cancel", lines).contains("can't go from Committed"));
        assertTrue(orders.post(waiter, "article/order-request/change-department?v=1", "{\"articleOrderRequestID\":" + id + ",\"departmentID\":112}").contains("is closed"));
    }

    /** A pushed new order reloads the requests at once; another shows on the screen's 30 s timer. */
    @Test
    public void theRequestsRefreshOnAPushAndOnTheirTimer() {
        Activity requests = run.startAs("waiter@begourmet.test");
        RecyclerView list = requests.findViewById(R.id.rvList);
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Lets the first load finish on an empty list, so the single row seen next can only come
        // from the push.
        AppRun.callsEnd();
        Orders orders = new Orders(run);
        orders.place("customer@begourmet.test", 111, 1001);
        Robolectric.setupService(MyFirebaseService.class).onMessageReceived(StaffTablesTest.push("order_request_initialized"));
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        orders.place("customer@begourmet.test", 112, 1002);
        // Advancing the looper by 30 s fires the screen's refresh timer, which picks up the second
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    /** Out of the server's reach, the first load is tried again up to the attempt limit; then its spinner hides. */
    @Test
    public void theRequestsStopLoadingWhenTheServerCantBeReached() {
        // Signs in while the server is still up; only the screen's own loading meets the stopped
        // server.
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        run.server.stop();
        View spinner = AppRun.start(Requests.class, new Intent()).findViewById(R.id.loading_spinner);
        // At most ten rounds of 5 simulated seconds (50 s in all), ending early once the spinner
        // is no longer visible.
        for (int i = 0; i < 10 && spinner.getVisibility() == View.VISIBLE; i++) {
            AppRun.callsEnd();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** An order takes the least advanced status of its lines; guests step no lines; an order doesn't move onto a taken table; a committed order isn't canceled. */
    @Test
    public void theServerStepsAnOrderWithItsLines() {
        Orders orders = new Orders(run);
        // Tokens come straight from the server for both accounts, so the guest and the waiter can
        // call endpoints in turn.
        String guest = run.server.signIn("customer@begourmet.test").get("token").getAsString(), waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        JsonObject order = JsonParser.parseString(orders.post(guest, "article/order-request?v=4", "{\"departmentID\":111,\"operationMode\":\"Order\",\"articleOrderRequestDetails\":"
                + "[{\"article\":{\"articleID\":1003},\"quantity\":1},{\"article\":{\"articleID\":1004},\"quantity\":1}]}")).getAsJsonObject().getAsJsonObject("payload");
        int id = order.get("articleOrderRequestID").getAsInt();
        String first = "{\"articleOrderRequestDetailIDs\":[" + order.getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject().get("articleOrderRequestDetailID") + "]}";
        String second = "{\"articleOrderRequestDetailIDs\":[" + order.getAsJsonArray("articleOrderRequestDetails").get(1).getAsJsonObject().get("articleOrderRequestDetailID") + "]}";
        assertTrue(orders.post(guest, "article/order-request-details/accept", first).contains("This needs a staff account"));
        orders.post(waiter, "article/order-request-details/accept", first);
        // With one line accepted and one pending, the order keeps the lower status, Pending; it
        // becomes Accepted only when both lines are.
        assertEquals("Pending", status(run, id));
        orders.post(waiter, "article/order-request-details/accept", second);
        assertEquals("Accepted", status(run, id));
        // A second order occupies department 112, which blocks the move below.
        orders.place("customer@begourmet.test", 112, 1001);
        assertTrue(orders.post(waiter, "article/order-request/change-department?v=1", "{\"articleOrderRequestID\":" + id + ",\"departmentID\":112}").contains("Table 2 has an open order"));
        orders.post(waiter, "article/commit-order-request?v=1", "{\"articleOrderRequestID\":" + id + "}");
        assertTrue(orders.post(waiter, "article/cancel-order-request", "{\"articleOrderRequestID\":" + id + "}").contains("can't go from Committed to Canceled"));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
