/*
 * Stateless static helpers used across the app: user-type tests, a session login check, building
 * the home activity and its intent extras, date arithmetic and formatting, money rounding and
 * basket sums, and QR text parsing. It also filters by operation mode, follows status relations,
 * turns weekly availability rows into concrete date ranges, and provides list lookups, text
 * formatting and required-field checks. The only side effects are reading the session in
 * isAuthenticated, opening login there, and setting errors on views in checkFieldsRequired. Each
 * helper returns a neutral value (null, empty list, "", -1, true or false) on null input rather
 * than throwing, except where noted.
 */
package com.braralin.www.begourmet.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Attributes;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.PayloadEvent;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Availability;
import com.braralin.www.begourmet.api.entities.BottomBarButton;
import com.braralin.www.begourmet.api.entities.CommunicationType;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.DepartmentSchedulerDate;
import com.braralin.www.begourmet.api.entities.Employee;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.MainActivityClassField;
import com.braralin.www.begourmet.api.entities.OperationMode;
import com.braralin.www.begourmet.api.entities.OrderExtraCharge;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Rating;
import com.braralin.www.begourmet.api.entities.RatingType;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.StatusDependency;
import com.braralin.www.begourmet.api.entities.StatusRelation;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.TabType;
import com.braralin.www.begourmet.api.entities.TableEvent;
import com.braralin.www.begourmet.api.entities.TicketMember;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Table;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens, adapters and entities.
 */
public final class Util {

    /**
     * Holds only static members and is never instantiated.
     */
    private Util() {
    }

    // ---- user types ----

    /**
     * Staff: Cashier, Waiter, Administrator, Operator, Owner, DeliveryBoy, FrontDesk, Manager and
     * Dispatcher. An unknown type (0) is neither staff nor user mode.
     */
    public static boolean isEmployee(int userTypeID) {
        // A value that no UserTypeEnum constant carries falls through to false. A known type
        // counts as staff exactly when it is not one of the guest types; for example, HostUser
        // matches a constant but returns false.
        for (UserTypeEnum type : UserTypeEnum.values()) {
            if (type.getUserType() == userTypeID) return !isUserMode(userTypeID);
        }
        return false;
    }

    /**
     * The guest side: User, HostUser and DefaultUser.
     */
    public static boolean isUserMode(int userTypeID) {
        return userTypeID == UserTypeEnum.User.getUserType()
                || isHostUserMode(userTypeID)
                || isDefaultUser(userTypeID);
    }

    public static boolean isHostUserMode(int userTypeID) {
        return userTypeID == UserTypeEnum.HostUser.getUserType();
    }

    public static boolean isDefaultUser(int userTypeID) {
        return userTypeID == UserTypeEnum.DefaultUser.getUserType();
    }

    public static boolean isWaiter(int userTypeID) {
        return userTypeID == UserTypeEnum.Waiter.getUserType();
    }

    public static boolean isDispatcher(int userTypeID) {
        return userTypeID == UserTypeEnum.Dispatcher.getUserType();
    }

    public static boolean isAuthenticated(Context context, android.os.Bundle data) {
        return isAuthenticated(context, data, false, false);
    }

    public static boolean isAuthenticated(Context context, android.os.Bundle data, boolean displayLogin) {
        return isAuthenticated(context, data, displayLogin, false);
    }

    /**
     * True when the session holds a user with a token. Otherwise, when displayLogin is set, opens
     * the login screen (or phone validation when quickLogin is set) through ApiHandler.
     */
    public static boolean isAuthenticated(Context context, android.os.Bundle data, boolean displayLogin, boolean quickLogin) {
        // A session must hold a user with a token of non-zero length; a null user or token counts
        // as logged out.
        User user = new Session(context).getUser();
        if (user != null && user.token != null && !user.token.equals("")) {
            return true;
        }
        // With displayLogin off, the method only answers and shows no screen.
        if (displayLogin) {
            ApiHandler.displayLogin(context, data, quickLogin);
        }
        return false;
    }

    // ---- home screen ----

    /**
     * The activity is com.braralin.www.begourmet.ui.&lt;name&gt;. When R.string.mainOrganizationID
     * holds a venue other than 0, it goes on the intent as organizationID.
     */
    public static MainActivityClass getMainActivityClass(String name, Context context) {
        MainActivityClass mainActivityClass = new MainActivityClass();
        String className = name.startsWith("com.") ? name : "com.braralin.www.begourmet.ui." + name;
        try {
            mainActivityClass.activity = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // An unknown class name throws instead of returning null, so a bad resource value
            // fails at once.
            throw new IllegalStateException("mainActivity names no class: " + className, e);
        }
        mainActivityClass.fields = new ArrayList<>();
        try {
            // A resource value that is not a number is swallowed by the catch below, and the
            // intent gets no organizationID.
            Integer organizationID = Integer.valueOf(context.getResources().getString(R.string.mainOrganizationID));
            if (organizationID != 0) {
                mainActivityClass.fields.add(new MainActivityClassField<>("organizationID", organizationID));
            }
        } catch (NumberFormatException ignored) {
        }
        return mainActivityClass;
    }

