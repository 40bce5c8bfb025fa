/*
 * Drives the app's payment screens under Robolectric against a local HTTP backend, then checks
 * both what each screen shows and the order state the backend reports. Before each test a customer
 * is signed in. Orders are created over raw HTTP through http and placeOrder, and a screen is then
 * opened with the intent extras built by openOrder, details or mainHallSlots. Clicks drive the
 * screens, returnResult hands a finished screen's result back to its caller by hand, and
 * AppRun.waitFor polls until asynchronous calls settle. Assertions read run.server for due
 * amounts, payments and statuses, and the run is stopped after each test.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.ui.ShippingRequests;
import com.braralin.www.begourmet.ui.orderRequests.RoomInfoInputDialog;
import com.braralin.www.begourmet.ui.reservations.ReservationDepartments;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.PaymentMethods;
import com.braralin.www.begourmet.ui.PaymentRedirect;
import com.braralin.www.begourmet.ui.orderRequests.OrderRequestPaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.QrCodePaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.RequestOrderDetails;
import com.braralin.www.begourmet.utils.Convert;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Paying. A payable order is created on the stand-in server as the app's ordering path
 * sends it (POST article/order-request); OperationMode is then started with exactly the intent
 * Order builds after GetOrder of an open order (dineInPaymentMode, supplier, orderRequest,
 * productList binders).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * JUnit 4 creates a fresh instance for each test method, so each test gets its own AppRun,
     * which stop ends afterwards.
     */
    private final AppRun run = new AppRun();
    /**
     * The account whose token http calls send; the room-charge test replaces it with the waiter,
     * so placeOrder and openOrder then act as staff.
     */
    private User user;

    /**
     * Runs before every test, so user always holds a signed-in customer when a test starts.
     */
    @Before
    public void signIn() {
        user = run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Sends one JSON request to the local backend and returns the body as text for success and
     * error statuses alike; callers parse it or search it for substrings. The path is appended
     * after the host, so it carries its own query string.
     */
    static String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // A null token sends the request without credentials.
        if (token != null)
            c.setRequestProperty("x-access-token", token);
        // Output is enabled only when there is a body; GET calls pass null and send none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read instead, which lets tests assert on error bodies such as a refused
        // DELETE.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A dine-in order of the customer's at Casa Verde, as the basket sends it. */
    int placeOrder() throws Exception {
        // Two units. The tests expect 48 due for this order and 120 for five units, so they assume
        // 24 per unit of article 1001.
        return placeOrder(2);
    }

    /**
     * The quantity is concatenated unquoted, so it is a JSON number. The new order's id is read
     * from payload.articleOrderRequestID, and a response without a payload makes the Gson
     * accessors fail with an exception.
     */
    int placeOrder(int quantity) throws Exception {
        String body = "{\"organization\":{\"organizationID\":1},\"department\":{\"organizationID\":111},\"operationMode\":\"Order\",\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":1001},\"quantity\":" + quantity + "}]}";
        return JsonParser.parseString(http("POST", "article/order-request", user.token, body)).getAsJsonObject()
                .getAsJsonObject("payload").get("articleOrderRequestID").getAsInt();
    }

    /** OperationMode as Order opens it for an open order. */
    OperationMode openOrder(int id) throws Exception {
        // Supplier and order are fetched with the signed-in user's token and converted with
        // Convert into the types the screen reads from its binders.
        Supplier supplier = new Convert<Supplier>().fromJSON(http("GET", "organization?organizationID=1", user.token, null), Supplier.class);
        OrderRequest order = new Convert<OrderRequest>().fromJSON(http("GET", "article/order-request?articleOrderRequestID=" + id, user.token, null), OrderRequest.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationMode.class);
        intent.putExtra("dineInPaymentMode", true);
        Bundle bundle = new Bundle();
        // The bundle keys must match the ones OperationMode reads; each object travels wrapped in
        // ObjectWrapperForBinder.
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(order));
        // productList is the order's own detail list, the same reference that orderRequest holds.
        bundle.putBinder("productList", new ObjectWrapperForBinder(order.articleOrderRequestDetails));
        intent.putExtras(bundle);
        OperationMode screen = AppRun.start(OperationMode.class, intent);
        // The screen takes the table and operation mode from the open order (GetOpenOrder) before it pays.
        AppRun.waitFor(() -> {
            try {
                java.lang.reflect.Field qrCode = OperationMode.class.getDeclaredField("qrCode");
                qrCode.setAccessible(true);
                return qrCode.get(screen) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return screen;
    }

    /**
     * Returns the item view at position once the RecyclerView has a holder for it. Each poll
     * forces a measure at 1080 wide and at most 1920 high, followed by a layout, so the adapter
     * binds the rows that fit. A row lying below that height would never get a holder, and the
     * wait would not succeed.
     */
    static View row(RecyclerView list, int position) {
        AppRun.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // Looked up again after the wait; the wait only ends once this holder exists.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a payment method in PaymentMethods, opened from OperationMode's radio, and hands the result back. */
    PaymentMethods choose(OperationMode screen, int radio) {
        // The radio's click must start PaymentMethods, because AppRun.follow returns whatever
        // activity screen started and the cast would fail otherwise.
        screen.findViewById(radio).performClick();
        return (PaymentMethods) AppRun.follow(screen);
    }

    /**
     * Reads BaseActivity's private pendingDialog through reflection, so screen must be a
     * BaseActivity subclass; the result is null when no dialog is waiting.
     */
    static Object pendingDialog(Activity screen) {
        try {
            java.lang.reflect.Field pending = com.braralin.www.begourmet.ui.BaseActivity.class.getDeclaredField("pendingDialog");
            pending.setAccessible(true);
            return pending.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only when some dialog shown so far is still showing and a TextView anywhere in its
     * window contains text.
     */
    static boolean dialogShows(String text) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text))
                return true;
        return false;
    }

    /**
     * Depth-first search of the view tree using substring matching, so part of a message is
     * enough. Button extends TextView, so button labels match too.
     */
    static boolean contains(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (contains(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Hands a finished screen's result to the one that started it for a result. */
    static void returnResult(Activity from, Activity to) {
        // Fails here when the source screen never called finish, rather than delivering a result
        // it never set.
        assertTrue(from.isFinishing());
        // receiveResult pairs the result with the request that started an activity of from's
        // class, so from must have been started for a result by to. The code and intent are the
        // ones from recorded when it finished.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void payByCardThroughTheGatewayCheckoutPage() throws Exception {
        int id = placeOrder();
        OperationMode screen = openOrder(id);
        PaymentMethods methods = choose(screen, R.id.btn_app_card_payment);
        RecyclerView cards = methods.findViewById(R.id.rvCard);
        // Two saved-card rows are expected; row 0 leads to the gateway checkout page here, and row
        // 1 leads to the confirmation flow in the next test.
        AppRun.waitFor(() -> cards.getAdapter().getItemCount() == 2);
        row(cards, 0).findViewById(R.id.relParent).performClick();
        returnResult(methods, screen);

        screen.findViewById(R.id.btn_pay).performClick();
        PaymentRedirect redirect = (PaymentRedirect) AppRun.follow(screen);
        WebView web = redirect.findViewById(R.id.myWebView);
        // PaymentRedirect loads the checkout page with loadDataWithBaseURL, so the shadow's last
        // call shows both the HTML and the base it came from.
        AppRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Order #" + id));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.startsWith("http://localhost:8089/gateway/"));

        // The gateway's stand-in takes no payment: the order stays due until the test marks it paid.
        assertTrue(run.server.order(id).get("dueAmount").getAsFloat() > 0);
        // The order is marked paid on the backend before the return is simulated, so the final
        // check sees nothing due.
        run.server.markPaid(id);
        // Calls the WebViewClient as though the browser had begun loading the gateway's return
        // URL, which makes PaymentRedirect finish; no page is actually loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8089/gateway/return?articleOrderID=P1", null);
        assertTrue(redirect.isFinishing());
        // The result code is the PaymentRedirect request code itself, not RESULT_OK.
        assertEquals(ActivityRequestCode.PaymentRedirect.getActivityRequestCode(), shadowOf(redirect).getResultCode());
        assertEquals(0f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);
    }

    @Test
    public void payWithASavedCardStaysUnpaidUntilTheGatewayConfirms() throws Exception {
        int id = placeOrder();
        OperationMode screen = openOrder(id);
        PaymentMethods methods = choose(screen, R.id.btn_app_card_payment);
        RecyclerView cards = methods.findViewById(R.id.rvCard);
        AppRun.waitFor(() -> cards.getAdapter().getItemCount() == 2);
        // Row 1 is the saved card, which pays without the checkout page.
        row(cards, 1).findViewById(R.id.relParent).performClick();
        returnResult(methods, screen);

        screen.findViewById(R.id.btn_pay).performClick();
        // BaseActivity keeps the dialog pending while the process isn't started (ProcessLifecycleOwner outlives a test).
        AppRun.waitFor(() -> dialogShows("Payment not confirmed") || pendingDialog(screen) != null);
        // 48 is the full bill for two units, so nothing was taken.
        assertEquals(48f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);
    }

    @Test
    public void payFromTheWalletTakesTheDueAmountFromItsBalance() throws Exception {
        int id = placeOrder();
        OperationMode screen = openOrder(id);
        PaymentMethods methods = choose(screen, R.id.btn_wallet_payment);
        RecyclerView wallets = methods.findViewById(R.id.rvWallet);
        AppRun.waitFor(() -> wallets.getAdapter().getItemCount() == 1);
        row(wallets, 0).findViewById(R.id.relParent).performClick();
        returnResult(methods, screen);

        screen.findViewById(R.id.btn_pay).performClick();
        // Polls the backend rather than the UI, because the wallet payment completes
        // asynchronously.
        AppRun.waitFor(() -> run.server.order(id).get("dueAmount").getAsFloat() == 0f);
        // A single payment carries the whole 48.
        assertEquals(48f, run.server.order(id).getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsFloat(), 0.001f);
        // The leading .* is greedy, so the regex keeps the last balanceValue in the body. With one
        // wallet, 100 minus 48 leaves "52.0".
        assertEquals("52.0", http("GET", "user/wallets", user.token, null).replaceAll(".*\"balanceValue\":([0-9.]+).*", "$1"));
    }

    /** A wallet is required, and one holding less than the bill is refused: the order stays due and the screen says why. */
    @Test
    public void aWalletHoldingLessThanTheBillIsRefused() throws Exception {
        // Five units make 120 due, which is more than the wallet's 100.
        int id = placeOrder(5);
        OperationMode screen = openOrder(id);
        PaymentMethods methods = choose(screen, R.id.btn_wallet_payment);
        // confirm is called directly with a null View before any wallet is chosen, so the toast
        // reports the empty selection.
        methods.confirm(null);
        assertEquals("Please, select a wallet.", ShadowToast.getTextOfLatestToast());
        RecyclerView wallets = methods.findViewById(R.id.rvWallet);
        AppRun.waitFor(() -> wallets.getAdapter().getItemCount() == 1);
        row(wallets, 0).findViewById(R.id.relParent).performClick();
        returnResult(methods, screen);

        screen.findViewById(R.id.btn_pay).performClick();
        // The message compares the balance of 100.0 with the bill of 120.0, and the order is left
        // with its full amount due.
        AppRun.waitFor(() -> dialogShows("The wallet holds 100.0, less than 120.0"));
        assertEquals(120f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);
    }

    @Test
    public void payByTheWaiterInCashCallsTheVenuesStaff() throws Exception {
        int id = placeOrder();
        OperationMode screen = openOrder(id);
        // Cash needs no trip through PaymentMethods; the pay button sends the type directly.
        screen.findViewById(R.id.btn_cash_payment).performClick();
        screen.findViewById(R.id.btn_pay).performClick();
        // The payment type only appears on the backend once the asynchronous call has landed.
        AppRun.waitFor(() -> run.server.order(id).has("paymentType"));
        assertEquals("Cash", run.server.order(id).getAsJsonObject("paymentType").get("type").getAsString());
        // The waiter's token is used only to read the waiter's notifications; user stays the
        // customer.
        User waiter = run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        assertTrue(http("GET", "user/notifications/active", waiter.token, null).contains("Order #" + id + ": payment by Cash"));
    }

    @Test
    public void paymentMethodsOffersTheVenuesTypesAndWantsAChoice() throws Exception {
        OperationMode screen = openOrder(placeOrder());
        // rlPaymentMethod opens the full list of the venue's payment types.
        PaymentMethods methods = choose(screen, R.id.rlPaymentMethod);
        assertEquals(View.VISIBLE, methods.findViewById(R.id.btn_wallet).getVisibility());
        assertEquals(View.VISIBLE, methods.findViewById(R.id.btn_room_service).getVisibility());
        // With no type chosen, confirm refuses with a toast.
        methods.confirm(null);
        assertEquals("Please, select a payment method.", ShadowToast.getTextOfLatestToast());
        // A room charge needs the guest's name and room number.
        methods.findViewById(R.id.btn_room_service).performClick();
        methods.confirm(null);
        assertEquals("Please, fill in informations about room.", ShadowToast.getTextOfLatestToast());
        // Both refusals leave PaymentMethods open.
        assertFalse(methods.isFinishing());
    }

    @Test
    public void aSavedCardIsDeletedFromItsRow() throws Exception {
        OperationMode screen = openOrder(placeOrder());
        PaymentMethods methods = choose(screen, R.id.btn_app_card_payment);
        RecyclerView cards = methods.findViewById(R.id.rvCard);
        AppRun.waitFor(() -> cards.getAdapter().getItemCount() == 2);
        row(cards, 1).findViewById(R.id.btn_remove).performClick();
        AppRun.waitFor(() -> cards.getAdapter().getItemCount() == 1);
        // After row 1 is removed the list still has one row but the backend lists no cards, so row
        // 0 is not a stored card.
        assertEquals("[]", http("GET", "user/credit-cards", user.token, null));
    }

    /** RequestOrderDetails as the pending-orders list opens it for a waiter. */
    RequestOrderDetails details(int id) throws Exception {
        // Both fetches use the waiter's token, not the customer's.
        User waiter = run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        OrderRequest order = new Convert<OrderRequest>().fromJSON(http("GET", "article/order-request?articleOrderRequestID=" + id, waiter.token, null), OrderRequest.class);
        Supplier supplier = new Convert<Supplier>().fromJSON(http("GET", "organization?organizationID=1", waiter.token, null), Supplier.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestOrderDetails.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("articles", new ObjectWrapperForBinder(order.articleOrderRequestDetails));
        // An order without a status still sends the key, wrapping a null statusID.
        bundle.putBinder("statusID", new ObjectWrapperForBinder(order.status != null ? order.status.statusID : null));
        bundle.putBinder("dueDate", new ObjectWrapperForBinder(order.dueDate));
        bundle.putBinder("pendingOrder", new ObjectWrapperForBinder(order));
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        return AppRun.start(RequestOrderDetails.class, intent);
    }

    /** Staff take a payment in RequestOrderDetails. */
    @Test
    public void staffTakePartOfTheBillThenShowAPaymentQrCodeForTheRest() throws Exception {
        int id = placeOrder();
        RequestOrderDetails screen = details(id);

        // Opens the payment sheet, which is looked up through dialog once its view exists.
        screen.findViewById(R.id.tv_add_payment).performClick();
        AppRun.waitFor(() -> dialog(screen, OrderRequestPaymentInputDialog.class) != null);
        View sheet = dialog(screen, OrderRequestPaymentInputDialog.class).requireView();
        sheet.findViewById(R.id.btn_cash_payment).performClick();
        ((CompoundButton) sheet.findViewById(R.id.sw_partial_payment)).setChecked(true);
        ((EditText) sheet.findViewById(R.id.et_amount)).setText("500");
        // 500 exceeds the 48 due and is refused with a toast.
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        assertEquals(screen.getString(R.string.order_request_payment_input_amount_greater_than_due_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.et_amount)).setText("0");
        // Zero counts as no amount at all.
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        assertEquals(screen.getString(R.string.order_request_payment_input_fill_in_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.et_amount)).setText("20");
        // 20 is accepted as a partial cash payment, leaving 48 minus 20, so 28 due.
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        AppRun.waitFor(() -> run.server.order(id).get("paid").getAsFloat() == 20f);
        assertEquals(28f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);

        // A card payment with the partial switch off covers the rest, which opens a QR code dialog
        // instead of charging right away.
        sheet.findViewById(R.id.btn_app_card).performClick();
        ((CompoundButton) sheet.findViewById(R.id.sw_partial_payment)).setChecked(false);
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        AppRun.waitFor(() -> dialog(screen, QrCodePaymentInputDialog.class) != null);
    }

    /** A staff member removes a payment from its row in the order's payments; the amount is due again. */
    @Test
    public void staffRemoveAPartialPaymentFromItsRow() throws Exception {
        int id = placeOrder();
        // The waiter's token comes straight from the backend's signIn and is used only for the raw
        // calls below.
        String waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        // Records one 20 cash payment, so the payments list has a row 0 to delete.
        http("POST", "article/partial-payment", waiter, "{\"articleOrderRequestID\":" + id + ",\"amount\":20,\"paymentType\":{\"type\":\"Cash\"}}");
        RequestOrderDetails screen = details(id);
        RecyclerView payments = screen.findViewById(R.id.rvList_payments);
        row(payments, 0).findViewById(R.id.ibDelete).performClick();
        // After removal the full 48 is due again.
        AppRun.waitFor(() -> run.server.order(id).getAsJsonArray("payments").size() == 0);
        assertEquals(48f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);
        // The guest can't remove a payment, and a removed one is gone.
        String body = "{\"articleOrderRequestID\":" + id + ",\"_id\":\"pay1\"}";
        // The customer's token gets an error body, which http returns from the error stream.
        assertTrue(http("DELETE", "article/payment", user.token, body).contains("\"error\""));
        assertTrue(http("DELETE", "article/payment", waiter, body).contains("No payment pay1"));
    }

    /** A waiter charges a table's bill to a hotel guest's room through RoomInfoInputDialog; the room is required. */
    @Test
    public void aWaiterChargesTheBillToAGuestsRoom() throws Exception {
        // Replaces user, so the order below is placed and opened with the waiter's token.
        user = run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        int id = placeOrder();
        OperationMode screen = openOrder(id);
        screen.findViewById(R.id.btn_room_payment).performClick();
        AppRun.waitFor(() -> dialog(screen, RoomInfoInputDialog.class) != null);
        View sheet = dialog(screen, RoomInfoInputDialog.class).requireView();
        // Confirming an empty sheet puts a "Required" error on the room field and takes nothing.
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        assertEquals("Required", ((EditText) sheet.findViewById(R.id.et_room)).getError().toString());
        ((EditText) sheet.findViewById(R.id.et_room)).setText("204");
        ((EditText) sheet.findViewById(R.id.et_room_client)).setText("Ana Pop");
        // The room and client entered here are sent by the later pay click as the order's
        // paymentType.room.
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        screen.findViewById(R.id.btn_pay).performClick();
        AppRun.waitFor(() -> run.server.order(id).has("paymentType"));
        JsonObject room = run.server.order(id).getAsJsonObject("paymentType").getAsJsonObject("room");
        assertEquals("204", room.get("number").getAsString());
        assertEquals("Ana Pop", room.get("client").getAsString());
    }

    /** The venue's staff close a pickup order: with money still due, the commit asks how it was paid and settles it. */
    @Test
    public void committingAnOrderWithMoneyDueTakesItsPayment() throws Exception {
        // A pickup order of one unit with no department.
        String body = "{\"organization\":{\"organizationID\":1},\"operationMode\":\"Pickup\",\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":1001},\"quantity\":1}]}";
        JsonObject order = JsonParser.parseString(http("POST", "article/order-request", user.token, body)).getAsJsonObject().getAsJsonObject("payload");
        int id = order.get("articleOrderRequestID").getAsInt();
        // The raw JsonElement of the first line's id is concatenated, so a numeric id stays a
        // number in the list.
        String lines = "{\"articleOrderRequestDetailIDs\":[" + order.getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject().get("articleOrderRequestDetailID") + "]}";
        String waiter = run.server.signIn("waiter@begourmet.test").get("token").getAsString();
        // Walks the line through four statuses in this exact order with the waiter's token.
        // Responses are ignored, so a failed step only shows later as a wrong next-status label.
        for (String step : new String[]{"accept", "process", "processed", "pickup"})
            http("POST", "article/order-request-details/" + step, waiter, lines);
        RequestOrderDetails screen = details(id);
        // Lets the screen's calls finish before its label is read.
        AppRun.callsEnd();
        // "Pay" is offered as the next status because money is still due on the order.
        assertEquals("Pay", ((android.widget.TextView) screen.findViewById(R.id.tvNextStatus)).getText().toString());
        screen.findViewById(R.id.btnNextStatus).performClick();
        AppRun.waitFor(() -> dialog(screen, OrderRequestPaymentInputDialog.class) != null);
        // The commit asks for the payment first, both with a toast and with the payment sheet.
        assertEquals("Please, process the payment.", ShadowToast.getTextOfLatestToast());
        View sheet = dialog(screen, OrderRequestPaymentInputDialog.class).requireView();
        sheet.findViewById(R.id.btn_card_payment).performClick();
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        // Once the card payment is taken the screen commits the order and finishes.
        AppRun.waitFor(screen::isFinishing);
        assertEquals("Committed", run.server.order(id).getAsJsonObject("status").get("code").getAsString());
        assertEquals(0f, run.server.order(id).get("dueAmount").getAsFloat(), 0.001f);
        assertEquals("Card", run.server.order(id).getAsJsonArray("payments").get(0).getAsJsonObject().getAsJsonObject("paymentType").get("type").getAsString());
    }

    /** The main hall's time slots for tomorrow from 09:00 in ReservationDepartments, as Order's book button opens it. */
    RecyclerView mainHallSlots() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBinder("supplier", new ObjectWrapperForBinder(new Convert<Supplier>().fromJSON(http("GET", "organization?organizationID=1", user.token, null), Supplier.class)));
        // reservationTypeID is location, so the list shows bookable halls with their slots.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationDepartments.class).putExtras(bundle).putExtra("reservationTypeID", ReservationTypeEnum.location);
        ReservationDepartments halls = AppRun.start(ReservationDepartments.class, intent);
        // Picks tomorrow's date with the helper shared with TicketsTest.
        TicketsTest.pickTomorrow(halls.findViewById(R.id.btnSelectDate));
        AppRun.callsEnd();
        // Walks three nested lists: the first organization row, then its second department row
        // (index 1), then that row's slots list.
        return row(row(halls.findViewById(R.id.rv_organizations), 0).findViewById(R.id.rv_departments), 1).findViewById(R.id.rv_slots);
    }

    /** The guest books the main hall's first slot (a 20 RON minimum). */
    Activity bookTheMainHall() throws Exception {
        RecyclerView mainHall = mainHallSlots();
        row(mainHall, 0).findViewById(R.id.rel_parent).performClick();
        // The slot list's context is the ReservationDepartments activity, and follow returns the
        // screen the slot click started.
        Activity upsert = AppRun.follow((Activity) mainHall.getContext());
        upsert.findViewById(R.id.btn_create_reservation).performClick();
        return upsert;
    }

    /** The main hall's minimum is paid to the waiter; its shared slot then counts the guest and the seats left. */
    @Test
    public void aReservationsMinimumIsPaidToTheWaiter() throws Exception {
        Activity upsert = bookTheMainHall();
        // Creating the reservation opens PaymentMethods for the 20 minimum.
        PaymentMethods methods = (PaymentMethods) AppRun.follow(upsert);
        // Paying a reservation's minimum offers no in-app card.
        assertEquals(View.GONE, methods.findViewById(R.id.btn_app_card).getVisibility());
        methods.findViewById(R.id.btn_cash_payment).performClick();
        methods.confirm(null);
        // Passes the cash choice back to the booking screen, which then finishes.
        returnResult(methods, upsert);
        AppRun.waitFor(upsert::isFinishing);
        // Reopens the slot list from scratch, so the counts come from the backend after the
        // booking.
        View slot = row(mainHallSlots(), 0);
        // The two labels are joined with " / " so that one assertion checks both.
        assertEquals("1 participant / 5 seats", ((android.widget.TextView) slot.findViewById(R.id.tv_participant_no)).getText() + " / " + ((android.widget.TextView) slot.findViewById(R.id.tv_seat_no)).getText());
        User waiter = run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        assertTrue(http("GET", "user/notifications/active", waiter.token, null).contains("payment at the table"));
    }

    /** The main hall's minimum is paid from the guest's wallet. */
    @Test
    public void aReservationsMinimumIsPaidFromTheWallet() throws Exception {
        Activity upsert = bookTheMainHall();
        PaymentMethods methods = (PaymentMethods) AppRun.follow(upsert);
        methods.findViewById(R.id.btn_wallet).performClick();
        RecyclerView wallets = methods.findViewById(R.id.rvWallet);
        AppRun.waitFor(() -> wallets.getAdapter().getItemCount() == 1);
        row(wallets, 0).findViewById(R.id.relParent).performClick();
        returnResult(methods, upsert);
        AppRun.callsEnd();
        // The wallet's 100 minus the 20 minimum leaves 80.
        assertTrue(http("GET", "user/wallets", user.token, null).contains("\"balanceValue\":80.0"));
        // The reservation records the 20 as paid.
        assertTrue(http("GET", "user/reservations", user.token, null).contains("\"paid\":20.0"));
    }

    /** The dispatcher charges a delivery to a room: DeliveryInfo, opened from the dispatch list, opens PaymentMethods. */
    @Test
    public void aDeliveryIsChargedToARoomChosenInPaymentMethods() throws Exception {
        User dispatcher = run.signIn(RuntimeEnvironment.getApplication(), "dispatcher@begourmet.test");
        String body = "{\"operationMode\":\"Shipping\",\"paymentType\":{\"type\":\"Cash\",\"code\":\"cash\",\"title\":\"Cash\"},\"deliveryInfo\":{\"assignRequest\":{}},"
                + "\"pickupAddress\":{\"location\":{\"coordinates\":[26.1,44.4]}},\"deliveryAddress\":{\"location\":{\"coordinates\":[26.1,44.49]}}}";
        // The dispatcher creates the order with a cash paymentType, which the room choice later
        // replaces.
        int id = JsonParser.parseString(http("POST", "delivery/create-order", dispatcher.token, body)).getAsJsonObject()
                .getAsJsonObject("payload").get("articleOrderRequestID").getAsInt();
        ShippingRequests list = AppRun.start(ShippingRequests.class, new Intent(RuntimeEnvironment.getApplication(), ShippingRequests.class));
        RecyclerView rows = list.findViewById(R.id.rvList);
        // Two rows are expected, and the created order is taken to be row 1.
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        row(rows, 1).performClick();
        Activity info = AppRun.follow(list);
        // The room button opens PaymentMethods, where the guest's name and room are typed.
        info.findViewById(R.id.btn_room_payment).performClick();
        PaymentMethods methods = (PaymentMethods) AppRun.follow(info);
        ((EditText) methods.findViewById(R.id.etName)).setText("Ana Pop");
        ((EditText) methods.findViewById(R.id.etRoom)).setText("12");
        methods.confirm(null);
        returnResult(methods, info);
        // The update sends the room choice, and the wait below ends once paymentType holds a room.
        info.findViewById(R.id.btn_update_order).performClick();
        AppRun.waitFor(() -> run.server.order(id).getAsJsonObject("paymentType").has("room"));
        JsonObject room = run.server.order(id).getAsJsonObject("paymentType").getAsJsonObject("room");
        assertEquals("12", room.get("number").getAsString());
        assertEquals("Ana Pop", room.get("client").getAsString());
    }

    /**
     * Returns the first fragment of the given type whose view exists, so a dialog that has been
     * added but has no view yet is skipped and waitFor keeps polling; returns null when none
     * matches.
     */
    static <T> T dialog(androidx.fragment.app.FragmentActivity screen, Class<T> type) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }
}
