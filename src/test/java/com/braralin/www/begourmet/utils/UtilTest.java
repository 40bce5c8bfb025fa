/*
 * Robolectric unit tests that pin down how the Util helpers behave. They cover user-type checks
 * and session-based authentication, home-screen routing, UTC and server date handling, and QR code
 * parsing and image decoding. They also cover discount and basket arithmetic, availability and
 * opening-hour slots, and the minimum-choice message of an option group. Each test builds its own
 * inputs by plain field assignment or with the small factory helpers at the end of the class, then
 * asserts on what Util returns. One test changes the JVM default time zone, and the @After hook
 * puts the captured zone back so that it cannot leak into later tests.
 */
package com.braralin.www.begourmet.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.adapters.ExtraOptionAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Availability;
import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.DiscountValueType;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.MainActivityClassField;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.ui.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Captured when JUnit creates the test instance, before any test body runs, so it holds the
     * zone that was in force before a test overrides it.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Runs after every test, failing ones included, so the Bucharest zone set in
        // utcConversionsAndFormats cannot change how other tests format dates.
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void userTypesAndRouting() throws Exception {
        // Staff, guest types and an unknown id are told apart by the enum's explicit numbers.
        assertTrue(Util.isEmployee(UserTypeEnum.Waiter.getUserType()));
        assertTrue(Util.isEmployee(UserTypeEnum.Dispatcher.getUserType()));
        assertFalse(Util.isEmployee(UserTypeEnum.HostUser.getUserType()));
        assertTrue(Util.isUserMode(UserTypeEnum.DefaultUser.getUserType()));
        assertFalse(Util.isUserMode(UserTypeEnum.Manager.getUserType()));
        // Zero matches none of the enum's numbers, so both checks must reject it; the OR fails the
        // assertion if either one accepts it.
        assertFalse(Util.isEmployee(0) || Util.isUserMode(0));

        // Authentication follows the session's token.
        Context context = RuntimeEnvironment.getApplication();
        // No user has been stored yet in this test's application, so there is no token to find.
        assertFalse(Util.isAuthenticated(context, null));
        User user = new User("guest@example.com", "secret");
        user.token = "abc";
        // The user goes into storage through a fresh Session object, and isAuthenticated gets only
        // the context and null, so it has to find the token through that same context.
        new Session(context).setUser(user);
        assertTrue(Util.isAuthenticated(context, null));

        // The home screen is the ui class that the resource names, with its fields on the intent.
        MainActivityClass home = Util.getMainActivityClass(context.getString(R.string.mainActivity), context);
        assertEquals(MainActivity.class, home.activity);
        // The resource-named class starts with no extras, so the field added next is the only one
        // setIntent can copy.
        assertTrue(home.fields.isEmpty());
        home.fields.add(new MainActivityClassField<>("organizationID", 42));
        Intent intent = new Intent(context, home.activity);
        Util.setIntent(home, intent);
        // The fallback 0 would come back had setIntent not copied the field, so 42 shows the value
        // was put under its name.
        assertEquals(42, intent.getIntExtra("organizationID", 0));
    }

    @Test
    public void utcConversionsAndFormats() throws Exception {
        // Bucharest is UTC+3 in July and UTC+2 in January, and the offsets asserted below depend
        // on that.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Parsing in UTC makes summer and winter fixed instants, whatever the default zone.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date summer = utc.parse("2024-07-01 12:00");

        // dateToUTC shows the UTC wall clock in local fields; dateAsUTC reads it back.
        assertEquals("2024-07-01 12:00", Util.formatDate(Util.dateToUTC(summer), "yyyy-MM-dd HH:mm"));
        assertEquals(summer, Util.dateAsUTC(Util.dateToUTC(summer)));
        Date winter = utc.parse("2024-01-15 12:00");
        // Winter's local fields read 14:00; dateAsUTC reads them as 14:00 UTC, two hours after the
        // input.
        assertEquals(2 * 3600000L, Util.dateAsUTC(winter).getTime() - winter.getTime());

        // The server's dates, with or without milliseconds; anything else gives null.
        assertEquals("2024-07-01 14:05:06.789", Util.formatDate(Util.stringDateToDate("2024-07-01 14:05:06.789"), "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("2024-07-01 14:05:06", Util.formatDate(Util.stringDateToDate("2024-07-01 14:05:06"), "yyyy-MM-dd HH:mm:ss"));
        // A slash-separated date is asserted to give null rather than throw.
        assertNull(Util.stringDateToDate("01/07/2024"));

        // 90 seconds is one minute and 30 seconds, with both parts padded to two digits.
        assertEquals("01:30", Util.secondsToString(90));
        assertEquals("1 h 05 min", Util.formatMinutes(65));
        // Two decimals are always shown, so 12.5 gains a trailing zero.
        assertEquals("12.50", Util.formatValue(12.5F));
        // 150 minutes is 2 h 30 m; getDuration returns a pair whose key holds the label.
        assertEquals("2h 30m", Util.getDuration(summer, Util.addToDate(summer, Calendar.MINUTE, 150)).getKey());
    }

    @Test
    public void qrCodeParsing() throws Exception {
        // The percent-encoded title is decoded, and the comma-separated operationMode becomes a
        // list in the given order.
        QRCode table = Util.getQrCode("https://app.example.com/order?organizationID=5&departmentID=7&title=Main%20Hall&operationMode=Order,Delivery");
        assertEquals(Integer.valueOf(5), table.organizationID);
        assertEquals(Integer.valueOf(7), table.departmentID);
        assertEquals("Main Hall", table.title);
        assertEquals(Arrays.asList("Order", "Delivery"), table.operationMode);

        // The type and token form fills different fields from the table form.
        QRCode invite = Util.getQrCode("https://app.example.com/qr?type=6&token=T0K");
        assertEquals(Integer.valueOf(6), invite.type);
        assertEquals("T0K", invite.token);
        // Both a URL on another host that carries none of these parameters and plain text give
        // null rather than a partial QRCode.
        assertNull(Util.getQrCode("https://www.example.com/?q=menu"));
        assertNull(Util.getQrCode("plain text"));

        // The JSON form takes operationMode as an array, not a comma-separated string.
        QRCode json = Util.createObject(new JSONObject("{\"organizationID\":3,\"departmentID\":9,\"operationMode\":[\"Order\"]}"));
        assertEquals(Integer.valueOf(9), json.departmentID);
        assertEquals(Collections.singletonList("Order"), json.operationMode);

        // The positional form that QRCode(String[]) reads.
        QRCode positional = Util.qrCodeUrlDecoder("https://app.example.com/t?v=1&organizationID=4&title=Bar&departmentID=2&departmentTitle=T%201&operationMode=Order");
        assertEquals(Integer.valueOf(4), positional.organizationID);
        assertEquals("T 1", positional.departmentTitle);
        // A version parameter alone, without the positional fields, is asserted to give null.
        assertNull(Util.qrCodeUrlDecoder("https://app.example.com/t?v=1"));

        // Encoding with ZXing and then decoding checks readQrImage against a known text.
        Bitmap image = new BarcodeEncoder().encodeBitmap("https://app.example.com/qr?type=2&token=V1", BarcodeFormat.QR_CODE, 300, 300);
        assertEquals("https://app.example.com/qr?type=2&token=V1", Util.readQrImage(image));
    }

    @Test
    public void priceWithDiscountAndBasketSums() {
        Discount percent = new Discount();
        percent.value = 20F;
        percent.valueType = new DiscountValueType(DiscountValueTypeEnum.Percent.getDiscountValueType(), "");
        // 20 percent of 10 is 2, which leaves 8.
        assertEquals(8F, Util.computePriceByDiscount(10F, percent), 0.0001);
        Discount value = new Discount();
        value.value = 15F;
        value.valueType = new DiscountValueType(DiscountValueTypeEnum.Value.getDiscountValueType(), "");
        // A fixed 15 off a price of 10 is asserted to give 0, not -5.
        assertEquals(0F, Util.computePriceByDiscount(10F, value), 0.0001);
        // A table's row shows a percent discount as its share of the amount, a value one as it is.
        Tables table = new Tables();
        table.amount = 50F;
        table.currency = new Currency();
        table.currency.code = "RON";
        table.discount = percent;
        // The percent discount is shown as 20 percent of the amount 50, which is 10.0.
        assertEquals("Discount 10.0 RON", table.formatStringDiscount());
        table.discount = value;
        // The value discount stays 15.0 whatever the amount.
        assertEquals("Discount 15.0 RON", table.formatStringDiscount());
        // The tolerance 0.0001 is far smaller than the step 0.01, so a result of 2.67 would fail.
        assertEquals(2.68F, Util.round(2.675F, 2), 0.0001);

        ArrayList<ArticleOrderRequestDetails> basket = new ArrayList<>();
        basket.add(line(1, 2, 10.1F));
        basket.add(line(2, 1, 5.2F));
        basket.add(line(1, 3, 0.3F));
        // The quantities 2 + 1 + 3 add up to 6.
        assertEquals(6, Util.sumArticleOrderRequestDetailsQuantity(basket));
        // Only the two lines for article 1 count: 2 + 3 = 5.
        assertEquals(5, Util.sumArticleOrderRequestDetailsQuantity(basket, 1));
        // 10.1 + 5.2 + 0.3 = 15.6; the tolerance absorbs float error in the sum.
        assertEquals(15.6F, Util.sumArticleOrderRequestDetailsTotal(basket), 0.0001);
        // Callers raise the quantity of the line they get, so it must be the basket's own line.
        assertSame(basket.get(1), Util.getArticleOrderRequestDetail(basket, 2, true));
    }

    /**
     * Sets only the article's id, the quantity and the total; the basket sums read no other
     * fields.
     */
    private static ArticleOrderRequestDetails line(int articleID, int quantity, float total) {
        ArticleOrderRequestDetails line = new ArticleOrderRequestDetails();
        line.article = new Product();
        line.article.articleID = articleID;
        line.quantity = quantity;
        line.total = total;
        return line;
    }

    @Test
    public void timeSlots() {
        // The calendar uses the default zone, which the @After hook has kept at its original
        // value.
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.JULY, 3, 12, 30, 0); // a Wednesday
        now.set(Calendar.MILLISECOND, 0);
        // Calendar numbers Sunday as 1, so subtracting one gives the zero-based day these fixtures
        // use: Wednesday becomes 3.
        int wednesday = Calendar.WEDNESDAY - 1;

        Availability lunch = availability(wednesday, 1100, 1400);
        // An end of 200 is below the start of 2200, so this range runs past midnight.
        Availability night = availability(wednesday, 2200, 200);
        // The night range is passed first, and lunch still comes out first, so the ranges are
        // ordered by start.
        List<DateRange> ranges = Util.generateDateRangeByAvailabilities(now, Arrays.asList(night, lunch));
        DateRange today = ranges.get(0);
        assertEquals("03.07 11:00 - 03.07 14:00", Util.formatDate(today.startDate, "dd.MM HH:mm") + " - " + Util.formatDate(today.endDate, "dd.MM HH:mm"));
        // The night range ends on the next day, at 02:00 on 04.07.
        assertEquals("04.07 02:00", Util.formatDate(ranges.get(1).endDate, "dd.MM HH:mm"));

        // Opening hours over the week from now: today's open range starts now, the ended one is
        // left out, tomorrow's follows.
        List<OpeningHour> openingHours = Arrays.asList(openingHour(wednesday, "0800", "1000"), openingHour(wednesday, "1200", "1800"), openingHour(wednesday + 1, "0900", "1700"));
        // Relative to 12:30, the 08:00 to 10:00 range has ended, 12:00 to 18:00 is cut to start at
        // now, and Thursday's 09:00 to 17:00 follows.
        List<DateRange> hours = Util.getAvailableHours(openingHours, now);
        assertEquals(2, hours.size());
        assertEquals(now.getTime(), hours.get(0).startDate);
        assertEquals("18:00", Util.formatDate(hours.get(0).endDate, "HH:mm"));
        assertEquals("04.07 09:00", Util.formatDate(hours.get(1).startDate, "dd.MM HH:mm"));
        // Times are given as hhmm integers; 1230 falls inside 1200 to 1800.
        assertEquals("Open until 18:00", Util.getOpeningHourStatus(openingHours, wednesday, 1230));
        // 1100 is between the two Wednesday ranges, so the next start is reported.
        assertEquals("Opens at 12:00", Util.getOpeningHourStatus(openingHours, wednesday, 1100));
        // At 1900 no Wednesday range is open or still to come, which gives an empty string.
        assertEquals("", Util.getOpeningHourStatus(openingHours, wednesday, 1900));

        // A slot is found by its date in the pattern; a label alone does not make a duplicate.
        Date oneOClock = Util.addToDate(now.getTime(), Calendar.MINUTE, 30);
        // The slots are 12:45 and 13:00, each with its own date.
        List<TimeSelector> slots = new ArrayList<>(Arrays.asList(new TimeSelector("12:45", Util.addToDate(now.getTime(), Calendar.MINUTE, 15)), new TimeSelector("13:00", oneOClock)));
        // The lookup time is 13:00:20; the pattern keeps only minutes, so it formats the same as
        // the 13:00 slot.
        assertEquals("13:00", Util.getTimeSelector(slots, Util.addToDate(oneOClock, Calendar.SECOND, 20), "dd.MM.yyyy HH:mm").label);
        assertTrue(Util.checkItemExists(slots, new TimeSelector("13:00", oneOClock)));
        // The label matches, but the date is 12:30, so this does not count as a duplicate.
        assertFalse(Util.checkItemExists(slots, new TimeSelector("13:00", now.getTime())));
    }

    /** An option group that asks for at least two choices and sets no upper limit refuses one. */
    @Test
    public void anOptionGroupWithNoUpperLimitKeepsItsMinimum() {
        // No max is set on this group, only min.
        ExtraOptions group = new ExtraOptions();
        group._id = "sauces";
        group.type = "option";
        group.title = "Sauces";
        group.selectable = true;
        group.min = 2;
        group.value = new ArrayList<>(Collections.singletonList(new ExtraOptions()));
        HashMap<String, String> messages = new HashMap<>();
        Context context = RuntimeEnvironment.getApplication();
        // The adapter writes its validation text into messages under the group's _id; the other
        // arguments are not needed for this check.
        ExtraOptionAdapter adapter = new ExtraOptionAdapter(null, Collections.singletonList(group), null, null, 0, 0, null, messages, context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Binding position 0 is the step after which messages is checked; the RecyclerView only
        // serves as the parent for the created holder.
        adapter.bindViewHolder(adapter.createViewHolder(list, adapter.getItemViewType(0)), 0);
        // The message is built from min 2 and the title Sauces.
        assertEquals("You must select at least 2 Sauces", messages.get("sauces"));
    }

    /**
     * The day is zero-based; start and end are hhmm integers, and an end below the start crosses
     * midnight.
     */
    private static Availability availability(int day, int start, int end) {
        Availability item = new Availability();
        item.day = day;
        item.startHour = start;
        item.endHour = end;
        return item;
    }

    /**
     * Unlike Availability, OpeningHour takes its hours as four-digit hhmm strings.
     */
    private static OpeningHour openingHour(int day, String start, String end) {
        OpeningHour item = new OpeningHour();
        item.day = day;
        item.startHour = start;
        item.endHour = end;
        return item;
    }
}
