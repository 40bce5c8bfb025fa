/*
 * Drives the staff order-detail screen end to end under Robolectric. Each test places an order
 * over HTTP through StaffRequestsTest.Orders, signs a staff account in with run.startAs, clicks
 * the first request card and follows the started activity into the detail. Actions are clicks on
 * views or direct calls to the activity's callbacks. Results are checked on the next started
 * activity, on shadows, or by polling run.server's copy of the order with AppRun.waitFor. The
 * order field carries the placed order from detail() to the tests that read its id; deliveryDetail
 * keeps no order, so delivery tests find theirs on the server.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.delivery.AssignDeliveryOrder;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.delivery.DeliveryOrderView;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.orders.OrderReplaceItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The order detail's actions, from a staff member's start: Requests → an order's card → RequestOrderDetails. */
@RunWith(RobolectricTestRunner.class)
public class StaffOrderDetailTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppRun,
     * which tearDown stops.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so one run's state doesn't carry into the
        // next test.
        run.stop();
    }

    /** A guest's order at table 111 (two of the article), opened from the staff member's Requests. */
    Activity detail(String account, int articleID) {
        // The placed order is stored in the field before the screen opens, so tests can read its
        // articleOrderRequestID later; place always asks for two portions of the article.
        order = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, articleID);
        Activity list = run.startAs(account);
        // The new order is expected as the only card, at position 0; clicking its card starts the
        // detail activity, which follow picks up.
        StaffRequestsTest.row(list, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(list);
        AppRun.waitFor(() -> true);
        return detail;
    }

    /**
     * Null until detail(), theOrderDetailStepsALineAGroupAndTheOrder or
     * aWaiterIsAskedBeforeSteppingAnOrderAnotherTook assigns it; deliveryDetail leaves it as it
     * was, so delivery tests must not read it.
     */
    JsonObject order;

    /** The order tab's line opens OrderReplaceItem; with nothing chosen it refuses, then the chosen article takes the line's place. */
    @Test
    public void theOrderDetailReplacesAnItem() {
        Activity detail = detail("frontdesk@begourmet.test", 1001);
        detail.findViewById(R.id.btn_operation_mode).performClick();
        // Takes the row at adapter position 1 of rvList_order, after the tab click above, and
        // clicks its product content to start the replace screen.
        StaffTablesTest.row(detail, R.id.rvList_order, 1).findViewById(R.id.ll_productContent).performClick();
        Activity replace = AppRun.follow(detail);
        assertEquals(OrderReplaceItem.class, replace.getClass());
        // Confirming before any article is chosen must only raise the toast and leave the replace
        // screen open.
        replace.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please, select at least one product to replace with.", ShadowToast.getTextOfLatestToast());
        tap(replace, "Mici", R.id.btnAddPlus);
        replace.findViewById(R.id.btnConfirm).performClick();
        // Waiting for the replace screen to finish makes sure the replacement was sent before the
        // server's lines are read.
        AppRun.waitFor(replace::isFinishing);
        JsonArray lines = run.server.order(order.get("articleOrderRequestID").getAsInt()).getAsJsonArray("articleOrderRequestDetails");
        // The order began with one line of article 1001; after the replace it still has exactly
        // one line, now of article 1003, the one the Mici row stands for here.
        assertEquals(1, lines.size());
        assertEquals(1003, lines.get(0).getAsJsonObject().getAsJsonObject("article").get("articleID").getAsInt());
    }

    /** The operation-mode tab's context menu: a mode the venue doesn't take is refused, Pickup is taken. */
    @Test
    public void theOrderDetailChangesTheOperationMode() {
        Activity detail = detail("frontdesk@begourmet.test", 1003);
        // Read once before the waits, since the lambda below needs an effectively final local.
        int id = order.get("articleOrderRequestID").getAsInt();
        // Calls the activity's context-menu callback directly with a fake menu item instead of
        // long-pressing a view.
        detail.onContextItemSelected(new RoboMenuItem(R.id.btn_accommodation));
        // A ProgressDialog is itself an AlertDialog, so a plain non-null check could catch the
        // loading spinner instead of the refusal message.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("The venue doesn't take Accommodation orders", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        detail.onContextItemSelected(new RoboMenuItem(R.id.btn_pickup));
        AppRun.waitFor(() -> run.server.order(id).get("operationMode").getAsString().equals("Pickup"));
    }

    /** "Add item" opens the venue's menu (Order) on this order; its basket adds the chosen article to the order. */
    @Test
    public void theOrderDetailAddsItemsThroughTheMenu() {
        Activity detail = detail("waiter@begourmet.test", 1001);
        // Adding goes through the venue's menu screen: a product row's plus button, then the
        // basket, then the basket's order button.
        detail.findViewById(R.id.btn_add_item).performClick();
        Activity menu = AppRun.follow(detail);
        assertEquals(Order.class, menu.getClass());
        int id = order.get("articleOrderRequestID").getAsInt();
        tap(menu, "Mici", R.id.btnAddPlus);
        menu.findViewById(R.id.btnBasket).performClick();
        Activity basket = AppRun.follow(menu);
        assertEquals(OperationMode.class, basket.getClass());
        basket.findViewById(R.id.btn_order).performClick();
        // The order started with one line, so a second line means the article was appended; it
        // sits at index 1 and must be article 1003.
        AppRun.waitFor(() -> run.server.order(id).getAsJsonArray("articleOrderRequestDetails").size() == 2);
        assertEquals(1003, run.server.order(id).getAsJsonArray("articleOrderRequestDetails").get(1).getAsJsonObject().getAsJsonObject("article").get("articleID").getAsInt());
    }

    /** Clicks the view of the menu's row whose title is given. */
    static void tap(Activity screen, String title, int view) {
        // The menu is treated as loaded once its adapter holds more than three rows; only then are
        // the titles scanned.
        RecyclerView products = screen.findViewById(R.id.rv_products);
        AppRun.waitFor(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 3);
        // Every row with a matching title gets the click, not only the first; with no match
        // nothing is clicked and the method returns without an error.
        for (int i = 0; i < products.getAdapter().getItemCount(); i++) {
            View product = StaffTablesTest.row(screen, R.id.rv_products, i);
            if (((TextView) product.findViewById(R.id.tvTitle)).getText().toString().equals(title))
                product.findViewById(view).performClick();
        }
    }

    /** A voucher's code entered in the order detail is set on the order, which the server prices with it. */
    @Test
    public void theOrderDetailAppliesAVoucher() {
        Activity detail = detail("waiter@begourmet.test", 1001);
        int id = order.get("articleOrderRequestID").getAsInt();
        detail.findViewById(R.id.btn_operation_mode).performClick();
        // The voucher button is reached through the tab clicked above, so its visibility is
        // awaited before the click.
        AppRun.waitFor(() -> detail.findViewById(R.id.btn_add_voucher).isShown());
        detail.findViewById(R.id.btn_add_voucher).performClick();
        AppRun.waitFor(() -> true);
        // The voucher dialog is a fragment found by its tag; its view holds the code field and the
        // confirm button.
        View dialog = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("VOUCHER_INPUT_DIALOG").getView();
        ((EditText) dialog.findViewById(R.id.et_voucher_code)).setText("CASA-0010");
        dialog.findViewById(R.id.rl_btn_confirm).performClick();
        AppRun.waitFor(() -> run.server.order(id).has("voucher"));
        // The total is compared as an exact float, so the server's pricing with the voucher must
        // produce this very value.
        AppRun.waitFor(() -> run.server.order(id).get("total").getAsFloat() == 43.2f);
    }

    /** A guest's delivery order, with the guest's phone, as the app's OperationMode sends it. */
    Activity deliveryDetail() {
        // Uses the dispatcher account; the delivery tests that name an account pass the front desk
        // instead.
        return deliveryDetail("dispatcher@begourmet.test");
    }

    Activity deliveryDetail(String account) {
        // The guest's token comes straight from run.server's sign-in, so the order is posted as
        // the guest without any guest screen.
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // Posts a Delivery order for organization 1 with contact info, a delivery address whose
        // GeoJSON point lists longitude first, and two of article 1002; no table is given and the
        // response is not kept.
        new StaffRequestsTest.Orders(run).post(token, "article/order-request?v=4", "{\"organization\":{\"organizationID\":1},\"operationMode\":\"Delivery\",\"contactInfo\":{\"name\":\"Ana\",\"phone\":\"+40 721-000-001\"},"
                + "\"deliveryAddress\":{\"title\":\"Home\",\"city\":\"Bucharest\",\"street\":\"Bd. Unirii\",\"streetNo\":\"40\",\"location\":{\"type\":\"Point\",\"coordinates\":[26.1152,44.4268]}},"
                + "\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":1002},\"quantity\":2}]}");
        Activity list = run.startAs(account);
        StaffRequestsTest.row(list, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(list);
        AppRun.waitFor(() -> true);
        // Every caller relies on this tab click before it uses the map, assign or contact buttons.
        detail.findViewById(R.id.btn_operation_mode).performClick();
        return detail;
    }

    /** The delivery's map opens DeliveryOrderView; "assign" opens DeliveryInfo, whose courier chosen goes to the server. */
    @Test
    public void theOrderDetailOpensTheDeliveryScreens() {
        Activity detail = deliveryDetail("frontdesk@begourmet.test");
        detail.findViewById(R.id.btn_view_map).performClick();
        // Only the started activity's class is checked; the detail stays the screen the next
        // lookups go to.
        assertEquals(DeliveryOrderView.class, AppRun.follow(detail).getClass());
        View assign = detail.findViewById(R.id.btnAssign);
        AppRun.waitFor(assign::isShown);
        assign.performClick();
        Activity info = AppRun.follow(detail);
        assertEquals(DeliveryInfo.class, info.getClass());
        // getBooleanExtra answers false when the extra is missing, so this passes only if
        // DeliveryInfo was started with updateOrder set to true.
        assertTrue(info.getIntent().getBooleanExtra("updateOrder", false));
        info.findViewById(R.id.btn_submit).performClick();
        AssignDeliveryOrder choose = (AssignDeliveryOrder) AppRun.follow(info);
        RecyclerView couriers = choose.findViewById(R.id.rv_list);
        // The couriers are awaited only after the offline button is clicked, and then the first
        // courier row is chosen.
        choose.findViewById(R.id.btn_offline).performClick();
        AppRun.waitFor(() -> couriers.getChildCount() > 0);
        couriers.getChildAt(0).performClick();
        choose.assign(null); // the layout's "Assign" button
        // Results go back innermost first: the chooser's to DeliveryInfo, then DeliveryInfo's to
        // the detail, and the server update awaited below comes after that.
        PaymentTest.returnResult(choose, info);
        PaymentTest.returnResult(info, detail);
        // deliveryDetail keeps no handle on its order, so the id is taken as the greatest
        // articleOrderRequestID among run.server's orders.
        int id = run.server.orders().stream().mapToInt(o -> o.get("articleOrderRequestID").getAsInt()).max().getAsInt(); // deliveryDetail's order
        // The has check comes first and && short-circuits, so getAsJsonObject is never chained on
        // a missing deliveryInfo.
        AppRun.waitFor(() -> run.server.order(id).has("deliveryInfo") && run.server.order(id).getAsJsonObject("deliveryInfo").getAsJsonObject("assignRequest").has("user"));
    }

    /** A guest's delivery order has no pickup address: its pin in DeliveryOrderView does nothing, and the screen stays. */
    @Test
    public void theDeliveryViewsPickupPinTakesAnOrderWithoutPickupAddress() {
        Activity detail = deliveryDetail("frontdesk@begourmet.test");
        detail.findViewById(R.id.btn_view_map).performClick();
        Activity view = AppRun.follow(detail);
        view.findViewById(R.id.rl_pickup_address_pin).performClick();
        assertFalse(view.isFinishing());
        // Both checks are needed: the screen must not be closing, and the pin click must not have
        // started any activity.
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    /** A package amount with a decimal comma, as some keyboards type it, still lets DeliveryInfo go on to AssignDeliveryOrder. */
    @Test
    public void theDeliveryInfoTakesACommaInThePackageAmount() {
        Activity detail = deliveryDetail("frontdesk@begourmet.test");
        View assign = detail.findViewById(R.id.btnAssign);
        AppRun.waitFor(assign::isShown);
        assign.performClick();
        Activity info = AppRun.follow(detail);
        ((EditText) info.findViewById(R.id.et_package_amount)).setText("12,5");
        info.findViewById(R.id.btn_submit).performClick();
        assertEquals(AssignDeliveryOrder.class, AppRun.follow(info).getClass());
    }

    /** WhatsApp opens wa.me with the guest's digits; a call first asks for the permission, then dials. */
    @Test
    public void theOrderDetailCallsOrWritesToTheGuest() {
        Activity detail = deliveryDetail();
        detail.findViewById(R.id.btn_whatsapp).performClick();
        // The started intent's link carries only the phone's digits; the plus sign, spaces and
        // dash of the stored phone are dropped.
        assertEquals("https://wa.me/40721000001", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.btn_phone_call).performClick();
        // The first click only requests CALL_PHONE; no dial intent has been started yet.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow application before the result callback, so the
        // permission is held when the activity goes on to dial.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver a permission result by itself, so the callback is called by
        // hand with the request's own code and a granted result.
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Unlike the WhatsApp link, the dial URI keeps the phone as stored, spaces and dash
        // included.
        assertEquals("tel:+40 721-000-001", call.getDataString());
    }

    /** The status tab steps one line by its own button, then a category's lines by the group's, then the whole order (the lines already accepted stay): the order follows its lines. */
    @Test
    public void theOrderDetailStepsALineAGroupAndTheOrder() {
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // Three lines of one portion each, articles 1003, 1004 and 1001, posted directly so the
        // line order and count are known; payload holds the stored order.
        order = JsonParser.parseString(new StaffRequestsTest.Orders(run).post(token, "article/order-request?v=4", "{\"departmentID\":111,\"operationMode\":\"Order\",\"articleOrderRequestDetails\":"
                + "[{\"article\":{\"articleID\":1003},\"quantity\":1},{\"article\":{\"articleID\":1004},\"quantity\":1},{\"article\":{\"articleID\":1001},\"quantity\":1}]}")).getAsJsonObject().getAsJsonObject("payload");
        int id = order.get("articleOrderRequestID").getAsInt();
        Activity list = run.startAs("frontdesk@begourmet.test");
        StaffRequestsTest.row(list, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(list);
        // Status row 1's own button moves only the first line; the second line and the order stay
        // Pending, since an order follows its least advanced line.
        StaffTablesTest.row(detail, R.id.rvList_status, 1).findViewById(R.id.btn_next_status).performClick();
        AppRun.waitFor(() -> line(id, 0).equals("Accepted"));
        assertEquals("Pending", line(id, 1));
        assertEquals("Pending", StaffRequestsTest.status(run, id));
        // Row 2's button moves the second line; with the third still Pending, the order stays
        // Pending.
        StaffTablesTest.row(detail, R.id.rvList_status, 2).findViewById(R.id.btn_next_status).performClick();
        AppRun.waitFor(() -> line(id, 1).equals("Accepted"));
        assertEquals("Pending", StaffRequestsTest.status(run, id));
        detail.findViewById(R.id.btnNextStatus).performClick();
        // The order's own button accepts what is left, and only with the last line Accepted does
        // the order's status become Accepted too.
        AppRun.waitFor(() -> line(id, 2).equals("Accepted") && StaffRequestsTest.status(run, id).equals("Accepted"));
    }

    /** A waiter stepping an order that the front desk took is asked first: "no" leaves it, "yes" moves it on. */
    @Test
    public void aWaiterIsAskedBeforeSteppingAnOrderAnotherTook() {
        order = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1003);
        int id = order.get("articleOrderRequestID").getAsInt();
        // The front desk accepts the order's only line, so the order becomes Accepted and is taken
        // by another staff member than the waiter.
        new StaffRequestsTest.Orders(run).post(run.server.signIn("frontdesk@begourmet.test").get("token").getAsString(), "article/order-request-details/accept",
                "{\"articleOrderRequestDetailIDs\":[" + order.getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject().get("articleOrderRequestDetailID") + "]}");
        Activity list = run.startAs("waiter@begourmet.test");
        // The order is no longer pending, so the list is switched to its Accepted filter before
        // the card is opened.
        View accepted = list.findViewById(R.id.rbAccepted);
        AppRun.waitFor(accepted::isShown);
        accepted.performClick();
        StaffRequestsTest.row(list, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(list);
        AppRun.waitFor(() -> detail.findViewById(R.id.btnNextStatus).isShown());
        detail.findViewById(R.id.btnNextStatus).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The click must raise the question dialog instead of stepping the order at once.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Order is already taken by waiter"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.callsEnd();
        // After the no answer and the end of pending calls, the order must still be Accepted.
        assertEquals("Accepted", StaffRequestsTest.status(run, id));
        detail.findViewById(R.id.btnNextStatus).performClick();
        // Asked again, the yes answer moves the order on from Accepted to Processing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> StaffRequestsTest.status(run, id).equals("Processing"));
    }

    String line(int id, int index) {
        // Reads the status code of the line at the given index in the server's copy of the order.
        return run.server.order(id).getAsJsonArray("articleOrderRequestDetails").get(index).getAsJsonObject().getAsJsonObject("status").get("code").getAsString();
    }
}
