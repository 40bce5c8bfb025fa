/*
 * Drives the customer's address-book screens (contact persons, delivery addresses and billing
 * addresses) under Robolectric, against the local API server that AppRun runs. Each test signs the
 * same customer in through signIn before it starts, and stop ends the run afterwards. Screens are
 * opened with AppRun.start, the activity each one starts is taken with AppRun.follow, and
 * AppRun.waitFor polls until asynchronous loads settle. The helpers find and click a view by its
 * text, count a RecyclerView's rows and read private fields by reflection. The api helper calls
 * the server directly as the signed-in customer, either to seed data the UI then shows or to check
 * what the UI saved.
 */
package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.ui.MapSearch;
import com.braralin.www.begourmet.ui.components.EditTextOtp;
import com.braralin.www.begourmet.ui.user.address.UserAddress;
import com.braralin.www.begourmet.ui.user.address.UserAddressList;
import com.braralin.www.begourmet.ui.user.contact.UserContact;
import com.braralin.www.begourmet.ui.user.contact.UserContactList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/** The user's addresses and contact persons, as OperationMode opens their lists. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppRun;
     * its server field is the one that sentCode, signIn and order are asked of.
     */
    private final AppRun run = new AppRun();

    @Before
    public void signIn() {
        // Signs the app in before every test, so the list screens load this customer's data.
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
    }

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        run.stop();
    }

    /** Clicks the view showing this text, the way a layout's android:onClick button is pressed. */
    static void click(Activity activity, String text) {
        // VoucherTest.text looks the view up by its shown text; a missing view fails here with the
        // text in the message, rather than as a NullPointerException on performClick.
        View view = VenueTest.text(activity, text);
        assertTrue("no view " + text, view != null);
        view.performClick();
    }

    /**
     * Counts the rows the adapter holds, not the row views on screen, so rows scrolled out of view
     * still count. The RecyclerView must already have its adapter set, or this throws.
     */
    static int listed(Activity list, int recycler) {
        return ((androidx.recyclerview.widget.RecyclerView) list.findViewById(recycler)).getAdapter().getItemCount();
    }

    @Test
    public void aContactPersonIsSavedOnceItsPhoneCodeIsGivenBackAndNotWithAWrongOne() {
        // OperationMode.changeContactInfo opens the list with a plain intent.
        UserContactList list = AppRun.start(UserContactList.class, new Intent(RuntimeEnvironment.getApplication(), UserContactList.class));
        // Waits for the swipe-to-refresh spinner to stop, which marks the end of the first load,
        // so the empty count below is not read before that load has finished.
        AppRun.waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(0, listed(list, R.id.rvUserContact));
        assertEquals("Contact persons", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        click(list, "New contact");
        UserContact contact = (UserContact) AppRun.follow(list);
        ((EditText) contact.findViewById(R.id.et_contact_name)).setText("Ana Pop");
        ((EditText) contact.findViewById(R.id.et_phone)).setText("722000111");
        // Asks the server to text a code to the number; the panel for entering the code appears
        // only after the server replies.
        contact.findViewById(R.id.btn_send_sms).performClick();
        AppRun.waitFor(() -> contact.findViewById(R.id.otp_confirmation_panel).isShown());
        ((EditTextOtp) contact.findViewById(R.id.et_otp)).setOtp("000000".equals(run.server.sentCode("40722000111")) ? "111111" : "000000");
        click(contact, "Validate");
        // The progress dialog closes once the server's answer has been handled.
        AppRun.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // A wrong code leaves the form open, and the refusal shows only as a toast.
        assertFalse(contact.isFinishing());
        assertEquals("The code is not right", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ((EditTextOtp) contact.findViewById(R.id.et_otp)).setOtp(run.server.sentCode("40722000111"));
        click(contact, "Validate");
        AppRun.waitFor(contact::isFinishing);
        // Robolectric does not deliver activity results on its own, so the result the finished
        // form set is handed to the list by hand, under the intent the list started the form with.
        // Handling that result is what makes the list load again.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
        // One row shows that the validated contact was stored.
        AppRun.waitFor(() -> listed(list, R.id.rvUserContact) == 1);
    }

    /**
     * getDeclaredField searches only the owner's own class, so a field declared on a superclass
     * throws NoSuchFieldException. setAccessible lets private fields be read.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** OperationMode.selectAddress opens the delivery addresses; a new one is found by search, placed and saved. */
    @Test
    public void aDeliveryAddressFoundByPlaceSearchIsSavedAndListed() throws Exception {
        // Type 1 selects the delivery addresses; the same intent is reused at the end to reopen
        // the list.
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), UserAddressList.class).putExtra("addressTypeID", 1);
        UserAddressList list = AppRun.start(UserAddressList.class, opened);
        click(list, "New address");
        MapSearch search = (MapSearch) AppRun.follow(list);
        // The place search asks Android's Geocoder (through the Places stand-in): the run hands it the place found.
        Address place = new Address(Locale.ROOT);
        place.setThoroughfare("Strada Lipscani");
        place.setSubThoroughfare("12");
        place.setLocality("Bucharest");
        place.setCountryCode("RO");
        place.setCountryName("Romania");
        place.setPostalCode("030031");
        place.setAddressLine(0, "Strada Lipscani 12, Bucharest");
        place.setLatitude(44.43);
        place.setLongitude(26.10);
        // Reaches the Geocoder by reflection through two private fields: the search screen's
        // gps_search, then that object's placesClient, then its geocoder.
        Object places = field(field(search, "gps_search"), "placesClient");
        // The Robolectric shadow answers this geocoder's lookups with this single place.
        shadowOf((Geocoder) field(places, "geocoder")).setFromLocation(List.of(place));
        ((EditText) search.findViewById(R.id.et_search)).setText("Lipscani");
        ListView results = search.findViewById(R.id.lv_result);
        // One result row means the geocoder's answer reached the list.
        AppRun.waitFor(() -> results.getAdapter().getCount() == 1);
        // Picking a result places a marker on the Google map, which has no Play services to draw with
        // here: the address screen opens with the intent MapSearch.submit builds for that place.
        com.braralin.www.begourmet.api.entities.UserAddress picked = new com.braralin.www.begourmet.api.entities.UserAddress();
        picked.addressTypeID = 1;
        picked.street = place.getThoroughfare();
        picked.city = place.getLocality();
        picked.postalCode = place.getPostalCode();
        // mapAddress takes the result row's text, which is what the search list showed for the
        // place.
        picked.mapAddress = results.getAdapter().getItem(0).toString();
        picked.location = new com.braralin.www.begourmet.api.entities.Location(place.getLatitude(), place.getLongitude());
        android.os.Bundle bundle = new android.os.Bundle();
        // The entity goes into the bundle as a binder wrapper under "userAddress", not as a
        // parcel, and is read back from there by key.
        bundle.putBinder("userAddress", new com.braralin.www.begourmet.ui.ObjectWrapperForBinder(picked));
        UserAddress address = AppRun.start(UserAddress.class, new Intent(search, UserAddress.class).putExtras(bundle).putExtra("addressTypeID", 1));
        // The street field is filled from the passed address before the user edits anything.
        assertEquals("Strada Lipscani", ((EditText) address.findViewById(R.id.et_street)).getText().toString());
        // Without a city the address is not saved.
        EditText city = address.findViewById(R.id.et_city);
        city.setText("");
        click(address, "Save");
        // An empty city sets the field's error text and stops the save, so the screen stays open.
        assertEquals("Required", city.getError().toString());
        assertFalse(address.isFinishing());
        city.setText("Bucharest");
        ((EditText) address.findViewById(R.id.et_streetNo)).setText("12");
        click(address, "Save");
        // A complete form saves and finishes the screen.
        AppRun.waitFor(address::isFinishing);

        // Opening a fresh list with the same type-1 intent loads from the server, so one row
        // proves the address was stored there.
        UserAddressList again = AppRun.start(UserAddressList.class, opened);
        AppRun.waitFor(() -> listed(again, R.id.rvUserAddress) == 1);
    }
    /** A call to the server as the signed-in customer; the answer's JSON. */
    com.google.gson.JsonElement api(String method, String path, String body) throws Exception {
        // Signs in on the server itself for every call and sends the fresh token in the
        // x-access-token header; the app's own session is not used.
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        // A null body is passed for GET, because OkHttp rejects a request body on GET. Every other
        // method sends the given JSON.
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:8089/" + path).header("x-access-token", token)
                .method(method, body == null ? null : okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body)).build();
        // try-with-resources closes the response after its body is read. The answer is parsed as a
        // plain JsonElement because some endpoints return arrays and others objects.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return new com.google.gson.Gson().fromJson(response.body().string(), com.google.gson.JsonElement.class);
        }
    }

    /** OperationMode.selectBillingInfo opens the billing addresses; a new one is typed in AddressAdding's form. */
    @Test
    public void aBillingAddressIsTypedInAFormAndSaved() throws Exception {
        // Type 5 selects billing addresses, whose "New address" opens a typed form instead of the
        // map search.
        UserAddressList list = AppRun.start(UserAddressList.class, new Intent(RuntimeEnvironment.getApplication(), UserAddressList.class).putExtra("addressTypeID", 5));
        click(list, "New address");
        Activity form = AppRun.follow(list);
        ((EditText) form.findViewById(R.id.etCity)).setText("Bucharest");
        ((EditText) form.findViewById(R.id.etPostalCode)).setText("030031");
        ((EditText) form.findViewById(R.id.etStreet)).setText("Strada Lipscani");
        ((EditText) form.findViewById(R.id.etStreetNo)).setText("12");
        android.widget.Spinner country = form.findViewById(R.id.sCountry);
        // The country spinner is filled asynchronously; the choice is made only once all three
        // countries are in its adapter.
        AppRun.waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() == 3);
        // Position 1 is stored on the server as countryID 2, as the check below expects.
        country.setSelection(1);
        form.findViewById(R.id.btnAdd).performClick();
        AppRun.waitFor(form::isFinishing);
        // Reads back the first stored billing address through the server, filtered by type 5.
        com.google.gson.JsonObject saved = api("GET", "user/addresses?addressTypeID=5", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("030031", saved.get("postalCode").getAsString());
        assertEquals(2, saved.get("countryID").getAsInt());
    }

    /** The list's row delete button (UserAddressAdapter.removeAddress) deletes the address on the server too. */
    @Test
    public void aDeliveryAddressIsDeletedFromItsList() throws Exception {
        // Seeds a type-4 address straight on the server, then opens the list of the same type so
        // that address is its only row.
        api("POST", "user/address", "{\"addressTypeID\":4,\"street\":\"Strada Lipscani\",\"city\":\"Bucharest\"}");
        UserAddressList list = AppRun.start(UserAddressList.class, new Intent(RuntimeEnvironment.getApplication(), UserAddressList.class).putExtra("addressTypeID", 4));
        AppRun.waitFor(() -> listed(list, R.id.rvUserAddress) == 1);
        // VoucherTest.row returns the row view at that position.
        VoucherTest.row(list.findViewById(R.id.rvUserAddress), 0).findViewById(R.id.btn_remove).performClick();
        AppRun.waitFor(() -> listed(list, R.id.rvUserAddress) == 0);
        // The address list, fetched with no type filter, is empty, so the delete reached the
        // server and not only the screen.
        assertEquals(0, api("GET", "user/addresses", null).getAsJsonArray().size());
    }

    /** The row delete button of a contact person (UserContactAdapter.removeContact) deletes it on the server too. */
    @Test
    public void aContactPersonIsDeletedFromItsList() throws Exception {
        // Seeds a contact through the same two calls the contact form makes: first request a code
        // for the phone, then validate it with the code the server recorded as sent.
        api("POST", "user/check/phone", "{\"callingCode\":\"40\",\"phone\":\"722000111\"}");
        api("POST", "user/contact/validate/phone", "{\"name\":\"Ana Pop\",\"formattedPhone\":{\"callingCode\":\"40\",\"phone\":\"722000111\",\"verificationCode\":\""
                + run.server.sentCode("40722000111") + "\"}}");
        UserContactList list = AppRun.start(UserContactList.class, new Intent(RuntimeEnvironment.getApplication(), UserContactList.class));
        AppRun.waitFor(() -> listed(list, R.id.rvUserContact) == 1);
        // Clicking the first row's remove button deletes that contact.
        VoucherTest.row(list.findViewById(R.id.rvUserContact), 0).findViewById(R.id.btn_remove).performClick();
        AppRun.waitFor(() -> listed(list, R.id.rvUserContact) == 0);
        // The server no longer holds any contacts, which confirms the delete was sent to it.
        assertEquals(0, api("GET", "user/contacts", null).getAsJsonArray().size());
    }
}
