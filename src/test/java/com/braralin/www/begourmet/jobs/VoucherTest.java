/*
 * Robolectric tests of vouchers, loyalty cards and friend invitations against the local server.
 * The UI is reached through accountMenu (splash, sign-in, home, account menu) or by starting the
 * basket screen, OperationMode, from a built intent; every result of a started activity is handed
 * back with the shadow's receiveResult, as Android would deliver it. Some steps call the server's
 * endpoints directly through call, as a chosen account, to seed data or check status codes.
 * Popups, popup menus, toasts and NotificationDialogs are read through Robolectric shadows, the
 * dialogs' fields by reflection, and the QR images the server sends are decoded with ZXing so
 * their text can be fed back to the app as a scanner result. DeviceContacts registers a contacts
 * provider answering with three people for the contact screens.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;

import com.braralin.www.begourmet.ui.components.NotificationDialog;
import com.braralin.www.begourmet.ui.orders.Order;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;

import com.braralin.www.begourmet.ui.Contact;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.vouchers.VoucherInputDialog;
import com.google.gson.JsonObject;
import org.robolectric.RuntimeEnvironment;
import com.braralin.www.begourmet.ui.utils.VoucherContactList;
import com.braralin.www.begourmet.ui.utils.VoucherPhoneAgenda;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Vouchers, loyalty and inviting friends, from the account menu of a signed-in customer. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    /**
     * A fresh AppRun per test instance; tearDown stops it after each test, whether it passed or
     * failed.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Splash → home → account menu (rl_menu_account) → PopupLogin. */
    private Activity accountMenu() {
        // The sign-in happens before the splash is followed, so the home it leads to has a
        // signed-in customer.
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        run.signIn(splash, "customer@begourmet.test");
        Activity home = AppRun.follow(splash);
        home.findViewById(R.id.rl_menu_account).performClick();
        Activity menu = AppRun.follow(home);
        // The account menu is expected to be the PopupLogin screen; any other screen fails here.
        assertEquals(PopupLogin.class, menu.getClass());
        return menu;
    }

    /** Waits for the list to hold count rows, then gives the first row's view, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    static android.view.View firstRow(Activity screen, int listID, int count) {
        // The wait needs the exact count, not at least count, so a list still loading more rows
        // keeps the test waiting.
        RecyclerView list = screen.findViewById(listID);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == count);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder is created and bound outside the list's own layout, so the row has the
        // adapter's texts and click listeners without depending on which rows the list has
        // attached.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return row.itemView;
    }

    static String text(android.view.View view, int id) {
        // The id must name a TextView under the view; a missing id or another view type throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theCustomersActiveVouchersAndLoyaltyCards() {
        Activity menu = accountMenu();
        menu.findViewById(R.id.btnVoucher).performClick();
        Activity vouchers = AppRun.follow(menu);
        assertEquals(Vouchers.class, vouchers.getClass());
        // The screen's title and its first voucher row are read from views bound with the server's
        // data.
        assertEquals("Vouchers", text(vouchers.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("10% off at Casa Verde", text(firstRow(vouchers, R.id.rv_vouchers, 1), R.id.tv_title));
        vouchers.findViewById(R.id.rbLoyalty).performClick();
        // Polled, because switching to Loyalty reloads the list from the server.
        AppRun.waitFor(() -> text(firstRow(vouchers, R.id.rv_vouchers, 1), R.id.tv_title).equals("Loyalty points"));
    }

    /** With two loyalty cards in the account's list, a venue tapped in the second row opens the second card. */
    @Test
    public void aVenueTappedInALoyaltyCardsRowOpensThatCard() throws Exception {
        Activity menu = accountMenu();
        // Assigning a printed voucher gives the customer a second loyalty card before the list is
        // opened.
        call("customer@begourmet.test", "POST", "voucher/assign", "{\"key\":\"PRINTED-CAFE0005\"}");
        menu.findViewById(R.id.btnLoyalty).performClick();
        Activity vouchers = AppRun.follow(menu);
        RecyclerView list = vouchers.findViewById(R.id.rv_vouchers);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        android.view.View second = PaymentTest.row(list, 1);
        // Each card row carries its own list of venues; tapping the first venue of the second card
        // opens a popup after a delay, hence the 200 ms idle.
        PaymentTest.row(second.findViewById(R.id.rv_organizations), 0).findViewById(R.id.ll_parent).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The popup's title must match the second card's title, showing the tapped row decides
        // which card opens.
        assertEquals(text(second, R.id.tv_title), text(shadowOf(vouchers.getApplication()).getLatestPopupWindow().getContentView(), R.id.tvTitle));
    }

    /** Vouchers → the first voucher's popup → share (btnShare) → the menu item (1: QR code, 2: contacts). */
    private Activity share(int item) {
        Activity menu = accountMenu();
        // The contacts provider and permission must be in place before any contacts screen queries
        // them.
        deviceContacts(menu);
        menu.findViewById(R.id.btnVoucher).performClick();
        Activity vouchers = AppRun.follow(menu);
        // Tapping the first voucher row shows its popup after a delay, hence the idle before
        // reading it.
        firstRow(vouchers, R.id.rv_vouchers, 1).findViewById(R.id.relParent).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(vouchers.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnShare).performClick();
        android.widget.PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
        // findItem looks the entry up by item id; the listener is invoked directly, as a tap on
        // that menu entry would.
        shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().findItem(item));
        return vouchers;
    }

    @Test
    public void membersInvitedFromThePhonesContactsJoinWhenRegistered() {
        // Item 2 of the share menu opens the contact list screen.
        Activity list = AppRun.follow(share(2));
        assertEquals(VoucherContactList.class, list.getClass());
        list.findViewById(R.id.btn_confirm).performClick();
        // Confirming with nobody chosen only shows a toast and leaves the screen open.
        AppRun.waitFor(() -> "Choose the contacts to invite".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((VoucherContactList) list).addPhoneContact(null);
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        VoucherPhoneAgenda agenda = AppRun.start(VoucherPhoneAgenda.class, opened);
        RecyclerView people = agenda.findViewById(R.id.rv_contacts);
        // Two rows: of the three people in DeviceContacts only two have a phone number.
        AppRun.waitFor(() -> people.getAdapter().getItemCount() == 2);
        row(people, 0).findViewById(R.id.btn_add).performClick();
        row(people, 1).findViewById(R.id.btn_add).performClick();
        // close sets the agenda's result and finishes it; the result is then delivered to the list
        // by hand.
        agenda.close(null);
        shadowOf(list).receiveResult(opened, shadowOf(agenda).getResultCode(), shadowOf(agenda).getResultIntent());
        list.findViewById(R.id.btn_confirm).performClick();
        // Both picked contacts are invited; the toast reports that one of them is already
        // registered and joins.
        AppRun.waitFor(() -> "2 invited, 1 joined".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(list.isFinishing());
    }

    /** The customer picks a voucher for the basket (OperationMode's voucher choice → Vouchers, closeOnSelect); the order's total takes it off. */
    @Test
    public void aVoucherChosenForTheBasketLowersTheOrdersTotal() throws Exception {
        // Signs in on the application context, with no screen shown first.
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // The basket is built by OrderingTest's helpers for venue 1 and department 111.
        OperationMode basket = AppRun.start(OperationMode.class, OrderingTest.basket(OrderingTest.venue(1), "Order", 111, 1001, 1004));
        basket.findViewById(R.id.ll_voucher_panel).performClick();
        Intent opened = shadowOf(basket).getNextStartedActivityForResult().intent;
        Vouchers vouchers = AppRun.start(Vouchers.class, opened);
        firstRow(vouchers, R.id.rv_vouchers, 1).findViewById(R.id.relParent).performClick();
        // Opened from the basket, choosing a voucher finishes the Vouchers screen at once with its
        // result.
        assertTrue(vouchers.isFinishing());
        shadowOf(basket).receiveResult(opened, shadowOf(vouchers).getResultCode(), shadowOf(vouchers).getResultIntent());
        TextView applied = basket.findViewById(R.id.tvVoucherValue);
        // The 10% voucher on a 76.0 RON basket: 7.6 off.
        AppRun.waitFor(() -> applied.getText().toString().startsWith("Voucher: -7.6"));
        basket.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.order(2) != null);
        JsonObject order = run.server.order(2); // order 1 is the delivery seeded from api-data-delivery.json
        // 76.0 minus the 7.6 voucher leaves 68.4 to pay, with 7.6 recorded as paid by the voucher.
        assertEquals(68.4f, order.get("total").getAsFloat(), 0.01);
        assertEquals(7.6f, order.getAsJsonObject("voucher").get("paid").getAsFloat(), 0.01);
    }

    /** Types the text one key at a time, as the field's watcher expects. */
    static void type(android.widget.EditText field, String text) {
        // append is called once per character, so a TextWatcher sees one change per key rather
        // than a single change with the whole text.
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    /** A waiter types the voucher's code for the basket (OperationMode's voucher choice → VoucherInputDialog, GetVoucher). */
    @Test
    public void aWaiterTypesAVoucherCodeForTheBasket() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        OperationMode basket = AppRun.start(OperationMode.class, OrderingTest.basket(OrderingTest.venue(1), "Order", 111, 1001, 1004));
        basket.findViewById(R.id.ll_voucher_panel).performClick();
        // A one-element array lets the lambda keep the dialog it finds; the wait also needs the
        // dialog's view to exist, since its fields are read from it.
        VoucherInputDialog[] dialog = new VoucherInputDialog[1];
        AppRun.waitFor(() -> basket.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VoucherInputDialog && (dialog[0] = (VoucherInputDialog) f).getView() != null));
        android.widget.EditText code = dialog[0].getView().findViewById(R.id.et_voucher_code);
        android.view.View confirm = dialog[0].getView().findViewById(R.id.rl_btn_confirm);
        // Confirming with an empty code only shows the missing-code message.
        confirm.performClick();
        assertEquals(basket.getString(R.string.voucher_code_is_missing), ShadowToast.getTextOfLatestToast());
        type(code, "NOPE0099");
        confirm.performClick();
        // An unknown code is refused with the server's message as a toast.
        AppRun.waitFor(() -> "No voucher with this code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The field is cleared first so the valid code is not appended to the refused one.
        code.setText("");
        type(code, "CASA0010");
        confirm.performClick();
        TextView applied = basket.findViewById(R.id.tvVoucherValue);
        AppRun.waitFor(() -> applied.getText().toString().startsWith("Voucher: -7.6"));
        // Once the waiter's voucher applies, the billing info panel is hidden.
        assertEquals(android.view.View.GONE, basket.findViewById(R.id.ll_billing_info).getVisibility());
    }

    /** The guest shows the voucher's QR code; the waiter scans it from the basket's voucher dialog (its scan button → QrScanner, CheckVoucher) and applies it. */
    @Test
    public void aWaiterScansTheGuestsVoucherCodeForTheBasket() throws Exception {
        // call returns the status and the parsed body; the body's dialog image is a data URL whose
        // QR code is decoded into the text the guest shows.
        String shown = scan(((JsonObject) call("customer@begourmet.test", "POST", "voucher/qrcode", "{\"voucherID\":1}")[1]).getAsJsonObject("dialog").get("image").getAsString());
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        OperationMode basket = AppRun.start(OperationMode.class, OrderingTest.basket(OrderingTest.venue(1), "Order", 111, 1001, 1004));
        basket.findViewById(R.id.ll_voucher_panel).performClick();
        VoucherInputDialog[] dialog = new VoucherInputDialog[1];
        AppRun.waitFor(() -> basket.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VoucherInputDialog && (dialog[0] = (VoucherInputDialog) f).getView() != null));
        dialog[0].getView().findViewById(R.id.btn_scan_qr_code).performClick();
        Intent scanner = shadowOf(basket).getNextStartedActivityForResult().intent;
        // The scan button must start the app's QrScanner for a result.
        assertEquals(com.braralin.www.begourmet.ui.QrScanner.class.getName(), scanner.getComponent().getClassName());
        // The scanner's answer is delivered as a successful result carrying the text under the
        // SCAN_RESULT extra.
        shadowOf(basket).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", shown));
        android.widget.EditText code = dialog[0].getView().findViewById(R.id.et_voucher_code);
        // The scanned code fills the field before confirming.
        AppRun.waitFor(() -> code.getText().length() > 0);
        dialog[0].getView().findViewById(R.id.rl_btn_confirm).performClick();
        TextView applied = basket.findViewById(R.id.tvVoucherValue);
        AppRun.waitFor(() -> applied.getText().toString().startsWith("Voucher: -7.6"));
    }

    /** A printed voucher's QR code scanned in the venue's menu (Order) becomes the customer's (VoucherAssign). */
    @Test
    public void aPrintedVoucherScannedInTheMenuBecomesTheCustomers() {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        // Order opened with only the organization id in its extras.
        Order order = AppRun.start(Order.class, new Intent().putExtra("organizationID", 2));
        // scanQrCode starts the scanner for a result; the result below carries a printed voucher's
        // JSON.
        order.scanQrCode();
        Intent scanner = shadowOf(order).getNextStartedActivityForResult().intent;
        shadowOf(order).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"type\":2,\"token\":\"PRINTED-BLUE0020\"}"));
        // The server's answer opens a NotificationDialog whose message confirms the voucher now
        // belongs to the customer.
        AppRun.waitFor(() -> "The voucher is yours".equals(dialogField("message")));
    }

    /** One call to the server as the account, as the app makes it: the status and the answer. */
    private Object[] call(String account, String method, String path, String body) throws Exception {
        // Each call signs the account in on the server anew to get a fresh token.
        String token = run.server.signIn(account).get("token").getAsString();
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:8089/" + path).header("x-access-token", token)
                .method(method, body == null ? null : okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body)).build();
        // try-with-resources closes the response and its body once they are read.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // Element 0 is the status as an Integer, element 1 the body parsed as any JSON
            // element.
            return new Object[]{response.code(), new com.google.gson.Gson().fromJson(response.body().string(), com.google.gson.JsonElement.class)};
        }
    }

    @Test
    public void vouchersThatDontApplyAreRefused() throws Exception {
        // Each status is one refusal case; the expected codes are what the server answers for
        // each.
        assertEquals(410, call("customer@begourmet.test", "GET", "voucher?code=OLD00005", null)[0]);
        assertEquals(400, call("customer@begourmet.test", "GET", "voucher?code=BLUE0020&organizationID=1", null)[0]);
        assertEquals(409, call("customer@begourmet.test", "POST", "voucher/member/invite/qrcode", "{\"voucherID\":2}")[0]);
        assertEquals(404, call("waiter@begourmet.test", "POST", "voucher/qrcode", "{\"voucherID\":1}")[0]);
        // The first assignment of the printed key succeeds; the same key assigned again by another
        // account gets 409.
        assertEquals(200, call("customer@begourmet.test", "POST", "voucher/assign", "{\"key\":\"PRINTED-BLUE0020\"}")[0]);
        assertEquals(409, call("waiter@begourmet.test", "POST", "voucher/assign", "{\"key\":\"PRINTED-BLUE0020\"}")[0]);
        assertEquals(404, call("waiter@begourmet.test", "POST", "voucher/member/confirm", "{\"key\":\"PRINTED-BLUE0020\"}")[0]);
        assertEquals(400, call("waiter@begourmet.test", "POST", "campaign/referral-sms/100001", "{\"phone\":\"0744123456\"}")[0]);
        assertEquals(409, call("customer@begourmet.test", "POST", "campaign/referral-sms/100001", "{\"phone\":\"+40 721 000 002\"}")[0]);
        // None of the refused referral requests recorded an SMS.
        assertTrue(run.server.referralSms().isEmpty());
    }

    /** The latest dialog that a server's answer opened (other dialogs may show over it), once it shows; its field as NotificationDialog keeps it. */
    static String dialogField(String name) {
        // A one-element array lets the polling lambda hand back the value it read.
        String[] value = new String[1];
        AppRun.waitFor(() -> {
            // Every shown NotificationDialog still showing is read, so the last one in the shown
            // list wins.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof NotificationDialog && dialog.isShowing())
                    value[0] = field((NotificationDialog) dialog, name);
            // A dialog that an earlier step opened may still show: wait for the next one's value.
            return value[0] != null && !value[0].equals(lastValues.get(name));
        });
        // Remembering the value per field name makes the next call wait for a different one; a
        // dialog repeating the previous value for that name is never accepted.
        lastValues.put(name, value[0]);
        return value[0];
    }

    /**
     * Static, so it keeps values across every test that runs in the same JVM.
     */
    private static final java.util.Map<String, String> lastValues = new java.util.HashMap<>();

    /**
     * Reads a private String field by name; a missing field or failed access becomes an
     * AssertionError carrying the cause.
     */
    private static String field(NotificationDialog dialog, String name) {
        try {
            java.lang.reflect.Field field = NotificationDialog.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What a camera reads from the QR code image (a data URL of a PNG). */
    static String scan(String image) throws Exception {
        // Everything after the first comma is the Base64 data; with no comma indexOf gives -1, so
        // the whole string is decoded.
        byte[] png = java.util.Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
        java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        int width = picture.getWidth(), height = picture.getHeight();
        // With scansize equal to width the pixels come packed row by row as ARGB ints, the layout
        // RGBLuminanceSource takes.
        int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        // A drawn code, not a photo: read as such (ZXing's photo search misses some drawn codes).
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void aVoucherShowsItsQrCodeAndAFriendJoinsByScanningTheInvitation() throws Exception {
        Activity menu = accountMenu();
        menu.findViewById(R.id.btnVoucher).performClick();
        Activity vouchers = AppRun.follow(menu);
        firstRow(vouchers, R.id.rv_vouchers, 1).findViewById(R.id.relParent).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        android.view.View popup = shadowOf(vouchers.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("10% off at Casa Verde", text(popup, R.id.tvTitle));
        popup.findViewById(R.id.rl_btn_qrCode).performClick();
        // The voucher's own QR code carries a type of 2; the dialog is dismissed before the share
        // menu opens another.
        assertTrue(scan(dialogField("image")).contains("\"type\":2"));
        ShadowDialog.getLatestDialog().dismiss();
        popup.findViewById(R.id.btnShare).performClick();
        android.widget.PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the share menu shows an invitation QR code, whose text carries a type of 6.
        shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().findItem(1));
        String invitation = scan(dialogField("image"));
        assertTrue(invitation.contains("\"type\":6"));

        // The friend scans it in the venue's menu (Order, opened as Vouchers.openOrganization opens it).
        run.signIn(vouchers, "waiter@begourmet.test");
        Order order = AppRun.start(Order.class, new Intent().putExtra("organizationID", 1));
        order.scanQrCode();
        Intent scanner = shadowOf(order).getNextStartedActivityForResult().intent;
        shadowOf(order).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", invitation));
        // The invitation's scan ends in a dialog telling the friend they joined the voucher.
        AppRun.waitFor(() -> "You joined the voucher".equals(dialogField("message")));
    }

    /** The device's address book, as the contacts provider answers ContactsContract queries. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each person is an id, a name and a phone; the third has no phone.
         */
        static final String[][] PEOPLE = {{"1", "Ion Chelner", "0721 000 002"}, {"2", "Maria Ionescu", "(0744) 123-456"}, {"3", "No Phone", null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row always holds two values, so callers must ask for a two-column projection:
            // MatrixCursor.addRow throws on any other column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries on the phone URI get id and number for people with a phone; any other URI
            // gets id and name for all three. Selection, arguments and sort order are ignored.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            for (String[] person : PEOPLE)
                if (!phones)
                    cursor.addRow(new Object[]{Long.valueOf(person[0]), person[1]});
                else if (person[2] != null)
                    cursor.addRow(new Object[]{Long.valueOf(person[0]), person[2]});
            return cursor;
        }

        /**
         * Read-only: nothing can be inserted, deleted or updated, and no MIME type is reported.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static void deviceContacts(Activity any) {
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to
        // DeviceContacts; the granted permission lets the app's permission check pass.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(any.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void inviteFriendsShowsWhoIsRegisteredAndSendsTheReferralSms() {
        Activity menu = accountMenu();
        deviceContacts(menu);
        menu.findViewById(R.id.btnInvite).performClick();
        Activity contacts = AppRun.follow(menu);
        assertEquals(Contact.class, contacts.getClass());
        RecyclerView[] list = new RecyclerView[1];
        // The contacts screen puts its list as the only child of the rvContacts layout; the array
        // keeps that list once it holds two rows.
        AppRun.waitFor(() -> ((RelativeLayout) contacts.findViewById(R.id.rvContacts)).getChildCount() == 1
                && (list[0] = (RecyclerView) ((RelativeLayout) contacts.findViewById(R.id.rvContacts)).getChildAt(0)).getAdapter().getItemCount() == 2);
        android.view.View maria = row(list[0], 1);
        // The first person's row marks them as already registered once the server has answered.
        AppRun.waitFor(() -> row(list[0], 0).findViewById(R.id.btnExisting).getVisibility() == android.view.View.VISIBLE);
        // The provider's "(0744) 123-456" is shown with only its digits, 0744123456, the number
        // the referral SMS is sent to.
        assertEquals("0744123456", text(maria, R.id.tvNumber));
        assertEquals(android.view.View.VISIBLE, maria.findViewById(R.id.btnInvite).getVisibility());
        maria.findViewById(R.id.btnInvite).performClick();
        // The server records campaign 100001's referral SMS for that number.
        AppRun.waitFor(() -> "100001".equals(run.server.referralSms().get("0744123456")));
    }

    @SuppressWarnings("unchecked")
    static android.view.View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }
}
