/*
 * Robolectric tests that drive the ordering screens against a local test server on port 8089 and
 * check both what the screens show and what the server stores. Each test signs in as a customer or
 * waiter through AppRun, starts a screen with an intent shaped like the one the app builds, clicks
 * through it, and reads the stored order back through run.server. Prices are checked as worked
 * sums: basket() orders every line twice, and customerOrder(n) orders n of each item. The test
 * run's AppRun instance is shared state, and stop() ends it after every test so that one test's
 * sign-in or server state does not carry into the next.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.ui.QrScanner;
import static org.robolectric.Shadows.shadowOf;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Choosing how to order and sending the basket (OperationMode). */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * One AppRun per test instance holds the signed-in session and the server whose orders the
     * tests read back.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed, so the next test starts without this
        // test's session.
        run.stop();
    }

    /**
     * Fetches the venue as the server returns it, so the screens get the same Supplier fields the
     * app would load.
     */
    static Supplier venue(int organizationID) throws Exception {
        // The "\\A" delimiter makes the whole response body one token, so next() returns the full
        // JSON text; try-with-resources closes the stream even if parsing fails.
        try (Scanner in = new Scanner(new URL("http://localhost:8089/organization?organizationID=" + organizationID).openStream()).useDelimiter("\\A")) {
            return new Gson().fromJson(in.next(), Supplier.class);
        }
    }

    /** The intent that Order.openBasket builds: venue, chosen mode, the QR code it holds and the basket's lines. */
    static Intent basket(Supplier supplier, String mode, Integer departmentID, int... articleIDs) {
        // Targets OperationMode directly, skipping the menu that would normally build this intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationMode.class);
        Bundle bundle = new Bundle();
        // The Supplier goes in as a binder wrapper rather than being serialized, so the screen
        // receives the object itself.
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        QRCode qrCode = new QRCode();
        qrCode.organizationID = supplier.organizationID;
        // May be null. The delivery, pickup and scan tests pass no table, and the scan test then
        // sets one from the scanned code.
        qrCode.departmentID = departmentID;
        // A mutable list holding only the chosen mode, so the QR code allows exactly the mode the
        // intent names.
        qrCode.operationMode = new ArrayList<>(List.of(mode));
        intent.putExtra("qrCode", new Gson().toJson(qrCode));
        // The mode is given twice, inside the QR JSON and as its own extra, and the same value is
        // set on every line below.
        intent.putExtra("operationMode", mode);
        ArrayList<ArticleOrderRequestDetails> lines = new ArrayList<>();
        for (int articleID : articleIDs) {
            ArticleOrderRequestDetails line = new ArticleOrderRequestDetails();
            line.article = new Product();
            line.article.articleID = articleID;
            // Every line has quantity 2, which is why the amounts in the tests are twice each unit
            // price. For example, article 1004 at 14 RON shows as 28.00.
            line.quantity = 2;
            line.organizationID = supplier.organizationID;
            line.operationMode = mode;
            lines.add(line);
        }
        // Like the supplier, the line list is passed as a binder wrapper. An empty varargs list
        // gives an empty basket.
        bundle.putBinder("productList", new ObjectWrapperForBinder(lines));
        intent.putExtras(bundle);
        return intent;
    }

    /** The basket screen and the stored order show one amount: Mici from its reference price less its discount; a guest is offered no discount (staff only). */
    @Test
    public void dineInAtATableSendsTheBasketAsAnOrderPricedByTheServer() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // Sits at table 111 with articles 1003, a 35 RON item discounted 10 %, and 1004, a 14 RON
        // item.
        OperationMode screen = AppRun.start(OperationMode.class, basket(venue(1), "Order", 111, 1003, 1004));
        android.widget.TextView amount = screen.findViewById(R.id.tvAmount), total = screen.findViewById(R.id.tvDueAmount);
        // Waits for the total because the screen fills it in only after the server answers. 2 ×
        // 31.50 + 2 × 14 = 63 + 28 = 91.
        AppRun.waitFor(() -> total.getText().toString().equals("Total: 91.00 RON")); // 2 × (35 less 10 %) + 2 × 14
        // The amount before discounts is 2 × 35 + 2 × 14 = 70 + 28 = 98, so the screen shows both
        // figures and their difference of 7 RON.
        assertEquals("Amount: 98.00 RON", amount.getText().toString());
        // A customer does not see the extra buttons row.
        assertFalse(screen.findViewById(R.id.ll_extra_buttons).isShown());
        screen.findViewById(R.id.btn_order).performClick();
        // Stops waiting as soon as the order is stored or a toast appears, so a refusal does not
        // run until the wait limit.
        AppRun.waitFor(() -> run.server.order(2) != null || ShadowToast.getTextOfLatestToast() != null);
        JsonObject order = run.server.order(2); // order 1 is the delivery seeded from api-data-delivery.json
        // The server stores the discounted 91, the same figure the screen showed, not the
        // undiscounted 98.
        assertEquals(91f, order.get("total").getAsFloat(), 0.01);
        assertEquals(111, order.get("departmentID").getAsInt());
    }

    /** A customer's order at table 111 of Casa Verde (n × 24 + n × 14), sent straight to the server. */
    JsonObject customerOrder(int n) throws Exception {
        // Signs in over HTTP as the customer, skipping the app, to get the token the order
        // endpoint expects in its header.
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // Two lines, articles 1001 and 1004, each with quantity n, at table 111 of organization 1.
        // With n = 2 the order is 2 × 24 + 2 × 14 = 76.
        String body = "{\"organization\":{\"organizationID\":1},\"departmentID\":111,\"operationMode\":\"Order\",\"articleOrderRequestDetails\":"
                + "[{\"article\":{\"articleID\":1001},\"quantity\":" + n + "},{\"article\":{\"articleID\":1004},\"quantity\":" + n + "}]}";
        // Posts straight to the order endpoint with the x-access-token header, so the order exists
        // before any waiter screen opens.
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:8089/article/order-request?v=4").header("x-access-token", token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body)).build();
        // The response is closed after its body is read once. The caller gets only the "payload"
        // object, which carries articleOrderRequestID.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class).getAsJsonObject("payload");
        }
    }

    /**
     * TableDetail.openDiscountDialog and RequestOrderDetails open Rabat on an order with its id, venue and type "discount":
     * the waiter types the value and picks its type (0 Percent, 1 Value).
     */
    Rabat waitersDiscount(int id, String value, int type) {
        // Signing in as the waiter replaces the customer session that customerOrder used over
        // HTTP.
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        // The id and organization are passed as strings, as the screens that open Rabat pass them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Rabat.class).putExtra("articleOrderRequestID", String.valueOf(id))
                .putExtra("organizationID", "1").putExtra("type", "discount");
        Rabat rabat = AppRun.start(Rabat.class, intent);
        ((EditText) rabat.findViewById(R.id.et_discount_value)).setText(value);
        // The discount type is chosen in an alert dialog, so the test opens it and then clicks the
        // row in the newest dialog.
        rabat.findViewById(R.id.tv_discount_type).performClick();
        // Passes the type as both the row position and the row id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, type, type);
        return rabat;
    }

    /** A percent over 100 is refused; 10% lowers the order's total. */
    @Test
    public void aWaitersPercentDiscountOnTheOrderLowersItsTotal() throws Exception {
        // A 76 RON order: 2 × 24 + 2 × 14.
        int id = customerOrder(2).get("articleOrderRequestID").getAsInt();
        Rabat rabat = waitersDiscount(id, "150", 0);
        rabat.findViewById(R.id.btnOk).performClick();
        // A percent of 150 is refused with a toast before anything is sent, and Rabat stays open
        // so the value can be changed.
        assertEquals("Discount cannot be greater than 100", ShadowToast.getTextOfLatestToast());

        ((EditText) rabat.findViewById(R.id.et_discount_value)).setText("10");
        rabat.findViewById(R.id.btnOk).performClick();
        // Rabat finishes once the discount is applied, and only then is the server's copy read.
        AppRun.waitFor(rabat::isFinishing);
        // 76 less 10 % is 76 − 7.6 = 68.4.
        assertEquals(68.4f, run.server.order(id).get("total").getAsFloat(), 0.01);
    }

    /** The over-100 limit is for percents: a fixed-value discount of 120 on a 152 RON order is taken whole. */
    @Test
    public void aWaitersValueDiscountAbove100LowersTheOrdersTotalByThatSum() throws Exception {
        // With n = 4 the order is 4 × 24 + 4 × 14 = 96 + 56 = 152.
        int id = customerOrder(4).get("articleOrderRequestID").getAsInt();
        Rabat rabat = waitersDiscount(id, "120", 1);
        rabat.findViewById(R.id.btnOk).performClick();
        // Waits for either outcome, so a refusal shows up as a failed assertion on the next line.
        AppRun.waitFor(() -> rabat.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // No toast means the 100 limit was not applied to a value discount.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // 152 − 120 = 32.
        assertEquals(32f, run.server.order(id).get("total").getAsFloat(), 0.01);
    }

    /** OperationMode's scan button opens the ZXing capture screen (QrScanner); a table's code puts the order at that table. */
    @Test
    public void aScannedTableCodeSeatsTheOrderAtThatTable() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // No table is given, so the order has no department until a code is scanned.
        OperationMode screen = AppRun.start(OperationMode.class, basket(venue(1), "Order", null, 1003));
        // The screen has to stay open with a basket and no table; finishing it would leave nothing
        // to scan into.
        AppRun.waitFor(() -> !screen.isFinishing());
        screen.findViewById(R.id.btn_scan_qr_code).performClick();
        // Keeps the intent the scan button started, because receiveResult has to be given that
        // same intent to deliver the result to the screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QrScanner.class.getName(), scan.intent.getComponent().getClassName());
        // The camera is a device: the scanner's result is the text a run hands it, as IntentIntegrator parses it.
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "https://begourmet.test/order?organizationID=1&departmentID=112").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // RESULT_OK with the scanned text reaches the screen's result handler just as a scanner
        // finishing would.
        shadowOf(screen).receiveResult(scan.intent, android.app.Activity.RESULT_OK, scanned);
        // The department title changes once the screen has resolved department 112, so waiting for
        // it confirms the scan was applied before ordering.
        AppRun.waitFor(() -> "Table 2".contentEquals(((android.widget.TextView) screen.findViewById(R.id.tv_department_title)).getText()));
        screen.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.order(2) != null);
        // The stored order carries the scanned department, 112, not a table from the intent, which
        // had none.
        assertEquals(112, run.server.order(2).get("departmentID").getAsInt());
    }

    /** Delivery to the address Order hands on: the venue's least amount is checked, then its delivery fee is added. */
    @Test
    public void aDeliveryOrderBelowTheLeastAmountIsRefusedAndAboveItPaysTheDeliveryFee() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // The address JSON goes in as a string extra. Its location is a GeoJSON-style point with
        // longitude first.
        String address = "{\"userAddressID\":1,\"addressTypeID\":1,\"street\":\"Strada Lipscani\",\"streetNo\":\"12\",\"city\":\"Bucharest\",\"location\":{\"type\":\"Point\",\"coordinates\":[26.11,44.43]}}";
        // One 14 RON item twice, 28 RON, is below the venue's least amount.
        OperationMode small = AppRun.start(OperationMode.class, basket(venue(1), "Delivery", null, 1004).putExtra("deliveryAddress", address));
        AppRun.waitFor(() -> ((android.widget.TextView) small.findViewById(R.id.tvAmount)).getText().toString().contains("28.00"));
        small.findViewById(R.id.btn_order).performClick();
        // The toast text is also the assertion message, so a different refusal shows what was
        // actually said. No order is sent.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The minimum order amount must be 50"));

        // Article 1002 twice shows an amount of 76.00.
        OperationMode screen = AppRun.start(OperationMode.class, basket(venue(1), "Delivery", null, 1002).putExtra("deliveryAddress", address));
        AppRun.waitFor(() -> ((android.widget.TextView) screen.findViewById(R.id.tvAmount)).getText().toString().contains("76.00"));
        // The payment method is chosen before ordering.
        screen.findViewById(R.id.btn_cash_payment).performClick();
        screen.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.order(2) != null);
        // 86 is the 76 amount plus a 10 RON delivery fee, added only because the order was above
        // the least amount.
        assertEquals(86f, run.server.order(2).get("total").getAsFloat(), 0.01);
        // The address passed as an extra is stored with the order.
        assertEquals("Strada Lipscani", run.server.order(2).getAsJsonObject("deliveryAddress").get("street").getAsString());
    }
    /** Casa Verde's menu (Order, as Vouchers.openOrganization opens it) with the scanner opened from its scan button; the scanner's intent. */
    static Intent scanInTheMenu(com.braralin.www.begourmet.ui.orders.Order order) {
        // Called directly rather than through a button click. The scanner's intent is then taken
        // from Robolectric's record of started activities, which removes it from that record.
        order.scanQrCode();
        return shadowOf(order).getNextStartedActivity();
    }

    /** A department's code at a venue that takes tickets opens a ticket for the venue (BaseActivity.createTicket → TicketUpsert). */
    @Test
    public void aScannedDepartmentCodeOpensATicketAtTheVenue() {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // Order takes organizationID as an int extra, whereas Rabat above takes a string.
        com.braralin.www.begourmet.ui.orders.Order order = AppRun.start(com.braralin.www.begourmet.ui.orders.Order.class, new Intent().putExtra("organizationID", 1));
        Intent scan = scanInTheMenu(order);
        // Passes the intent scanInTheMenu returned, so the result reaches the same request the
        // menu made. Department 11 is not a table, so the venue offers a ticket instead of
        // seating.
        shadowOf(order).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://begourmet.test/order?organizationID=1&departmentID=11"));
        assertEquals("Ask for a place at Terrace?", VoucherTest.dialogField("message"));
        // Confirms the dialog through its custom positive button view.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.rl_positive_button).performClick();
        android.app.Activity ticket = AppRun.follow(order);
        assertEquals(com.braralin.www.begourmet.ui.tickets.TicketUpsert.class, ticket.getClass());
        // The ticket is passed to TicketUpsert as a string extra that contains the venue's name.
        assertTrue(ticket.getIntent().getStringExtra("ticket").contains("Casa Verde"));
    }

    /** The gallery's picture as Android reads it (Robolectric's MediaStore hands a blank one). */
    @org.robolectric.annotation.Implements(android.provider.MediaStore.Images.Media.class)
    public static class PickedPicture {
        /**
         * Replaces MediaStore.Images.Media.getBitmap only in tests that list it in their Config
         * shadows.
         */
        @org.robolectric.annotation.Implementation
        protected static android.graphics.Bitmap getBitmap(android.content.ContentResolver resolver, android.net.Uri uri) throws java.io.IOException {
            // Reads the picture through the content resolver, which for a file Uri opens the file
            // itself, and closes the stream after decoding.
            try (java.io.InputStream in = resolver.openInputStream(uri)) {
                // Decoding yields real pixels only under native graphics mode, which is why the
                // gallery test sets GraphicsMode NATIVE.
                return android.graphics.BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The scanner's upload button picks a QR code's picture from the gallery (the run hands its Uri); a printed voucher's code becomes the customer's. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = PickedPicture.class)
    public void aQrCodePictureFromTheGalleryIsReadLikeAScan() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        com.braralin.www.begourmet.ui.orders.Order order = AppRun.start(com.braralin.www.begourmet.ui.orders.Order.class, new Intent().putExtra("organizationID", 2));
        Intent scan = scanInTheMenu(order);
        // Starts QrScanner itself from the captured intent, since Robolectric does not launch
        // activities that others start.
        QrScanner scanner = AppRun.start(QrScanner.class, scan);
        scanner.findViewById(R.id.btnUploadImage).performClick();
        // The upload button starts a pick intent for a result, and that intent is kept to send the
        // picture back.
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // The voucher JSON is encoded as a 200 × 200 QR matrix on the JVM.
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode("{\"type\":2,\"token\":\"PRINTED-BLUE0020\"}", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Every matrix cell that is set becomes a black pixel and every other cell a white one, so
        // the image can be decoded like a photo of the code.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        // A real temporary file is needed because the picked Uri is opened through the content
        // resolver.
        java.io.File file = java.io.File.createTempFile("qrcode", ".png");
        javax.imageio.ImageIO.write(picture, "png", file);
        shadowOf(scanner).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The scanner reads the picture and finishes within the result callback, with no waiting.
        assertTrue(scanner.isFinishing());
        // Forwards the scanner's result code and intent to the menu by hand, as the system would
        // when QrScanner finishes.
        shadowOf(order).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("The voucher is yours", VoucherTest.dialogField("message"));
    }
    /** The venue's bottom-bar button opens the operation-mode selector; dine-in asks for the table's code first, pickup is taken as is. */
    @Test
    public void theMenusModeSelectorSwitchesToPickupAndAsksDineInForTheTablesCode() {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        com.braralin.www.begourmet.ui.orders.Order order = AppRun.start(com.braralin.www.begourmet.ui.orders.Order.class, new Intent().putExtra("organizationID", 1));
        android.widget.TextView mode = order.findViewById(R.id.operation_mode_title);
        // The menu opens in dine-in mode, whose title reads "Dine".
        AppRun.waitFor(() -> "Dine".contentEquals(mode.getText()));
        android.view.View sheet = modeSelector(order);
        sheet.findViewById(R.id.btn_dinein).performClick();
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        // Choosing dine-in does not switch the mode. It starts the scanner to get the table's code
        // first, and getNextStartedActivity consumes that start.
        assertEquals(QrScanner.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        sheet.findViewById(R.id.btn_pickup).performClick();
        sheet.findViewById(R.id.rl_btn_confirm).performClick();
        // Pickup needs no code, so the title changes without any other screen opening.
        AppRun.waitFor(() -> "Pickup".contentEquals(((android.widget.TextView) order.findViewById(R.id.operation_mode_title)).getText()));
    }

    /** Ciorba de burta's extras have no sub-options: ticking and unticking one leaves the product as it was. */
    @Test
    public void anExtraWithoutSubOptionsCanBeUnticked() {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        com.braralin.www.begourmet.ui.orders.Order order = AppRun.start(com.braralin.www.begourmet.ui.orders.Order.class, new Intent().putExtra("organizationID", 1));
        // Clicks the product's description to open its detail screen.
        VenueTest.click(order, "Ciorba de burta", R.id.relDescription);
        android.app.Activity product = AppRun.follow(order);
        VenueTest.click(product, "Extra sour cream", R.id.ctv_title);
        // A second click on the same extra unticks it.
        VenueTest.click(product, "Extra sour cream", R.id.ctv_title);
        // Unticking an extra without sub-options must not close the product screen.
        assertFalse(product.isFinishing());
        assertFalse(((android.widget.Checkable) VenueTest.text(product, "Extra sour cream")).isChecked());
        // The total returns to the plain price, 24.0 RON, with no extra included.
        assertEquals("24.0 RON", ((android.widget.TextView) product.findViewById(R.id.tvTotal)).getText().toString());
    }

    /** The operation-mode selector that the venue's first bottom-bar button opens. */
    static android.view.View modeSelector(com.braralin.www.begourmet.ui.orders.Order order) {
        // The selector is a dialog fragment shown asynchronously, so its view is looked up after
        // the click.
        order.findViewById(R.id.btn_first_button).performClick();
        // A one-element array lets the lambda below keep the dialog it finds, since a lambda
        // cannot assign a local variable.
        com.braralin.www.begourmet.ui.orders.components.OperationModeSelectorDialog[] dialog = new com.braralin.www.begourmet.ui.orders.components.OperationModeSelectorDialog[1];
        // Waits until the dialog fragment is present and its view has been created. Returning
        // before that would return a null view.
        AppRun.waitFor(() -> order.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.braralin.www.begourmet.ui.orders.components.OperationModeSelectorDialog
                && (dialog[0] = (com.braralin.www.begourmet.ui.orders.components.OperationModeSelectorDialog) f).getView() != null));
        return dialog[0].getView();
    }
    /** A new booking's "Add item" (ReservationUpsert.onAddItem) opens PreOrder; the items picked there come back as the booking's lines. */
    @Test
    public void itemsPickedBeforeABookingGoBackToIt() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        Bundle bundle = new Bundle();
        // Departments receive the venue as a binder wrapper, as OperationMode does in basket().
        bundle.putBinder("supplier", new ObjectWrapperForBinder(venue(1)));
        // The venue's departments as Order's book button opens them, for tomorrow at 09:00 (every slot of the day still to come).
        android.app.Activity departments = AppRun.start(com.braralin.www.begourmet.ui.reservations.ReservationDepartments.class, new Intent(RuntimeEnvironment.getApplication(),
                com.braralin.www.begourmet.ui.reservations.ReservationDepartments.class).putExtras(bundle).putExtra("reservationTypeID", com.braralin.www.begourmet.api.enums.ReservationTypeEnum.location));
        departments.findViewById(R.id.btnSelectDate).performClick();
        // Uses the device clock plus one day, so the booking date is always in the future whenever
        // the test runs.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        android.app.DatePickerDialog day = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the month needs
        // no adjusting.
        day.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        day.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is confirmed.
        AppRun.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        androidx.recyclerview.widget.RecyclerView slots = departments.findViewById(R.id.rv_organizations);
        // Free slots appear only after the server answers for the chosen day and time.
        AppRun.waitFor(() -> slots.getChildCount() > 0);
        // Clicks the first slot, whose rel_parent is found first in the list.
        slots.findViewById(R.id.rel_parent).performClick();
        android.app.Activity booking = AppRun.follow(departments);
        booking.findViewById(R.id.btn_add_item).performClick();
        // Peek reads the started PreOrder intent without removing it. The same intent later routes
        // PreOrder's result back to the booking.
        Intent opened = shadowOf(booking).peekNextStartedActivity();
        com.braralin.www.begourmet.ui.orders.PreOrder screen = (com.braralin.www.begourmet.ui.orders.PreOrder) AppRun.follow(booking);
        androidx.recyclerview.widget.RecyclerView products = screen.findViewById(R.id.rl_product_list).findViewById(R.id.rv_products);
        // Waits until the product list has an adapter with rows, because the rows come from the
        // server.
        AppRun.waitFor(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        android.view.View mici = null;
        // Walks the rows in order and stops at the first whose title is "Mici".
        for (int i = 0; mici == null; i++) {
            android.view.View row = VoucherTest.row(products, i);
            mici = "Mici".contentEquals(((android.widget.TextView) row.findViewById(R.id.tvTitle)).getText()) ? row : null;
        }
        mici.findViewById(R.id.btnAddPlus).performClick();
        // One tap of plus puts one item in the basket and updates the basket count.
        assertEquals("1", ((android.widget.TextView) screen.findViewById(R.id.tv_basket_count)).getText().toString());
        // Confirming ends PreOrder with its picked items as the result.
        AddressBookTest.click(screen, "Confirm");
        assertTrue(screen.isFinishing());
        // Hands PreOrder's result to the booking by hand, using the intent that was peeked.
        shadowOf(booking).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The booking then lists exactly the one picked item.
        AppRun.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) booking.findViewById(R.id.rv_products)).getAdapter().getItemCount() == 1);
    }

    /** A waiter's pickup order where the venue asks for the sales partner: its partners are listed (GetSalesPartners), one must be chosen, and it goes with the order. */
    @Test
    public void aWaitersPickupOrderNamesItsSalesPartner() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        // A waiter's pickup basket of articles 1003 and 1004, with no table.
        OperationMode screen = AppRun.start(OperationMode.class, basket(venue(1), "Pickup", null, 1003, 1004));
        androidx.recyclerview.widget.RecyclerView partners = screen.findViewById(R.id.rv_sales_partner);
        // The partner list loads asynchronously. This venue has exactly one partner.
        AppRun.waitFor(() -> partners.getAdapter().getItemCount() == 1);
        ((EditText) screen.findViewById(R.id.et_contactName)).setText("Ana Pop");
        ((EditText) screen.findViewById(R.id.et_phoneNo)).setText("722000111");
        screen.findViewById(R.id.btn_order).performClick();
        // Ordering without a partner is refused with a toast and nothing is stored.
        assertEquals("Please, choose a sales partner.", ShadowToast.getTextOfLatestToast());
        // Ticks the partner's checkbox in the first and only row.
        VoucherTest.row(partners, 0).findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.order(2) != null);
        // The stored order names the chosen partner, organization 2.
        assertEquals(2, run.server.order(2).getAsJsonObject("salesPartner").get("organizationID").getAsInt());
    }
}