    public static void setIntent(MainActivityClass mainActivityClass, Intent intent) {
        // A null class or field list leaves the intent untouched.
        if (mainActivityClass == null || mainActivityClass.fields == null) return;
        for (MainActivityClassField field : mainActivityClass.fields) {
            Object value = field.value;
            // Integer, Boolean and Long keep their types as extras; any other non-null value goes
            // as its text, and null values are skipped.
            if (value instanceof Integer) intent.putExtra(field.title, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(field.title, (Boolean) value);
            else if (value instanceof Long) intent.putExtra(field.title, (Long) value);
            else if (value != null) intent.putExtra(field.title, value.toString());
        }
    }

    public static BaseActivity getBaseActivity(Context context) {
        // Unwraps layers such as theme wrappers until a BaseActivity is found. It returns null
        // when the chain ends at a context that is not a wrapper, as the application's base
        // context is.
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) return (BaseActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Screen that a popup notification opens: the table board for the waiter and new order
     * events (as the notification receivers route them); null for any other event.
     */
    public static Class getClassByEvent(String event) {
        // This guard is needed because a switch on a null String throws NullPointerException.
        if (event == null) return null;
        switch (event) {
            case "waiterCalled":
            case "waiterPayment":
            case "order_request_initialized":
            case "order_request_detail_added":
                return Table.class;
            default:
                return null;
        }
    }

    // ---- retries ----

    /**
     * Keeps the runnable under its key, replacing the previous one, so the screen can remove it
     * later, and hands it back for Handler.postDelayed.
     */
    public static Runnable setRunnable(Map<String, Runnable> runnableMap, String key, Runnable runnable) {
        // With a null map, the runnable is still returned but is not tracked, so it cannot be
        // removed by key later.
        if (runnableMap != null) runnableMap.put(key, runnable);
        return runnable;
    }

    // ---- dates ----

    public static String formatDate(Date date, String pattern) {
        if (date == null) return "";
        // A new formatter per call shares no mutable SimpleDateFormat between threads; the pattern
        // is read in the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Reads a date whose fields hold UTC wall-clock time (as the server's dates are parsed) as the
     * real instant: adds the time zone offset.
     */
    public static Date dateAsUTC(Date date) {
        if (date == null) return null;
        // Example in a UTC+2 zone: the server's "10:00" is parsed as 08:00Z. Adding the 2-hour
        // offset gives 10:00Z, the time the server meant.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /**
     * The inverse of dateAsUTC: a local date whose fields show its UTC wall-clock time, as the
     * serializers write dates without a zone.
     */
    public static Date dateToUTC(Date date) {
        if (date == null) return null;
        // Example in a UTC+2 zone: 12:00 local (10:00Z) becomes 08:00Z, which prints as 10:00
        // locally, the UTC wall time.
        Date shifted = new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
        // The offset is taken at the shifted instant rather than the input, so near a
        // daylight-saving change the shift matches the zone rule in force at the result.
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(shifted.getTime()));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss.SSS" or "yyyy-MM-dd HH:mm:ss" in the default zone; null when
     * it is neither.
     */
    public static Date stringDateToDate(String date) {
        if (date == null) return null;
        // The pattern with milliseconds is tried first because parse(String) ignores trailing
        // text. The shorter pattern would accept "…:05.250" and silently drop the ".250".
        // Locale.US keeps the digits ASCII.
        Date value = stringDateToDate(date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US));
        return value != null ? value : stringDateToDate(date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
    }

    public static Date stringDateToDate(String date, DateFormat format) {
        if (date == null || format == null) return null;
        try {
            // Any parse failure, not only ParseException, yields null.
            return format.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date addToDate(Date date, int calendarField, Integer amount) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A null amount adds nothing. Calendar clamps the day, so Jan 31 plus one MONTH gives the
        // last day of February.
        cal.add(calendarField, amount != null ? amount : 0);
        return cal.getTime();
    }

    /**
     * Midnight in the default zone.
     */
    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The last millisecond of the day, so a comparison with !after includes the whole day.
     */
    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * mm:ss, e.g. 90 gives "01:30".
     */
    public static String secondsToString(int seconds) {
        // Minutes are not capped at 59 or 99; for example, 6000 seconds gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "45 min" below an hour, else "1 h 05 min".
     */
    public static String formatMinutes(int minutes) {
        if (minutes < 60) return minutes + " min";
        // For example, 65 gives "1 h 05 min", with minutes padded to two digits.
        return String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
    }

    /**
     * A distance in kilometres (as Supplier and UserAddress give it), e.g. "1.3 km".
     */
    public static String formatKilometers(float kilometers) {
        // Locale.US makes the separator a dot in every locale; for example, 1.26 gives "1.3 km".
        return String.format(Locale.US, "%.1f km", kilometers);
    }

    /**
     * Length from start to end as its label and minutes, e.g. ("1h 30m", 90).
     */
    public static Map.Entry<String, Integer> getDuration(Date startDate, Date endDate) {
        // Integer division drops partial minutes, so a span of 89 min 59 s counts as 89.
        int minutes = (int) ((endDate.getTime() - startDate.getTime()) / 60000L);
        // A zero remainder leaves out the minutes part: 90 gives "1h 30m", 120 gives "2h" and 45
        // gives "45m".
        String label = minutes / 60 > 0 ? (minutes / 60) + "h" + (minutes % 60 > 0 ? " " + (minutes % 60) + "m" : "") : minutes + "m";
        return new AbstractMap.SimpleEntry<>(label, minutes);
    }

    /**
     * Index of the first interval that holds the given minutes; null when none does.
     */
    public static Integer getNearestIntervalIndex(ArrayList<Map.Entry<String, Integer>> intervals, Integer minutes) {
        for (int i = 0; i < intervals.size(); i++) {
            // Entries with a null value are skipped. If the values ascend, this is the smallest
            // interval not below the minutes; for example, values 15, 30, 60 with 40 give index 2.
            if (intervals.get(i).getValue() != null && intervals.get(i).getValue() >= minutes) return i;
        }
        return null;
    }

    /**
     * Elapsed time as "HH:mm:ss".
     */
    public static String getTimeDifference(Date from, Date to) {
        if (from == null || to == null) return "";
        // A negative span clamps to 0, and hours are not wrapped at 24, so 90000 seconds gives
        // "25:00:00".
        long seconds = Math.max(0, (to.getTime() - from.getTime()) / 1000L);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Elapsed time in its largest unit: "12 sec ago", "5 min ago", "2 h ago", "3 days ago".
     */
    public static String getTimeElapsed(Date from, Date to) {
        if (from == null || to == null) return "";
        // A negative span clamps to 0, which gives "0 sec ago".
        long seconds = Math.max(0, (to.getTime() - from.getTime()) / 1000L);
        if (seconds < 60) return seconds + " sec ago";
        if (seconds < 3600) return (seconds / 60) + " min ago";
        if (seconds < 86400) return (seconds / 3600) + " h ago";
        // Each unit truncates; for example, 3.5 days (302400 seconds) gives "3 days ago".
        return (seconds / 86400) + " days ago";
    }

    /**
     * Milliseconds until the clock next reaches a whole multiple of the interval in minutes.
     */
    public static long getMillisecondsToNextTimeSlot(int intervalMinutes) {
        // An interval below 1 is treated as 1 minute, so the modulo never divides by zero.
        long slot = Math.max(1, intervalMinutes) * 60000L;
        // The local offset is added so slots align with the local wall clock rather than UTC.
        long now = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Example with 15 minutes at 10:07:30 local: 450000 ms into the slot leaves 450000 ms.
        // Exactly on a boundary, a whole slot is returned, never 0.
        return slot - (now % slot);
    }

    // ---- money ----

    public static Float round(Float value, int decimals) {
        if (value == null) return 0F;
        // Going through Float.toString keeps the decimal digits the float prints. 2.675f becomes
        // "2.675" and rounds HALF_UP to 2.68, where new BigDecimal(float) would see 2.67499… and
        // give 2.67. A null value gives 0.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    public static String formatValue(Float value) {
        // Always two decimals with a dot; null prints "0.00".
        return String.format(Locale.US, "%.2f", value != null ? value : 0F);
    }

    /**
     * The price less the discount's amount on it, never below 0.
     */
    public static Float computePriceByDiscount(Float price, Discount discount) {
        // A null price counts as 0 before the discount is applied.
        float value = price != null ? price : 0F;
        if (discount == null) return round(value, 2);
        // The amount comes from discount.getAmount for this price; the clamp means a discount of
        // 12 on a price of 10 gives 0, not -2.
        return round(Math.max(0F, value - discount.getAmount(value)), 2);
    }

    public static int sumArticleOrderRequestDetailsQuantity(List<ArticleOrderRequestDetails> list) {
        return sumArticleOrderRequestDetailsQuantity(list, null);
    }

    /**
     * Quantity of the basket, or of one article's lines when articleID is given.
     */
    public static int sumArticleOrderRequestDetailsQuantity(List<ArticleOrderRequestDetails> list, Integer articleID) {
        int sum = 0;
        if (list == null) return sum;
        for (ArticleOrderRequestDetails item : list) {
            // A null articleID counts every line. Otherwise lines without an article are skipped,
            // and a null quantity adds 0.
            if (articleID == null || (item.article != null && articleID.equals(item.article.articleID))) {
                sum += item.quantity != null ? item.quantity : 0;
            }
        }
        return sum;
    }

    public static int sumArticleOrderRequestDetailQuantity(List<ArticleOrderRequestDetails> list, Integer articleID) {
        // Same result as sumArticleOrderRequestDetailsQuantity with the article filter.
        return sumArticleOrderRequestDetailsQuantity(list, articleID);
    }

    public static Float sumArticleOrderRequestDetailsTotal(List<ArticleOrderRequestDetails> list) {
        // Summed as float and rounded once at the end; a null total adds 0.
        float sum = 0F;
        if (list != null) {
            for (ArticleOrderRequestDetails item : list) {
                sum += item.total != null ? item.total : 0F;
            }
        }
        return round(sum, 2);
    }

    /**
     * The split extra charges of all lines, summed per charge.
     */
    public static List<OrderExtraCharge> getComputedExtraChargesSplitted(List<ArticleOrderRequestDetails> list) {
        List<OrderExtraCharge> result = new ArrayList<>();
        if (list == null) return result;
        for (ArticleOrderRequestDetails item : list) {
            for (OrderExtraCharge charge : item.getExtraChargesSplitted()) {
                OrderExtraCharge found = null;
                for (OrderExtraCharge r : result) {
                    // An entry with an ID matches by ID; an entry without one matches by title.
                    if (r.extraChargeID != null ? r.extraChargeID.equals(charge.extraChargeID) : r.title != null && r.title.equals(charge.title)) found = r;
                }
                if (found == null) {
                    // A new object is added, so the summing below changes only this result and
                    // never the charge objects held by the lines.
                    result.add(new OrderExtraCharge(charge.extraChargeID, charge.title, charge.amount != null ? charge.amount : 0F, true));
                } else {
                    // Each addition is rounded to 2 decimals so float noise does not build up
                    // across lines.
                    found.amount = round(found.amount + (charge.amount != null ? charge.amount : 0F), 2);
                }
            }
        }
        return result;
    }

    /**
     * The lines that the user ordered.
     */
    public static List<ArticleOrderRequestDetails> getUserProducts(List<ArticleOrderRequestDetails> list, int userID) {
        List<ArticleOrderRequestDetails> result = new ArrayList<>();
        if (list == null) return result;
        for (ArticleOrderRequestDetails item : list) {
            // Only lines whose userID equals the given one exactly.
            if (item.userID == userID) result.add(item);
        }
        return result;
    }

    /**
     * The basket's own line of the article (callers change and remove it in place), or null.
     * With withoutExtraOptions set, lines that carry extra options are passed over, since a plain
     * add is merged only into a plain line.
     */
    public static ArticleOrderRequestDetails getArticleOrderRequestDetail(List<ArticleOrderRequestDetails> list, Integer articleID, boolean withoutExtraOptions) {
        if (list == null) return null;
        for (ArticleOrderRequestDetails item : list) {
            // The flag makes lines with one or more extra options invisible to the search; lines
            // with a null or empty option list still match.
            if (withoutExtraOptions && item.extraOptions != null && item.extraOptions.size() > 0) continue;
            // The first matching line in list order is returned.
            if (item.article != null && item.article.articleID != null && item.article.articleID.equals(articleID)) {
                return item;
            }
        }
        return null;
    }

    // ---- QR codes ----

    public static boolean isJSONValid(String text) {
        if (text == null) return false;
        try {
            // Text is valid when it parses as either a JSON object or a JSON array; null is
            // invalid.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e1) {
                return false;
            }
        }
    }

    /**
     * QRCode from a JSON object of its fields; operationMode may be an array or a comma list.
     */
    public static QRCode createObject(JSONObject object) {
        QRCode qrCode = new QRCode();
        // Keys are read one by one. An array counts only under "operationMode", and arrays under
        // other keys are ignored.
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONArray) {
                List<String> modes = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) modes.add(((JSONArray) value).optString(i));
                if (key.equals("operationMode")) qrCode.operationMode = modes;
            } else if (value != null && value != JSONObject.NULL) {
                // Scalars go through setQrCodeField as text. An ID key holding a value such as 5.5
                // throws NumberFormatException there, which getQrCode turns into null.
                setQrCodeField(qrCode, key, value.toString());
            }
        }
        return qrCode;
    }

    /**
     * QRCode from a link read by position, as QRCode(String[]) reads it: the parts between "?"
     * and "&amp;". Null when the link does not hold them.
     */
    public static QRCode qrCodeUrlDecoder(String url) {
        try {
            // The text is split on every "?" and "&"; for example, "x?1&2" gives ["x", "1", "2"].
            // A null link or parts the constructor rejects end in null.
            return new QRCode(url.split("[?&]"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * QRCode from scanned text: a JSON object, or a link whose query names the fields
     * (organizationID, departmentID, partnerID, partnerDepartmentID, articleID, type, token,
     * title, departmentTitle, operationMode as a comma list). Null when it names none.
     */
    public static QRCode getQrCode(String text) {
        if (text == null) return null;
        try {
            // Only an object goes the JSON way: a JSON array passes isJSONValid but is not trimmed
            // to "{", so it falls through to the link branch.
            if (text.trim().startsWith("{") && isJSONValid(text)) {
                return createObject(new JSONObject(text));
            }
            int query = text.indexOf('?');
            // Text with no query part yields null.
            if (query < 0) return null;
            QRCode qrCode = new QRCode();
            boolean found = false;
            for (String part : text.substring(query + 1).split("&")) {
                int eq = part.indexOf('=');
                // Parts with no "=", or with "=" first (an empty key), are skipped.
                if (eq <= 0) continue;
                // URLDecoder turns %xx into characters and "+" into a space. The call comes before
                // "|| found" so it always runs; with the operands swapped, short-circuiting would
                // skip every field after the first match.
                found = setQrCodeField(qrCode, part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8")) || found;
            }
            // For example, "a?organizationID=12&foo=x" gives a QRCode with organizationID 12,
            // while "a?foo=x" gives null.
            return found ? qrCode : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean setQrCodeField(QRCode qrCode, String key, String value) {
        // An empty value leaves the field untouched and does not count as found.
        if (value.equals("")) return false;
        switch (key) {
            case "organizationID": qrCode.organizationID = Integer.valueOf(value); return true;
            case "departmentID": qrCode.departmentID = Integer.valueOf(value); return true;
            case "partnerID": qrCode.partnerID = Integer.valueOf(value); return true;
            case "partnerDepartmentID": qrCode.partnerDepartmentID = Integer.valueOf(value); return true;
            case "articleID": qrCode.articleID = Integer.valueOf(value); return true;
            case "type": qrCode.type = Integer.valueOf(value); return true;
            case "token": qrCode.token = value; return true;
            case "title": qrCode.title = value; return true;
            case "departmentTitle": qrCode.departmentTitle = value; return true;
            // Items are split on "," but not trimmed, so "a, b" gives ["a", " b"].
            case "operationMode": qrCode.operationMode = new ArrayList<>(Arrays.asList(value.split(","))); return true;
            default: return false;
        }
    }

    /**
     * Text of the QR code in the image, or null when none is read.
     */
    public static String readQrImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One int per pixel, with rows laid out at a stride of width. This is the ARGB layout that
        // RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // decode throws when no code is found in the image; that case, like any other failure,
            // yields null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- operation modes ----

    public static boolean checkOperationMode(List<String> operationModes, String operationMode) {
        // An exact, case-sensitive match in the list; any null argument gives false.
        return operationModes != null && operationMode != null && operationModes.contains(operationMode);
    }

    public static boolean hasOperationMode(List<String> operationModes, String operationMode) {
        // The same test under another name.
        return checkOperationMode(operationModes, operationMode);
    }

    /**
     * True when no list restricts the modes, or the list holds the mode's code.
     */
    public static boolean checkOperationModeObject(List<OperationMode> operationModes, String operationMode) {
        // A null or empty list means no restriction, so every mode passes. A mode with a null code
        // never matches.
        if (operationModes == null || operationModes.size() == 0) return true;
        for (OperationMode mode : operationModes) {
            if (mode.code != null && mode.code.equals(operationMode)) return true;
        }
        return false;
    }

    public static boolean checkProductsOperationMode(List<ArticleOrderRequestDetails> list, String operationMode) {
        // A null or empty basket passes; otherwise every line must allow the mode.
        if (list == null) return true;
        for (ArticleOrderRequestDetails item : list) {
            if (!checkOperationModeObject(item.operationModes, operationMode)) return false;
        }
        return true;
    }

    public static ArrayList<ArticleOrderRequestDetails> filterProductsByOperationMode(List<ArticleOrderRequestDetails> list, String operationMode) {
        ArrayList<ArticleOrderRequestDetails> result = new ArrayList<>();
        if (list == null) return result;
        for (ArticleOrderRequestDetails item : list) {
            // Keeps the lines that checkOperationModeObject allows, in their original order.
            if (checkOperationModeObject(item.operationModes, operationMode)) result.add(item);
        }
        return result;
    }

    public static List<String> getIntersectedOperationModes(List<String> first, List<String> second) {
        List<String> result = new ArrayList<>();
        if (first == null || second == null) return result;
        for (String mode : first) {
            // Keeps the first list's order and drops repeats, so ["a", "b", "a"] against ["a"]
            // gives ["a"].
            if (second.contains(mode) && !result.contains(mode)) result.add(mode);
        }
        return result;
    }

    public static ArrayList<PaymentTypeElement> getPaymentTypes(List<PaymentTypeElement> paymentTypes, String operationMode) {
        ArrayList<PaymentTypeElement> result = new ArrayList<>();
        if (paymentTypes == null) return result;
        for (PaymentTypeElement item : paymentTypes) {
            // A payment type with no modes listed is offered in every mode.
            if (item.operationMode == null || item.operationMode.size() == 0 || item.operationMode.contains(operationMode)) result.add(item);
        }
        return result;
    }

    // ---- statuses ----

    public static StatusDependency getStatusDependency(List<StatusDependency> dependencies, String operationMode) {
        if (dependencies == null) return null;
        for (StatusDependency item : dependencies) {
            // The first dependency whose mode equals the given one.
            if (item.operationMode != null && item.operationMode.equals(operationMode)) return item;
        }
        return null;
    }

    /**
     * Code of the status that follows the given one.
     */
    public static String getRelatedStatus(List<StatusRelation> relations, String statusCode) {
        if (relations == null) return null;
        for (StatusRelation item : relations) {
            // Returns the target of the first relation that leaves the given code; with A→B and
            // B→C, "B" gives "C". Relations missing either end are skipped.
            if (item.fromStatus != null && item.toStatus != null && item.fromStatus.code != null && item.fromStatus.code.equals(statusCode)) return item.toStatus.code;
        }
        return null;
    }

    public static String getRelatedStatus(String operationMode, String statusCode, Supplier supplier) {
        // Any missing link in the supplier's properties chain yields null.
        if (supplier == null || supplier.properties == null || supplier.properties.operationMode == null) return null;
        // The supplier's dependency for the mode supplies the relations, which are then followed
        // one step.
        StatusDependency dependency = getStatusDependency(supplier.properties.operationMode.statusDependencies, operationMode);
        return dependency != null ? getRelatedStatus(dependency.statuses, statusCode) : null;
    }

    /**
     * The status after the given one in the list's order.
     */
    public static Status getNextStatus(List<Status> statuses, String statusCode) {
        if (statuses == null) return null;
        // The loop stops before the last element, so the last status has no next; with [A, B, C],
        // "C" gives null.
        for (int i = 0; i < statuses.size() - 1; i++) {
            if (statuses.get(i).code != null && statuses.get(i).code.equals(statusCode)) return statuses.get(i + 1);
        }
        return null;
    }

    public static List<Status> getStatusList(List<StatusDependency> dependencies) {
        return getStatusList(dependencies, null);
    }

    /**
     * Every status that the dependencies name, once each, in order; only the mode's own
     * dependencies when a mode is given.
     */
    public static List<Status> getStatusList(List<StatusDependency> dependencies, String operationMode) {
        List<Status> result = new ArrayList<>();
        if (dependencies == null) return result;
        List<String> codes = new ArrayList<>();
        for (StatusDependency dependency : dependencies) {
            // With a mode given, other modes' dependencies are skipped; dependencies without
            // statuses are always skipped.
            if ((operationMode != null && !operationMode.equals(dependency.operationMode)) || dependency.statuses == null) continue;
            for (StatusRelation relation : dependency.statuses) {
                // Each relation's from-status comes before its to-status, so A→B and B→C give A,
                // B, C. Codes already seen are not added again.
                for (Status status : new Status[]{relation.fromStatus, relation.toStatus}) {
                    if (status != null && status.code != null && !codes.contains(status.code)) {
                        codes.add(status.code);
                        result.add(status);
                    }
                }
            }
        }
        return result;
    }

    // ---- time slots and availability ----

    /**
     * Ranges of the availabilities (day 0 = Sunday, hours as HHmm) over the days from the day
     * before the calendar's to six days after it; an end not after the start falls on the next
     * day. Sorted by start.
     */
    public static List<DateRange> generateDateRangeByAvailabilities(Calendar calendar, List<Availability> availabilities) {
        List<DateRange> result = new ArrayList<>();
        if (availabilities == null) return result;
        // The day before is included so that a range that started yesterday and runs past midnight
        // can still cover today.
        for (int offset = -1; offset <= 6; offset++) {
            // Cloned so the caller's calendar is never moved.
            Calendar day = (Calendar) calendar.clone();
            day.add(Calendar.DATE, offset);
            for (Availability item : availabilities) {
                // Calendar numbers Sunday as 1, so subtracting 1 maps it onto the 0 = Sunday
                // numbering of the rows.
                if (item.day == null || item.startHour == null || item.endHour == null || item.day != day.get(Calendar.DAY_OF_WEEK) - 1) continue;
                result.add(toRange(day, item.startHour, item.endHour));
            }
        }
        // Sorting is needed because several rows can fall on one day in any order.
        Collections.sort(result, (a, b) -> a.startDate.compareTo(b.startDate));
        return result;
    }

    private static DateRange toRange(Calendar day, int startHour, int endHour) {
        Calendar start = (Calendar) day.clone();
        Calendar end = (Calendar) day.clone();
        setHour(start, startHour);
        setHour(end, endHour);
        // An end at or before the start moves to the next day: 2200–0200 ends at 02:00 the
        // following day, and equal hours make a 24-hour range.
        if (!end.after(start)) end.add(Calendar.DATE, 1);
        return new DateRange(start.getTime(), end.getTime());
    }

    private static void setHour(Calendar cal, int hhmm) {
        // HHmm as a number: 1730 gives hour 17 and minute 30.
        cal.set(Calendar.HOUR_OF_DAY, hhmm / 100);
        cal.set(Calendar.MINUTE, hhmm % 100);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Opening ranges (hours as HHmm strings) of the week from the calendar's moment on: ranges
     * already over are left out and the current one starts at that moment. Sorted by start.
     */
    public static List<DateRange> getAvailableHours(List<OpeningHour> openingHours, Calendar calendar) {
        List<DateRange> result = new ArrayList<>();
        if (openingHours == null) return result;
        for (int offset = -1; offset <= 6; offset++) {
            Calendar day = (Calendar) calendar.clone();
            day.add(Calendar.DATE, offset);
            for (OpeningHour item : openingHours) {
                if (item.day != day.get(Calendar.DAY_OF_WEEK) - 1 || item.startHour == null || item.endHour == null || item.startHour.equals("") || item.endHour.equals("")) continue;
                DateRange range = toRange(day, Integer.parseInt(item.startHour), Integer.parseInt(item.endHour));
                // Ranges that ended at or before the moment are dropped.
                if (!range.endDate.after(calendar.getTime())) continue;
                // A range that is already open is shortened to start now; only this new range
                // object changes.
                if (range.startDate.before(calendar.getTime())) range.startDate = calendar.getTime();
                result.add(range);
            }
        }
        Collections.sort(result, (a, b) -> a.startDate.compareTo(b.startDate));
        return result;
    }

    /**
     * "Open until HH:mm", "Opens at HH:mm" or "" (closed for the rest of the day), for the day
     * (0 = Sunday) and time as HHmm.
     */
    public static String getOpeningHourStatus(List<OpeningHour> openingHours, int dayOfWeek, int time) {
        String status = "";
        if (openingHours == null) return status;
        for (OpeningHour item : openingHours) {
            if (item.day != dayOfWeek || item.startHour == null || item.endHour == null || item.startHour.equals("") || item.endHour.equals("")) continue;
            int start = Integer.parseInt(item.startHour), end = Integer.parseInt(item.endHour);
            // Open when the start has passed and either the end is still ahead or the range runs
            // overnight. For example, start 1800, end 0200 at 2300 gives "Open until 02:00".
            if (start <= time && (time < end || end <= start)) return "Open until " + hhmm(end);
            // Only the first later opening in list order is kept, which is the earliest one only
            // if the rows are sorted.
            if (time < start && status.equals("")) status = "Opens at " + hhmm(start);
        }
        return status;
    }

    private static String hhmm(int value) {
        // 930 gives "09:30".
        return String.format(Locale.US, "%02d:%02d", value / 100, value % 100);
    }

    public static boolean checkItemExists(List<TimeSelector> list, TimeSelector item) {
        if (list == null) return false;
        for (TimeSelector t : list) {
            // Same label and same instant, or same label with both dates null.
            if (t.label != null && t.label.equals(item.label) && (t.date == null ? item.date == null : item.date != null && t.date.getTime() == item.date.getTime())) return true;
        }
        return false;
    }

    /**
     * The slot whose date formats like the given date in the pattern.
     */
    public static TimeSelector getTimeSelector(List<TimeSelector> list, Date date, String pattern) {
        if (list == null || date == null) return null;
        // Dates are compared only as precisely as the pattern shows; with "HH:mm", a slot on
        // another day at the same clock time matches.
        String value = formatDate(date, pattern);
        for (TimeSelector t : list) {
            if (t.date != null && formatDate(t.date, pattern).equals(value)) return t;
        }
        return null;
    }

    /**
     * from, from + step, ... up to to.
     */
    public static ArrayList<Integer> generateSlots(int from, int to, int step) {
        ArrayList<Integer> result = new ArrayList<>();
        // Both ends are inclusive: (0, 60, 15) gives 0, 15, 30, 45, 60. When from is greater than
        // to, the list is empty.
        for (int i = from; i <= to; i += step) result.add(i);
        return result;
    }

    /**
     * The earliest blocked date after the given one.
     */
    public static DepartmentSchedulerDate getNextReservationDepartmentDate(List<DepartmentSchedulerDate> dates, Date date) {
        if (dates == null || date == null) return null;
        DepartmentSchedulerDate next = null;
        for (DepartmentSchedulerDate item : dates) {
            // Dates equal to the given one are skipped. On ties, the first in list order is kept.
            if (item.date != null && item.date.after(date) && (next == null || item.date.before(next.date))) next = item;
        }
        return next;
    }

    public static boolean checkOrganizationCampaignValidity(OrganizationCampaign campaign, Date date) {
        if (campaign == null || date == null) return false;
        // A null start or end leaves that side open; a date equal to a bound still passes.
        if (campaign.startDate != null && date.before(campaign.startDate)) return false;
        if (campaign.endDate != null && date.after(campaign.endDate)) return false;
        // The campaign's own availability check is the last gate.
        return campaign.checkAvailabilities(date);
    }

    public static boolean checkProductAvailability(List<ArticleCategory> categories, ArticleCategory category) {
        return checkProductAvailability(categories, category, null);
    }

    /**
     * True when the category and its ancestors are available at the date (now when null).
     */
    public static boolean checkProductAvailability(List<ArticleCategory> categories, ArticleCategory category, Date date) {
        // A null date means now.
        return getUnavailableCategory(categories, category, date != null ? date : new Date()) == null;
    }

    public static String getProductAvailabilityText(List<ArticleCategory> categories, ArticleCategory category) {
        return getProductAvailabilityText(categories, category, null);
    }

    public static String getProductAvailabilityText(List<ArticleCategory> categories, ArticleCategory category, Date date) {
        Date at = date != null ? date : new Date();
        ArticleCategory unavailable = getUnavailableCategory(categories, category, at);
        if (unavailable == null) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(at);
        // The ranges come from the first category up the chain that blocks the product. The first
        // range that has not ended yet must start later, since the product is blocked at this
        // moment.
        for (DateRange range : generateDateRangeByAvailabilities(cal, unavailable.availability)) {
            if (range.endDate.after(at)) {
                // "today" when the range starts on the same calendar date, otherwise the weekday
                // name in the default locale. For example, at Monday 10:00 with a Monday
                // 12:00–15:00 range, it gives "Available today between 12:00 - 15:00".
                return "Available " + (formatDate(range.startDate, "dd.MM.yyyy").equals(formatDate(at, "dd.MM.yyyy")) ? "today" : formatDate(range.startDate, "EEEE"))
                        + " between " + formatDate(range.startDate, "HH:mm") + " - " + formatDate(range.endDate, "HH:mm");
            }
        }
        // Reached when no range in the eight-day window ends after the moment.
        return "The product is no longer available";
    }

    private static ArticleCategory getUnavailableCategory(List<ArticleCategory> categories, ArticleCategory category, Date date) {
        // The category is looked up by ID in the tree to use the tree's copy and its parent link.
        // The given object is used when the ID is not found.
        ArticleCategory current = category != null ? findCategory(categories, category.articleCategoryID) : null;
        if (current == null) current = category;
        while (current != null) {
            // A category with no availability rows never blocks; the walk goes on to its parent.
            if (current.availability != null && current.availability.size() > 0 && !isAvailable(current.availability, date)) return current;
            current = current.parentArticleCategoryID != null ? findCategory(categories, current.parentArticleCategoryID) : null;
        }
        return null;
    }

    private static boolean isAvailable(List<Availability> availability, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        for (DateRange range : generateDateRangeByAvailabilities(cal, availability)) {
            // The start is inclusive and the end exclusive, so a range ending at 15:00 no longer
            // covers 15:00.
            if (!range.startDate.after(date) && range.endDate.after(date)) return true;
        }
        return false;
    }

    private static ArticleCategory findCategory(List<ArticleCategory> categories, Integer articleCategoryID) {
        if (categories == null || articleCategoryID == null) return null;
        for (ArticleCategory item : categories) {
            if (articleCategoryID.equals(item.articleCategoryID)) return item;
            // A depth-first search in which a parent is checked before its children.
            ArticleCategory child = findCategory(item.children, articleCategoryID);
            if (child != null) return child;
        }
        return null;
    }

    // ---- lookups ----

    public static int getArticleCategoryIndex(List<ArticleCategory> list, ArticleCategory item) {
        // Matches by List.indexOf, that is by the category's equals; -1 when the list is null or
        // holds no match.
        return list != null ? list.indexOf(item) : -1;
    }

    public static int getArticleCategoryIndexByID(List<ArticleCategory> list, ArticleCategory item) {
        if (list == null || item == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            // Matches by articleCategoryID instead of by object, so a different copy of the same
            // category is found.
            if (list.get(i).articleCategoryID != null && list.get(i).articleCategoryID.equals(item.articleCategoryID)) return i;
        }
        return -1;
    }

    public static Product getProductByID(List<Product> products, Integer articleID) {
        if (products == null) return null;
        for (Product item : products) {
            if (item.articleID != null && item.articleID.equals(articleID)) return item;
        }
        return null;
    }

    /**
     * With onlyRelated set, only the products of the organization; otherwise all of them.
     */
    public static List<Product> filterProducts(List<Product> products, Integer organizationID, Boolean onlyRelated) {
        List<Product> result = new ArrayList<>();
        if (products == null) return result;
        for (Product item : products) {
            Integer owner = item.organization != null ? item.organization.organizationID : null;
            // With onlyRelated null or false, every product is kept. With true, only products
            // whose organization ID equals the given one are kept, and a null organizationID
            // matches none.
            if (!Boolean.TRUE.equals(onlyRelated) || (owner != null && owner.equals(organizationID))) result.add(item);
        }
        return result;
    }

    public static OrderRequest getOrderRequest(List<OrderRequest> list, Integer articleOrderRequestID) {
        if (list == null) return null;
        for (OrderRequest item : list) {
            if (item.articleOrderRequestID != null && item.articleOrderRequestID.equals(articleOrderRequestID)) return item;
        }
        return null;
    }

    public static OrderRequest getOrderRequest(List<OrderRequest> list, String operationMode) {
        if (list == null) return null;
        for (OrderRequest item : list) {
            if (item.operationMode != null && item.operationMode.equals(operationMode)) return item;
        }
        return null;
    }

    public static OrganizationCampaign getOrganizationCampaign(List<OrganizationCampaign> list, Integer organizationCampaignID) {
        if (list == null) return null;
        for (OrganizationCampaign item : list) {
            if (item.organizationCampaignID != null && item.organizationCampaignID.equals(organizationCampaignID)) return item;
        }
        return null;
    }

    public static BottomBarButton getBottomBarByID(List<BottomBarButton> list, int buttonID) {
        if (list == null) return null;
        for (BottomBarButton item : list) {
            // The button's Integer ID is unboxed and compared as a number; buttons without an ID
            // are skipped.
            if (item.buttonID != null && item.buttonID == buttonID) return item;
        }
        return null;
    }

    public static TabType getTabType(List<TabType> list, int tabTypeID) {
        if (list == null) return null;
        for (TabType item : list) {
            if (item.tabTypeID != null && item.tabTypeID == tabTypeID) return item;
        }
        return null;
    }

    public static CommunicationType getCommunicationType(List<CommunicationType> list, Integer communicationTypeID) {
        if (list == null) return null;
        for (CommunicationType item : list) {
            if (item.communicationTypeID != null && item.communicationTypeID.equals(communicationTypeID)) return item;
        }
        return null;
    }

    public static CustomDialog getCustomDialog(List<CustomDialog> list, int code) {
        if (list == null) return null;
        for (CustomDialog item : list) {
            if (item.code == code) return item;
        }
        return null;
    }

    public static TicketMember getMember(List<TicketMember> list, Integer memberTypeID) {
        if (list == null) return null;
        for (TicketMember item : list) {
            if (item.memberType != null && item.memberType.memberTypeID != null && item.memberType.memberTypeID.equals(memberTypeID)) return item;
        }
        return null;
    }

    public static int getMemberCount(List<TicketMember> list) {
        int count = 0;
        if (list == null) return count;
        for (TicketMember item : list) {
            // Sums the counts of all members, with a null count adding 0.
            count += item.count != null ? item.count : 0;
        }
        return count;
    }

    public static int getContractPosition(List<SmartContract> list, String apiKey) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contract != null && list.get(i).contract.equals(apiKey)) return i;
        }
        return -1;
    }

    public static Country getCountryByID(List<Country> list, Integer countryID) {
        if (list == null || countryID == null) return null;
        for (Country item : list) {
            if (item.countryID == countryID) return item;
        }
        return null;
    }

    public static Country getCountryByCode(List<Country> list, String code) {
        if (list == null || code == null) return null;
        for (Country item : list) {
            // Case-insensitive, matching either the code or the region code.
            if (code.equalsIgnoreCase(item.code) || code.equalsIgnoreCase(item.regionCode)) return item;
        }
        return null;
    }

    public static Country getCountryByCallingCode(List<Country> list, String callingCode) {
        if (list == null || callingCode == null) return null;
        // "+" is stripped on both sides, so "+49" matches a stored "49" and the reverse.
        String code = callingCode.replace("+", "");
        for (Country item : list) {
            if (item.callingCode != null && item.callingCode.replace("+", "").equals(code)) return item;
        }
        return null;
    }

    /**
     * Countries whose title, code or calling code holds the key.
     */
    public static List<Country> getCountryByKey(List<Country> list, String key) {
        List<Country> result = new ArrayList<>();
        if (list == null) return result;
        // A null key becomes "". Since every text contains "", a null or empty key returns every
        // country that has any of the three fields.
        String k = key == null ? "" : key.toLowerCase();
        for (Country item : list) {
            // Title and code are compared in lower case; the calling code is compared as it is.
            if ((item.title != null && item.title.toLowerCase().contains(k)) || (item.code != null && item.code.toLowerCase().contains(k)) || (item.callingCode != null && item.callingCode.contains(k))) result.add(item);
        }
        return result;
    }

    public static List<Employee> searchEmployee(List<Employee> list, String key) {
        List<Employee> result = new ArrayList<>();
        if (list == null) return result;
        String k = key == null ? "" : key.toLowerCase();
        for (Employee i : list) {
            // The joined "first last" form lets a search that spans the space, such as "ann smi",
            // match.
            if ((i.firstName != null && i.firstName.toLowerCase().contains(k)) || (i.lastName != null && i.lastName.toLowerCase().contains(k))
                    || (i.firstName != null && i.lastName != null && (i.firstName + " " + i.lastName).toLowerCase().contains(k))
                    || (i.phone != null && i.phone.toLowerCase().contains(k)) || (i.email != null && i.email.toLowerCase().contains(k))) result.add(i);
        }
        return result;
    }

    public static String getAddressComponentName(List<AddressComponent> components, String type) {
        if (components == null) return null;
        for (AddressComponent item : components) {
            // The first component whose types include the given type; getName gives the long form
            // and getShortName the short one.
            if (item.getTypes().contains(type)) return item.getName();
        }
        return null;
    }

    public static String getAddressComponentShortName(List<AddressComponent> components, String type) {
        if (components == null) return null;
        for (AddressComponent item : components) {
            if (item.getTypes().contains(type)) return item.getShortName();
        }
        return null;
    }

    // ---- extra options ----

    public static boolean checkItemExists(List<ExtraOptions> list, ExtraOptions item) {
        if (list == null || item == null) return false;
        for (ExtraOptions o : list) {
            // Matches the same object or the same _id.
            if (o == item || (o._id != null && o._id.equals(item._id))) return true;
        }
        return false;
    }

    public static void removeItem(List<ExtraOptions> list, ExtraOptions item) {
        if (list == null || item == null) return;
        // Walks backwards so each removal does not shift the indices still to be visited; every
        // match is removed, not only the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == item || (list.get(i)._id != null && list.get(i)._id.equals(item._id))) list.remove(i);
        }
    }

    /**
     * Sets the given fields to null on the option.
     */
    public static ExtraOptions removeFields(ExtraOptions option, List<Field> fields) throws IllegalAccessException {
        if (option == null || fields == null) return option;
        for (Field field : fields) {
            // setAccessible lets private fields be written. Primitive fields are skipped because
            // setting one to null throws IllegalArgumentException.
            field.setAccessible(true);
            if (!field.getType().isPrimitive()) field.set(option, null);
        }
        return option;
    }

    // ---- text ----

    public static String kebapCase(String text) {
        if (text == null) return "";
        // Runs of anything outside a–z and 0–9 become one dash, and dashes at the edges are cut.
        // For example, " Hot & Spicy! " gives "hot-spicy".
        return text.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    public static String joinAttributes(List<Attributes> attributes) {
        StringBuilder sb = new StringBuilder();
        if (attributes == null) return "";
        for (Attributes item : attributes) {
            // Items with a null title are skipped without leaving an extra separator.
            if (item.title == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(item.title);
        }
        return sb.toString();
    }

    public static String arrayToString(List<Integer> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list == null) return "";
        for (Integer item : list) {
            // The separator goes only between items: [1, 2, 3] with "," gives "1,2,3".
            if (sb.length() > 0) sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Digits in groups of four separated by "-", e.g. "ABCD-EFGH".
     */
    public static String splitInGroups(String text) {
        if (text == null) return "";
        // Existing dashes and spaces are dropped first, so grouped input is regrouped the same
        // way; for example, "ABCD EFGH I" gives "ABCD-EFGH-I".
        String plain = text.replace("-", "").replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(plain.charAt(i));
        }
        return sb.toString();
    }

    /**
     * The number as wa.me wants it: digits only, country code first.
     */
    public static String formatPhoneForWhatsapp(String phone) {
        if (phone == null) return "";
        // Every non-digit goes, including "+". A leading "00" international prefix is then cut, so
        // "0049 170 1234567" gives "491701234567".
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.startsWith("00") ? digits.substring(2) : digits;
    }

    // ---- misc ----

    public static Float getDistance(Double latitude, Double longitude, Double toLatitude, Double toLongitude) {
        if (latitude == null || longitude == null || toLatitude == null || toLongitude == null) return null;
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into the first slot of the array.
        Location.distanceBetween(latitude, longitude, toLatitude, toLongitude, result);
        return result[0];
    }

    /**
     * Bearing from the first position to the second, in degrees.
     */
    public static double calculateAngle(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        // This is the initial great-circle bearing: atan2 gives a value from -180 to 180, and
        // adding 360 then taking the remainder maps it onto 0–360. North is 0 and due east is 90.
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    public static JSONObject convertToJSONObject(Object object) {
        try {
            // Serialized with Gson, then parsed into org.json form; a parse failure gives null.
            return new JSONObject(new Gson().toJson(object));
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<Rating> convertToRating(List<RatingType> ratingTypes) {
        List<Rating> result = new ArrayList<>();
        if (ratingTypes == null) return result;
        for (RatingType item : ratingTypes) {
            Rating rating = new Rating();
            // Only title and description are copied; the other fields of Rating keep their
            // defaults.
            rating.title = item.title;
            rating.description = item.description;
            result.add(rating);
        }
        return result;
    }

    public static TableEvent convertToTableEvent(PayloadEvent payload) {
        Gson gson = new Gson();
        // A round trip through JSON maps fields by name; payload fields that TableEvent lacks are
        // dropped.
        return gson.fromJson(gson.toJson(payload), TableEvent.class);
    }

    public static boolean objectContainField(Class cls, String fieldName) {
        // Only fields declared on the class itself are searched, not inherited ones.
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(fieldName)) return true;
        }
        return false;
    }

    /**
     * True when every required field under the view is filled: an EditText holds text, a
     * CheckBox is checked. A field counts as required when its tag is "required". The first
     * empty one gets an error shown.
     */
    public static boolean checkFieldsRequired(View view) {
        return checkFieldsRequired(view, view != null ? view.getContext() : null);
    }

    public static boolean checkFieldsRequired(View view, Context context) {
        if (view == null) return true;
        // Views that are INVISIBLE or GONE, together with everything under them, are never
        // required.
        if (view.getVisibility() != View.VISIBLE) return true;
        if (view instanceof ViewGroup) {
            boolean valid = true;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The recursive call comes before "&& valid", so every child is visited even after
                // a failure, and every empty required field gets its error, not only the first.
                valid = checkFieldsRequired(((ViewGroup) view).getChildAt(i), context) && valid;
            }
            return valid;
        }
        // Only leaf views tagged exactly "required" are checked; tags on groups are not read.
        if (!"required".equals(view.getTag())) return true;
        // The text is trimmed, so text of only spaces counts as empty.
        if (view instanceof EditText && ((EditText) view).getText().toString().trim().equals("")) {
            ((EditText) view).setError("Required");
            return false;
        }
        if (view instanceof CheckBox && !((CheckBox) view).isChecked()) {
            ((CheckBox) view).setError("Required");
            return false;
        }
        return true;
    }
}
