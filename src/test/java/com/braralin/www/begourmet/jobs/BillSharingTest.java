/*
 * Tests shared bills at a table: the owner's invitation from OperationMode, shared as an image or
 * sent to a registered phone contact; a guest asking to join, with the owner accepting or
 * rejecting from a push dialog; and a guest joining by scanning the invitation's code. Orders are
 * created directly on the server over HTTP through tableOrder and post, and the screens are then
 * opened on them with AppRun.start and AppRun.follow. Whose phone the app acts as depends on which
 * sign-in ran last: run.signIn signs the owner in, while signUpAna stores the guest in the app's
 * Session. Outcomes are read from the server's own copy of the order, chiefly its participants and
 * joinRequests arrays. MediaStoreProvider serves the media store, so the invitation image can be
 * written and then read back.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.braralin.www.begourmet.ui.components.NotificationDialog;

/** Sharing a bill: OperationMode's invite, and joining by the invitation's code. */
@RunWith(RobolectricTestRunner.class)
public class BillSharingTest {

    /**
     * A fresh run for each test instance; its server holds the orders that the checks read.
     */
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    /**
     * POSTs JSON to the local server and parses the reply as a JSON object. token is null for
     * calls that need no sign-in, such as registration, and then no header is sent.
     */
    static JsonObject post(String path, String token, String body) throws Exception {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url("http://localhost:8089/" + path)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body));
        if (token != null)
            request.header("x-access-token", token);
        // The response is closed once its body has been read. A reply that is not a JSON object
        // fails in fromJson.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** The device's media store, where the app puts the invitation's image to share it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * One temp file per insert. A content Uri's last path segment is its file's 1-based
         * position in this list, which is the only link between insert and openFile.
         */
        final java.util.List<java.io.File> files = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            try {
                // If the temp file can't be created, insert returns null instead of a Uri.
                files.add(java.io.File.createTempFile("media", ".jpg"));
            } catch (java.io.IOException e) {
                return null;
            }
            // For example, the first insert returns the given Uri with "/1" appended, and openFile
            // turns that 1 back into index 0.
            return Uri.withAppendedPath(uri, String.valueOf(files.size()));
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // parseMode turns the mode string, such as "r" or "w", into open flags. A last segment
            // that is not a number, or is out of range, throws here.
            return android.os.ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            // Reports one row updated for any request and changes nothing.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing.
            return 0;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries get no cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }
    }

    @Test
    public void theOwnerSharesTheBillsInvitationCode() throws Exception {
        // The order must exist on the server before the screen opens on its id.
        int id = tableOrder();
        // Storage permission is granted up front, so saving the image does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the provider under "media", the authority that Android's MediaStore Uris use,
        // so the app's image insert lands in this provider.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        OperationMode screen = basketOfOpenOrder(id);
        // The app is in the foreground (ProcessLifecycleOwner keeps its count from the sandbox's earlier tests).
        ((androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        // The invite button opens the app's NotificationDialog offering the ways to share.
        screen.findViewById(R.id.btn_invite).performClick();
        // Waits specifically for a NotificationDialog that is showing; any other dialog is
        // ignored.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog && ShadowDialog.getLatestDialog().isShowing());
        // The positive button shares the invitation as an image.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_positive_button).performClick();
        // The started activity is a chooser, which carries the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Scan me to join"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is read back through the provider above. A bitmap wider than zero shows that
        // an actual picture was written to the file.
        try (java.io.InputStream in = screen.getContentResolver().openInputStream(image)) {
            assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
        }
    }

    /** The customer's order at table 111, sent straight to the server; its id. */
    int tableOrder() throws Exception {
        // Signs the owner in on the server directly, for a token to place the order with.
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // Places an order at department 111 of organization 1 for one unit of article 1001, and
        // returns the articleOrderRequestID from the reply's payload.
        return post("article/order-request?v=4", token, "{\"organization\":{\"organizationID\":1},\"departmentID\":111,\"operationMode\":\"Order\","
                + "\"articleOrderRequestDetails\":[{\"article\":{\"articleID\":1001},\"quantity\":1}]}").getAsJsonObject("payload").get("articleOrderRequestID").getAsInt();
    }

    /** The open order of the customer at table 111, as OperationMode holds it after Order.openBasket (GetOrder). */
    OperationMode basketOfOpenOrder(int id) {
        // The app must be signed in as the owner before OperationMode opens, so the screen acts on
        // the owner's behalf.
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        OrderRequest open = new OrderRequest();
        open.articleOrderRequestID = id;
        Bundle bundle = new Bundle();
        // Only the order's id is filled in. The order travels as a binder wrapper under
        // "orderRequest".
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(open));
        return AppRun.start(OperationMode.class, new Intent(RuntimeEnvironment.getApplication(), OperationMode.class).putExtras(bundle));
    }

    /** The invitation's other button lists the phone's contacts (ContactToBill); a registered one is put on the bill (AddUserToBill). */
    @Test
    public void theOwnerPutsARegisteredContactOnTheBill() throws Exception {
        int id = tableOrder();
        OperationMode screen = basketOfOpenOrder(id);
        // VoucherTest.deviceContacts puts contacts on the device for the contacts screen to list.
        VoucherTest.deviceContacts(screen);
        screen.findViewById(R.id.btn_invite).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog && ShadowDialog.getLatestDialog().isShowing());
        // The neutral button opens the screen of phone contacts.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_neutral_button).performClick();
        android.app.Activity contacts = AppRun.follow(screen);
        android.widget.RelativeLayout holder = contacts.findViewById(R.id.rvContacts);
        // The RecyclerView is added at run time as the holder's only child, so the wait covers
        // both its arrival and its two contacts.
        AppRun.waitFor(() -> holder.getChildCount() == 1 && ((androidx.recyclerview.widget.RecyclerView) holder.getChildAt(0)).getAdapter().getItemCount() == 2);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) holder.getChildAt(0);
        // The invite button shows only for a registered contact: the first row has it and the
        // second row keeps it hidden.
        AppRun.waitFor(() -> VoucherTest.row(list, 0).findViewById(R.id.btnInvite).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.GONE, VoucherTest.row(list, 1).findViewById(R.id.btnInvite).getVisibility());
        VoucherTest.row(list, 0).findViewById(R.id.btnInvite).performClick();
        // Inviting the registered contact makes the server add a participants array to the order.
        AppRun.waitFor(() -> run.server.order(id).has("participants"));
        assertEquals("Mihai", run.server.order(id).getAsJsonArray("participants").get(0).getAsJsonObject().get("firstName").getAsString());
        // Inviting the same contact a second time is refused.
        VoucherTest.row(list, 0).findViewById(R.id.btnInvite).performClick();
        // the refusal's dialog follows the progress dialog ("Sending invite!") that the click shows
        AppRun.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // The refusal names the contact already on the bill.
        assertEquals("Mihai is already on the bill", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Ana, a new guest, signs up; the app keeps her signed in. */
    static com.braralin.www.begourmet.api.entities.User signUpAna() throws Exception {
        // Registers a new account without a token; the password is sent as ApiServer.encrypt
        // produces it.
        JsonObject ana = post("user/register", null, "{\"account\":\"ana@begourmet.test\",\"firstName\":\"Ana\",\"password\":\"" + standin.ApiServer.encrypt("ana-pass") + "\"}");
        // The reply may wrap the user in "payload" or be the user itself, and both shapes are
        // read. The token and userID come from it.
        com.braralin.www.begourmet.api.entities.User user = new Gson().fromJson(ana.has("payload") ? ana.get("payload") : ana, com.braralin.www.begourmet.api.entities.User.class);
        // From here the app acts as this guest.
        new com.braralin.www.begourmet.api.Session(RuntimeEnvironment.getApplication()).setUser(user);
        return user;
    }

    /** Ana scans a code in Casa Verde's menu (Order's scan button: BaseActivity.scanQrCode → QrScanner, whose result the run hands). */
    static com.braralin.www.begourmet.ui.orders.Order scanInTheMenuAsAna(String code) throws Exception {
        signUpAna();
        com.braralin.www.begourmet.ui.orders.Order order = AppRun.start(com.braralin.www.begourmet.ui.orders.Order.class,
                new Intent(RuntimeEnvironment.getApplication(), com.braralin.www.begourmet.ui.orders.Order.class).putExtra("organizationID", 1));
        // scanQrCode starts the scanner for a result, which Robolectric never runs. The test
        // returns RESULT_OK with SCAN_RESULT itself, under the intent that was started.
        order.scanQrCode();
        Intent scan = shadowOf(order).getNextStartedActivityForResult().intent;
        shadowOf(order).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return order;
    }

    /** The owner's phone gets the push of a guest asking to join (its dialog: the order and who asks) over the home screen. */
    android.app.Dialog askedToJoin(int id, int guestID) {
        // Starts the app from its splash screen and signs the owner in; the home screen that
        // follow returns is where the push dialog appears.
        com.braralin.www.begourmet.SplashScreenActivity splash = AppRun.start(com.braralin.www.begourmet.SplashScreenActivity.class, new Intent());
        run.signIn(splash, "customer@begourmet.test");
        AppRun.follow(splash);
        // Creates the NotificationListener service, so it is running when the push below is
        // broadcast.
        org.robolectric.Robolectric.setupService(com.braralin.www.begourmet.NotificationListener.class);
        // The push carries the event name and a dialog description in JSON. Its payload names the
        // order and the guest, and accepting or rejecting acts on that pair.
        Intent push = new Intent("com.braralin.www.begourmet").putExtra("message", "Ana asks to join").putExtra("event", "order_request_permission_to_join")
                .putExtra("dialog", "{\"code\":2,\"title\":\"Ana asks to join\",\"positiveButton\":\"Accept\",\"negativeButton\":\"Reject\","
                        + "\"payload\":{\"articleOrderRequestID\":" + id + ",\"userID\":" + guestID + "}}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Returns the dialog once it shows, so the caller chooses which button to press.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A guest scanning a table that has someone else's open order asks to join its bill; the owner accepts from the push's dialog. */
    @Test
    public void aGuestAsksToJoinTheTablesBillAndTheOwnerAccepts() throws Exception {
        // The owner's order comes first, so the scanned table already has someone else's open
        // order.
        int id = tableOrder();
        // The scanned code names organization 1 and department 111, the same table that tableOrder
        // uses.
        com.braralin.www.begourmet.ui.orders.Order order = scanInTheMenuAsAna("https://begourmet.test/order?organizationID=1&departmentID=111");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog && ShadowDialog.getLatestDialog().isShowing());
        // The positive button sends the guest's request to join.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_positive_button).performClick();
        AppRun.waitFor(() -> "Your request was sent".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // The guest's id is taken from the server's pending join request, since the id that
        // signUpAna returned is not kept in this test.
        int anaID = run.server.order(id).getAsJsonArray("joinRequests").get(0).getAsJsonObject().get("userID").getAsInt();
        askedToJoin(id, anaID).findViewById(R.id.rl_positive_button).performClick();
        // Accepting turns the request into one participant and clears it from joinRequests.
        AppRun.waitFor(() -> run.server.order(id).has("participants") && run.server.order(id).getAsJsonArray("participants").size() == 1);
        assertEquals(0, run.server.order(id).getAsJsonArray("joinRequests").size());
    }

    /** A rejected guest stays off the bill; the owner can't ask to join an own order. */
    @Test
    public void aRejectedGuestStaysOffTheBill() throws Exception {
        int id = tableOrder();
        // The owner signs in directly on the server, with no app screen involved.
        String owner = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // The owner asking to join their own order gets 409 in the reply's error field.
        assertEquals(409, post("article/order-request/participant/request", owner, "{\"articleOrderRequestID\":" + id + "}").get("error").getAsInt());
        com.braralin.www.begourmet.api.entities.User ana = signUpAna();
        // The guest asks to join with the token from her own registration.
        post("article/order-request/participant/request", ana.token, "{\"articleOrderRequestID\":" + id + "}");
        // The owner presses reject on the push dialog.
        askedToJoin(id, ana.userID).findViewById(R.id.rl_negative_button).performClick();
        AppRun.waitFor(() -> run.server.order(id).getAsJsonArray("joinRequests").size() == 0);
        // After a rejection the participants array may be missing or empty, and either passes.
        assertTrue(!run.server.order(id).has("participants") || run.server.order(id).getAsJsonArray("participants").size() == 0);
    }

    /** Another guest scans the invitation in Order (its scan button: BaseActivity.scanQrCode) and is put on the bill (ConfirmUserToBill). */
    @Test
    public void aGuestWhoScansTheInvitationJoinsTheBill() throws Exception {
        // The owner's token is needed to request the invitation for the order.
        String owner = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        int id = tableOrder();
        // The server's invitation reply carries a qrCode. VoucherTest.scan turns it into the code
        // handed over as the scan's result.
        String code = VoucherTest.scan(post("article/order-request/user/invite", owner, "{\"articleOrderRequestID\":" + id + "}").getAsJsonObject("payload").get("qrCode").getAsString());
        scanInTheMenuAsAna(code);
        // Scanning the invitation puts the guest straight on the bill, with no approval step from
        // the owner.
        AppRun.waitFor(() -> run.server.order(id).has("participants"));
        assertEquals("Ana", run.server.order(id).getAsJsonArray("participants").get(0).getAsJsonObject().get("firstName").getAsString());
    }
}
