/*
 * Stand-in for the app's own REST API server, the one that R.string.ApiURL names (the calls of
 * api/interfaces/*Client.java). That server can't be had here, so this small replacement serves
 * the calls the app makes, on this machine, with the JSON shapes that the app's response classes
 * read. It is not the real server: its state lives in memory, loaded at start from
 * api-data.json beside it, and every answer is computed from that state and the request.
 * No SMS or e-mail leaves this machine: the codes it "sends" are kept and can be read through
 * sentCode(to).
 *
 * Run by itself (Java 17, Gson 2.8.6):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar \
 *        stubs/api-server/standin/ApiServer.java [port] [data file]
 * In tests: new ApiServer().start(port) ... stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    public static final int DEFAULT_PORT = 8089;
    static final String DATA_FILE = "api-data.json";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A handler computes the answer of one call. */
    interface Handler {
        Object handle(Request request) throws ApiError;
    }

    /** An error answer: the HTTP status, and a body {"error": status, "message": ...}. */
    static class ApiError extends Exception {
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
            body.addProperty("error", status);
            body.addProperty("message", message);
        }
    }

    /** One call as the handlers see it. */
    class Request {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        JsonObject body = new JsonObject();

        String q(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        Integer qInt(String name) {
            String value = q(name);
            return value == null ? null : Integer.valueOf(value);
        }

        Double qDouble(String name) {
            String value = q(name);
            return value == null ? null : Double.valueOf(value);
        }

        /** The signed-in user, or null for a guest; a token the server doesn't know is a 403. */
        JsonObject user() throws ApiError {
            String token = headers.get("x-access-token");
            if (token == null || token.isEmpty())
                return null;
            Integer userID = tokens.get(token);
            if (userID == null)
                throw new ApiError(403, "Your session has expired, please sign in again");
            return userByID(userID);
        }

        JsonObject signedIn() throws ApiError {
            JsonObject user = user();
            if (user == null)
                throw new ApiError(403, "Please sign in");
            return user;
        }

        JsonObject staff() throws ApiError {
            JsonObject user = signedIn();
            if (CUSTOMER_TYPES.contains(userTypeID(user)))
                throw new ApiError(401, "This needs a staff account");
            return user;
        }
    }

    static final List<Integer> CUSTOMER_TYPES = List.of(1, 10, 11);
    static final List<String> FINAL_STATUSES = List.of("Committed", "Canceled", "Rejected", "Delivered");

    final Path dataFile;
    HttpServer http;
    final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Run after each load of the data: the areas in classes of their own load and reset their state here. */
    final List<Runnable> onLoad = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    /** The voucher an order names, as the server holds it, once the user may use it at the venue (VoucherRoutes sets it). */
    interface VoucherRule {
        JsonObject voucher(JsonObject sent, JsonObject user, int organizationID) throws ApiError;
    }

    VoucherRule voucherRule;

    // State, loaded from the data file at start.
    JsonObject version, defaultLocation;
    final List<JsonObject> users = new ArrayList<>(), organizations = new ArrayList<>(),
            articles = new ArrayList<>(), promotionCategories = new ArrayList<>(), countries = new ArrayList<>(), smartContracts = new ArrayList<>(),
            notifications = new ArrayList<>();
    final Map<Integer, JsonObject> orders = new LinkedHashMap<>(), reservations = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> quickTokens = new HashMap<>();
    final Map<String, String> sentCodes = new HashMap<>();
    final Map<String, Integer> devices = new HashMap<>();
    /** The referral SMS "sent" (VoucherRoutes): phone digits -> the member code it carried. */
    final Map<String, String> referralSms = new LinkedHashMap<>();
    int nextUserID = 1000, nextOrderID = 1, nextReservationID = 1, nextDetailID = 1, nextNotificationID = 1;

    public ApiServer() {
        this(null);
    }

    /** dataFile: the JSON data file; null takes api-data.json beside this source, or from the class path. */
    public ApiServer(Path dataFile) {
        this.dataFile = dataFile;
        routes();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = new ApiServer(args.length > 1 ? Paths.get(args[1]) : null);
        server.start(port);
        System.out.println("Stand-in API server listening on http://localhost:" + server.port() + "/");
    }

    /** Loads the data and listens on localhost at the port (0: any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return port();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- The Java API that tests use ----

    /** The last code "sent" by SMS or e-mail to a phone (calling code and number, digits only), an e-mail or an account. */
    public synchronized String sentCode(String to) {
        return sentCodes.containsKey(to) ? sentCodes.get(to) : sentCodes.get(to.replaceAll("[^0-9]", ""));
    }

    /** Signs a stored user in as LoginAccount does; returns the user with its token, as the app stores it. */
    public synchronized JsonObject signIn(String account) {
        JsonObject user = userByAccount(account);
        return user == null ? null : withToken(user);
    }

    /** Sets the latest app version that GetVersion answers. */
    public synchronized void setLatestVersion(String version, String versionName, boolean forceUpdate) {
        this.version.addProperty("version", version);
        this.version.addProperty("versionName", versionName);
        this.version.addProperty("forceUpdate", forceUpdate);
    }

    /** A stored order, as GetOrder answers it; null when there is none. */
    public synchronized JsonObject order(int articleOrderRequestID) {
        JsonObject order = orders.get(articleOrderRequestID);
        return order == null ? null : order.deepCopy();
    }

    public synchronized List<JsonObject> orders() {
        List<JsonObject> list = new ArrayList<>();
        orders.values().forEach(o -> list.add(o.deepCopy()));
        return list;
    }

    /** Records a payment of the whole due amount, as only a test may (the card gateway isn't rebuilt). */
    public synchronized void markPaid(int articleOrderRequestID) {
        JsonObject order = orders.get(articleOrderRequestID);
        order.addProperty("paid", num(order, "total"));
        price(order);
    }

    /** Adds an active notification for a user, as the server does when something happens to them. */
    public synchronized void notifyUser(String account, String title) {
        addNotification(userByAccount(account).get("userID").getAsInt(), title, null);
    }

    /** The device tokens registered, with the userID each belongs to (null: a guest's device). */
    public synchronized Map<String, Integer> devices() {
        return new HashMap<>(devices);
    }

    /** The referral SMS that ReferralSMS "sent" (none leaves this machine): phone digits -> the member code. */
    public synchronized Map<String, String> referralSms() {
        return new LinkedHashMap<>(referralSms);
    }

    // ---- Serving ----

    void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String key = exchange.getRequestMethod() + " " + path;
        try {
            Handler handler = routes.get(key);
            if (handler == null)
                handler = routes.get(exchange.getRequestMethod() + " " + path.replaceAll("/\\d+(?=/|$)", "/{id}"));
            if (handler == null) {
                System.err.println("[api-server] no route for " + key + " -> 404");
                throw new ApiError(404, "Not found: " + key);
            }
            Request request = request(exchange, path);
            synchronized (this) {
                answer = handler.handle(request);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = e.body;
        } catch (RuntimeException e) {
            System.err.println("[api-server] " + key + ": " + e);
            status = 400;
            answer = new ApiError(400, "Bad request: " + e.getMessage()).body;
        }
        boolean html = answer instanceof String && ((String) answer).startsWith("<!");
        byte[] bytes = (answer instanceof JsonElement || html ? answer.toString() : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    Request request(HttpExchange exchange, String path) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = path;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    request.query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (String.valueOf(request.headers.get("content-type")).startsWith("application/x-www-form-urlencoded")) {
            for (String pair : text.split("&"))
                if (pair.indexOf('=') > 0)
                    request.body.addProperty(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        } else if (!text.isEmpty()) {
            JsonElement body = JsonParser.parseString(text);
            if (body.isJsonObject())
                request.body = body.getAsJsonObject();
        }
        return request;
    }

    // ---- The route table ----

    void routes() {
        // The areas whose routes live in classes of their own beside this one (each registers
        // its routes in this.routes and its data loading in this.onLoad):
        new DeliveryRoutes(this);
        new AccountRoutes(this);
        new VenueRoutes(this);
        new AddressBookRoutes(this);
        new PaymentRoutes(this);
        new VoucherRoutes(this);
        new NotificationRoutes(this);
        new OrderShareRoutes(this);
        new TicketRoutes(this);
        new StaffRoutes(this);
        new HistoryRoutes(this);
        new ReservationRoutes(this);
        // Start-up
        routes.put("GET android/version", this::getVersion);
        routes.put("GET smart-contract", this::getSmartContract);
        routes.put("GET smart-contracts", this::getSmartContracts);
        routes.put("DELETE user/contract", this::deleteSmartContract);
        routes.put("GET location", this::getLocation);
        routes.put("PUT user/device", this::registerDevice);
        routes.put("DELETE user/device", this::deleteDevice);
        routes.put("GET user/logout", this::logout);
        routes.put("GET user/notifications/active/count", r -> activeNotifications(r).size());
        routes.put("GET user/notifications/active", this::getActiveNotifications);
        routes.put("POST user/notification/view", this::viewNotification);
        routes.put("GET organization/list", this::getPlaces);
        routes.put("GET article/list", this::getArticles);
        routes.put("GET article/category-list", this::promotionCategories);
        routes.put("GET article/user/opened-order-requests", this::userOpenedOrders);
        // Sign-in
        routes.put("POST user/login", this::loginAccount);
        routes.put("POST security-sms", this::securitySms);
        routes.put("POST user/quick-check/phone", this::quickCheckPhone);
        routes.put("POST user/login/phone", this::loginPhone);
        routes.put("POST user/register", this::registerAccount);
        routes.put("POST user/facebook/auth", r -> socialLogin(r, "facebookID"));
        routes.put("POST user/google/auth", r -> socialLogin(r, "googleID"));
        routes.put("POST user/check/phone", this::checkPhone);
        routes.put("POST user/validate/phone", this::validatePhone);
        routes.put("POST user/check/email", this::checkEmail);
        routes.put("POST user/validate/email", this::validateEmail);
        routes.putIfAbsent("GET user", r -> publicUser(r.signedIn()));
        routes.put("POST user/change-password", this::changePassword);
        routes.put("GET countries", r -> countries);
        // Venue and ordering
        routes.put("GET organization", this::getSupplierDetails);
        routes.put("GET organization/branch/{id}", this::getBranch);
        routes.put("GET article/organization/list", this::getOrganizationArticles);
        routes.put("GET organization/campaigns", this::getCampaigns);
        routes.put("PUT article/order-request-details", this::addArticles);
        routes.put("POST article/order-request/calculate", this::calculateOrder);
        routes.put("POST article/order-request", this::createOrUpdateOrder);
        routes.put("GET article/order-request", this::getOrder);
        routes.put("GET article/user/order-request", this::getOpenOrder);
        routes.put("GET article/order-request-details", r -> orderFor(r, r.qInt("articleOrderRequestID")).get("articleOrderRequestDetails"));
        routes.put("POST article/order-request-detail", this::manageArticle);
        routes.put("DELETE article/order-request-detail", this::deleteArticle);
        routes.put("GET article/user/closed-order-requests", r -> userOrders(r, true));
        // Reservations
        routes.put("GET organization/{id}/reservations/availability", this::availability);
        routes.put("PUT organization/reservation", this::createReservation);
        routes.put("GET user/reservations", r -> reservationsOf(r, false));
        routes.put("GET organization/reservations", r -> reservationsOf(r, true));
        routes.put("GET organization/{id}/reservations", r -> reservationsOf(r, true));
        for (String[] step : new String[][]{{"accept", "Accepted"}, {"reject", "Rejected"}, {"cancel", "Canceled"}, {"commit", "Committed"}})
            routes.put("POST organization/reservation/" + step[0], r -> reservationStep(r, step[1]));
        // Staff
        routes.put("GET organization/employee-cashing-register", this::getTables);
        routes.put("GET article/grouped-order-requests", this::groupedOrders);
        routes.put("GET article/closed-order-requests", this::closedOrders);
        for (String[] step : new String[][]{{"accept", "Accepted"}, {"process", "Processing"},
                {"processed", "Processed"}, {"assign", "Assigned"}, {"pickup", "PickedUp"}, {"delivery", "Delivered"},
                {"commit", "Committed"}, {"reject", "Rejected"}, {"cancel", "Canceled"}}) {
            routes.put("POST article/order-request-details/" + step[0], r -> linesStep(r, list(r.body, "articleOrderRequestDetailIDs", true), step[1]));
            routes.put("POST article/order-request-detail/" + step[0], r -> linesStep(r, List.of(r.body.get("articleOrderRequestDetailID").getAsInt()), step[1]));
        }
        routes.putIfAbsent("POST article/commit-order-request", r -> orderStep(r, "Committed"));
        routes.put("POST article/cancel-order-request", r -> orderStep(r, "Canceled"));
    }

    // ---- Start-up ----

    Object getVersion(Request r) {
        JsonObject answer = version.deepCopy();
        answer.addProperty("appType", "android");
        return answer;
    }

    JsonObject contract(String key) throws ApiError {
        if (key == null)
            return smartContracts.get(0);
        for (JsonObject contract : smartContracts)
            if (key.equals(str(contract, "contract")))
                return contract;
        throw new ApiError(404, "Unknown smart contract " + key);
    }

    Object getSmartContract(Request r) throws ApiError {
        JsonObject contract = contract(r.q("smartContractID") != null ? r.q("smartContractID") : r.headers.get("contract")).deepCopy();
        if (contract.has("organizationID"))
            contract.add("organization", summary(organization(contract.get("organizationID").getAsInt())));
        return contract;
    }

    /** The tenants a signed-in user still has (DeleteSmartContract removes one); all of them for a guest. */
    Object getSmartContracts(Request r) throws ApiError {
        JsonObject user = r.user();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject contract : smartContracts)
            if (user == null || !user.has("removedContracts") || !user.getAsJsonArray("removedContracts").contains(contract.get("contract")))
                list.add(contract);
        return list;
    }

    Object deleteSmartContract(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject contract = contract(str(r.body, "contract"));
        if (!user.has("removedContracts"))
            user.add("removedContracts", new JsonArray());
        user.getAsJsonArray("removedContracts").add(contract.get("contract"));
        return message(str(contract, "title") + " removed");
    }

    Object getLocation(Request r) throws ApiError {
        JsonObject user = r.user();
        JsonObject location = new JsonObject();
        Double lat = r.qDouble("lat"), lon = r.qDouble("long");
        location.addProperty("lat", lat != null ? lat : num(defaultLocation, "lat"));
        location.addProperty("lon", lon != null ? lon : num(defaultLocation, "lon"));
        if (lat == null || lon == null) {
            location.add("city", defaultLocation.get("city"));
            location.add("countryCode", defaultLocation.get("countryCode"));
        }
        if (r.q("deviceToken") != null)
            devices.put(r.q("deviceToken"), user == null ? null : user.get("userID").getAsInt());
        if (user != null && lat != null && lon != null)
            user.add("location", geo(lat, lon));
        return location;
    }

    Object registerDevice(Request r) throws ApiError {
        String token = str(r.body, "deviceToken");
        if (token == null)
            throw new ApiError(400, "deviceToken is missing");
        JsonObject user = r.user();
        devices.put(token, user == null ? null : user.get("userID").getAsInt());
        return message("Device registered");
    }

    Object deleteDevice(Request r) throws ApiError {
        if (!devices.containsKey(str(r.body, "deviceToken")))
            throw new ApiError(404, "Device not registered");
        devices.remove(str(r.body, "deviceToken"));
        return message("Device deleted");
    }

    Object logout(Request r) throws ApiError {
        int userID = r.signedIn().get("userID").getAsInt();
        tokens.remove(r.headers.get("x-access-token"));
        devices.replaceAll((device, id) -> id != null && id == userID ? null : id);
        return message("Signed out");
    }

    List<JsonObject> activeNotifications(Request r) throws ApiError {
        JsonObject user = r.user();
        List<JsonObject> list = new ArrayList<>();
        if (user != null)
            for (JsonObject n : notifications)
                if (n.get("userID").getAsInt() == user.get("userID").getAsInt() && !n.get("isViewed").getAsBoolean()
                        && (r.q("event") == null || r.q("event").equals(str(n, "event"))))
                    list.add(n);
        return list;
    }

    Object getActiveNotifications(Request r) throws ApiError {
        return page(activeNotifications(r), r);
    }

    Object viewNotification(Request r) throws ApiError {
        r.signedIn();
        for (JsonObject n : activeNotifications(r))
            if (r.body.has("userNotificationID") && n.get("userNotificationID").equals(r.body.get("userNotificationID")))
                n.addProperty("isViewed", true);
        return message("Viewed");
    }

    void addNotification(int userID, String title, Integer orderID) {
        JsonObject n = new JsonObject();
        n.addProperty("userNotificationID", nextNotificationID++);
        n.addProperty("userID", userID);
        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        n.add("payload", payload);
        n.addProperty("message", title);
        n.addProperty("isViewed", false);
        n.addProperty("timeStamp", date(new Date()));
        if (orderID != null)
            n.addProperty("articleOrderRequestID", orderID);
        notifications.add(n);
    }

    /** Organizations of a category near a point, filtered by key word and country, nearest first. */
    Object getPlaces(Request r) {
        Double lat = r.qDouble("lat"), lon = r.qDouble("long");
        Integer distance = r.qInt("distance"), category = r.qInt("category");
        String key = r.q("key"), country = r.q("countryCode");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject org : organizations) {
            JsonObject place = summary(org);
            if (lat != null && lon != null)
                place.addProperty("distance", km(org, lat, lon) * 1000);
            if (category != null && category != 0 && org.has("organizationCategory")
                    && org.getAsJsonObject("organizationCategory").get("organizationCategoryID").getAsInt() != category)
                continue;
            if (key != null && !matches(org, key, "title", "subtitle", "description", "city", "category"))
                continue;
            if (country != null && !country.equalsIgnoreCase(str(org, "countryCode")))
                continue;
            if (!VenueRoutes.hasAttributes(org, r))
                continue;
            if (distance != null && distance > 0 && lat != null && lon != null && km(org, lat, lon) > distance)
                continue;
            found.add(place);
        }
        found.sort((a, b) -> Float.compare(a.has("distance") ? a.get("distance").getAsFloat() : 0,
                b.has("distance") ? b.get("distance").getAsFloat() : 0));
        return page(found, r);
    }

    /** Articles of all venues: a promotion category, discounted only, near a point, or matching a search. */
    Object getArticles(Request r) {
        Double lat = r.qDouble("lat"), lon = r.qDouble("long");
        Integer distance = r.qInt("distance"), promotionCategory = r.qInt("promotionCategory");
        boolean promotion = "true".equals(r.q("promotion"));
        String filter = r.q("filter");
        Double priceFrom = r.qDouble("priceFrom"), priceTo = r.qDouble("priceTo");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject article : articles) {
            JsonObject org = organization(article.get("organizationID").getAsInt());
            if (promotionCategory != null && promotionCategory != 0 && !promotionCategory.equals(intOr(article, "promotionCategoryID", null)))
                continue;
            if (promotion && !article.has("discount"))
                continue;
            // 0,0 is the app's "no location yet"
            if (distance != null && distance > 0 && lat != null && lon != null && (lat != 0 || lon != 0) && km(org, lat, lon) > distance)
                continue;
            if (filter != null && !matches(article, filter, "title", "description", "detail"))
                continue;
            float price = num(article, "price");
            if ((priceFrom != null && price < priceFrom) || (priceTo != null && price > priceTo))
                continue;
            JsonObject view = articleView(article);
            if (lat != null && lon != null)
                view.getAsJsonObject("organization").addProperty("distance", km(org, lat, lon) * 1000);
            found.add(view);
        }
        return page(found, r);
    }

    /** The promotion categories that have articles in venues of the organization category asked for. */
    Object promotionCategories(Request r) {
        Integer category = r.qInt("category");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject promotionCategory : promotionCategories)
            for (JsonObject article : articles) {
                JsonObject org = organization(article.get("organizationID").getAsInt());
                if (promotionCategory.get("articleCategoryID").equals(article.get("promotionCategoryID")) && (category == null
                        || org.getAsJsonObject("organizationCategory").get("organizationCategoryID").getAsInt() == category)) {
                    found.add(promotionCategory);
                    break;
                }
            }
        return found;
    }

    Object userOpenedOrders(Request r) throws ApiError {
        JsonObject user = r.user();
        List<JsonObject> list = new ArrayList<>();
        if (user != null)
            for (JsonObject order : orders.values())
                if (order.get("userID").getAsInt() == user.get("userID").getAsInt() && !isFinal(order)
                        && (r.qInt("organizationID") == null || r.qInt("organizationID") == orgID(order)))
                    list.add(order);
        return list;
    }

    // ---- Sign-in ----

    Object loginAccount(Request r) throws ApiError {
        JsonObject user = userByAccount(str(r.body, "account"));
        if (user == null || !password(user).equals(decrypt(str(r.body, "password"))))
            throw new ApiError(401, "Wrong account or password");
        if (bool(user, "smsVerification")) {
            String code = sentCodes.get(str(user, "account"));
            if (code == null || !code.equals(str(r.body, "smsCode"))) {
                ApiError error = new ApiError(498, "Type the code we sent you by SMS");
                error.body.addProperty("account", str(user, "account"));
                error.body.addProperty("smsVerification", true);
                throw error;
            }
        }
        if (bool(user, "twoFA") && !AccountRoutes.keyRight(user, str(r.body, "key"))) {
            ApiError error = new ApiError(499, "Type the key your authenticator shows");
            error.body.addProperty("account", str(user, "account"));
            error.body.addProperty("twoFA", true);
            throw error;
        }
        if (bool(user, "smsVerification"))
            sentCodes.remove(str(user, "account"));
        return withToken(user);
    }

    Object securitySms(Request r) throws ApiError {
        JsonObject user = userByAccount(str(r.body, "account"));
        if (user == null)
            throw new ApiError(404, "No account " + str(r.body, "account"));
        sendCode(str(user, "account"));
        return message("SMS sent");
    }

    /** Sends a code to the phone and hands back a one-time token that LoginPhone must carry. */
    Object quickCheckPhone(Request r) throws ApiError {
        String phone = phoneKey(r.body);
        String token = newToken();
        quickTokens.put(token, phone);
        sendCode(phone);
        JsonObject answer = message("Code sent");
        answer.addProperty("payload", token);
        return answer;
    }

    /** Signs in by phone with the quick token and the code; a phone with no account gets a new customer. */
    Object loginPhone(Request r) throws ApiError {
        JsonObject formattedPhone = obj(r.body, "formattedPhone");
        String phone = phoneKey(formattedPhone);
        String token = r.headers.get("x-access-token");
        if (token == null || !phone.equals(quickTokens.get(token)))
            throw new ApiError(403, "Ask for a code first");
        checkCode(phone, str(formattedPhone, "verificationCode"));
        quickTokens.remove(token);
        JsonObject user = userByPhone(phone);
        if (user == null) {
            user = newUser(null, null);
            user.addProperty("phone", str(formattedPhone, "phone"));
        }
        JsonObject valid = formattedPhone.deepCopy();
        valid.remove("verificationCode");
        valid.addProperty("isValid", true);
        user.add("formattedPhone", valid);
        return withToken(user);
    }

    Object registerAccount(Request r) throws ApiError {
        String account = str(r.body, "account");
        String password = decrypt(str(r.body, "password"));
        if (account == null || account.isBlank() || password == null || password.isEmpty())
            throw new ApiError(400, "Account and password are required");
        if (userByAccount(account) != null)
            throw new ApiError(409, "An account " + account + " already exists");
        JsonObject formattedPhone = obj(r.body, "formattedPhone");
        if (formattedPhone != null && userByPhone(phoneKey(formattedPhone)) != null)
            throw new ApiError(409, "This phone number belongs to another account");
        JsonObject user = newUser(account, password);
        for (String field : new String[]{"firstName", "lastName", "email", "phone", "referralCode"})
            if (r.body.has(field))
                user.add(field, r.body.get(field));
        if (formattedPhone != null) {
            formattedPhone.addProperty("isValid", false);
            user.add("formattedPhone", formattedPhone);
        }
        return withToken(user);
    }

    /**
     * Facebook and Google sign-in: their services aren't rebuilt, so the id and e-mail that the
     * client hands the app are taken as given; a new one becomes a customer.
     */
    Object socialLogin(Request r, String idField) throws ApiError {
        if (str(r.body, "userID") == null && str(r.body, "code") != null && str(r.body, "code").split("\\.").length == 3)
            idToken(r.body);
        String id = str(r.body, "userID"), email = str(r.body, "email");
        if (id == null || str(r.body, "code") == null)
            throw new ApiError(400, "The sign-in was not completed");
        JsonObject user = null;
        for (JsonObject candidate : users)
            if (id.equals(str(candidate, idField)))
                user = candidate;
        if (user == null)
            user = userByAccount(email);
        if (user == null) {
            user = newUser(email, null);
            user.addProperty("email", email);
            String name = str(r.body, "name");
            user.addProperty("firstName", str(r.body, "firstName") != null ? str(r.body, "firstName") : name == null ? null : name.split(" ")[0]);
            user.addProperty("lastName", str(r.body, "lastName") != null ? str(r.body, "lastName") : name == null || !name.contains(" ") ? null : name.substring(name.indexOf(' ') + 1));
        }
        user.addProperty(idField, id);
        return withToken(user);
    }

    /** Google hands the app only an ID token (a JWT); its claims name the account (the signature can't be checked here). */
    static void idToken(JsonObject body) throws ApiError {
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(body.get("code").getAsString().split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String[] claim : new String[][]{{"sub", "userID"}, {"email", "email"}, {"name", "name"}, {"given_name", "firstName"}, {"family_name", "lastName"}})
                if (claims.has(claim[0]))
                    body.add(claim[1], claims.get(claim[0]));
        } catch (RuntimeException e) {
            throw new ApiError(401, "The sign-in token is not valid");
        }
    }

    Object checkPhone(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String phone = phoneKey(r.body);
        JsonObject owner = userByPhone(phone);
        if (owner != null && owner != user)
            throw new ApiError(409, "This phone number belongs to another account");
        sendCode(phone);
        return message("Code sent");
    }

    Object validatePhone(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String phone = phoneKey(r.body);
        checkCode(phone, str(r.body, "verificationCode"));
        JsonObject valid = r.body.deepCopy();
        valid.remove("verificationCode");
        valid.addProperty("isValid", true);
        user.add("formattedPhone", valid);
        user.add("phone", r.body.get("phone"));
        JsonObject answer = message("Phone number validated");
        answer.add("payload", valid);
        return answer;
    }

    Object checkEmail(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String email = str(r.body, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ApiError(400, "Type a valid e-mail address");
        JsonObject owner = userByAccount(email);
        if (owner != null && owner != user)
            throw new ApiError(409, "This e-mail belongs to another account");
        sendCode(email);
        return message("Code sent");
    }

    Object validateEmail(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String email = str(r.body, "email");
        checkCode(email, str(r.body, "verificationCode"));
        user.addProperty("email", email);
        JsonObject payload = new JsonObject();
        payload.addProperty("email", email);
        payload.addProperty("isValid", true);
        JsonObject answer = message("E-mail validated");
        answer.add("payload", payload);
        return answer;
    }

    Object changePassword(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        if (!password(user).equals(decrypt(str(r.body, "currentPassword"))))
            throw new ApiError(400, "The current password is not right");
        String password = decrypt(str(r.body, "newPassword"));
        if (password == null || password.isEmpty() || password.startsWith("\u0000"))
            throw new ApiError(400, "Type a new password");
        user.addProperty("password", password);
        return message("Password changed");
    }

    void sendCode(String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        sentCodes.put(to, code);
        System.err.println("[api-server] code sent to " + to);
    }

    void checkCode(String to, String code) throws ApiError {
        if (code == null || !code.equals(sentCodes.get(to)))
            throw new ApiError(400, "The code is not right");
        sentCodes.remove(to);
    }

    // ---- Venue ----

    Object getSupplierDetails(Request r) throws ApiError {
        JsonObject org = organization(r.qInt("organizationID"));
        if (org == null)
            throw new ApiError(404, "No organization " + r.q("organizationID"));
        JsonObject answer = org.deepCopy();
        answer.remove("departments");
        return answer;
    }

    /** A table's branch: the table with its venue; a table another guest orders at comes with a dialog. */
    Object getBranch(Request r) throws ApiError {
        int unitID = Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1));
        JsonObject user = r.user();
        for (JsonObject org : organizations)
            for (JsonObject department : list(org, "departments"))
                for (JsonObject table : list(department, "tables"))
                    if (table.get("organizationID").getAsInt() == unitID || department.get("organizationID").getAsInt() == unitID) {
                        boolean isTable = table.get("organizationID").getAsInt() == unitID;
                        JsonObject branch = (isTable ? table : department).deepCopy();
                        branch.remove("tables");
                        branch.addProperty("mainOrganizationID", org.get("organizationID").getAsInt());
                        for (String field : new String[]{"currency", "currencyCode", "paymentTypes", "properties", "logo", "location"})
                            if (org.has(field))
                                branch.add(field, org.get(field));
                        JsonObject answer = new JsonObject();
                        answer.add("payload", branch);
                        JsonObject open = isTable ? openOrderAt(unitID) : null;
                        if (open != null)
                            branch.addProperty("articleOrderRequestID", open.get("articleOrderRequestID").getAsInt());
                        if (open != null && (user == null || open.get("userID").getAsInt() != user.get("userID").getAsInt())) {
                            JsonObject dialog = new JsonObject();
                            dialog.addProperty("code", 2);
                            dialog.addProperty("title", str(table, "title") + " has an open order");
                            dialog.addProperty("message", "Ask to join the bill of order #" + open.get("articleOrderRequestID").getAsInt() + "?");
                            dialog.addProperty("positiveButton", "Join");
                            dialog.addProperty("negativeButton", "Cancel");
                            answer.add("dialog", dialog);
                        } else if (!isTable && obj(obj(org, "properties"), "ticket") != null) {
                            // A department's code at a venue that takes tickets offers the guest a ticket there.
                            JsonObject dialog = new JsonObject();
                            dialog.addProperty("code", 22);
                            dialog.addProperty("title", str(org, "title") + " takes tickets");
                            dialog.addProperty("message", "Ask for a place at " + str(department, "title") + "?");
                            dialog.addProperty("positiveButton", "Take a ticket");
                            dialog.addProperty("negativeButton", "Cancel");
                            answer.add("dialog", dialog);
                        }
                        return answer;
                    }
        throw new ApiError(404, "No table or department " + unitID);
    }

    Object getOrganizationArticles(Request r) throws ApiError {
        int orgID = r.qInt("organizationID");
        if (organization(orgID) == null)
            throw new ApiError(404, "No organization " + orgID);
        Integer type = r.qInt("articleTypeID");
        // A category asks for the articles of its whole branch of the venue's category tree (the menu's entry point, e.g. 6, for all).
        List<Integer> branch = VenueRoutes.branch(list(organization(orgID), "articleCategories"), r.qInt("category"));
        String mode = r.q("operationMode");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject article : articles) {
            if (article.get("organizationID").getAsInt() != orgID || !bool(article, "isActive"))
                continue;
            if (branch != null && !branch.contains(intOr(obj(article, "articleCategory"), "articleCategoryID", null)))
                continue;
            if (type != null && !type.equals(intOr(obj(article, "articleType"), "articleTypeID", null)))
                continue;
            if (mode != null && article.has("operationModes") && !hasMode(list(article, "operationModes"), mode))
                continue;
            found.add(articleView(article));
        }
        return found;
    }

    Object getCampaigns(Request r) throws ApiError {
        JsonObject org = organization(r.qInt("organizationID"));
        if (org == null)
            throw new ApiError(404, "No organization " + r.q("organizationID"));
        Integer type = r.qInt("organizationCampaignTypeID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject campaign : list(org, "organizationCampaigns"))
            if ((type == null || type.equals(intOr(obj(campaign, "organizationCampaignType"), "organizationCampaignTypeID", null)))
                    && (r.q("isActive") == null || Boolean.parseBoolean(r.q("isActive")) == bool(campaign, "isActive")))
                found.add(campaign);
        return found;
    }

    // ---- Orders ----

    /** Adds the basket's lines to an open order of the caller. */
    Object addArticles(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject order = orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        if (isFinal(order))
            throw new ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " is closed");
        for (JsonObject requested : list(r.body, "articleOrderRequestDetails")) {
            JsonObject line = line(requested, orgID(order), user, str(order, "operationMode"));
            line.addProperty("articleOrderRequestDetailID", nextDetailID++);
            line.add("articleOrderRequestID", order.get("articleOrderRequestID"));
            order.getAsJsonArray("articleOrderRequestDetails").add(line);
        }
        price(order);
        JsonObject answer = message("Added");
        answer.add("payload", order);
        return answer;
    }

    Object calculateOrder(Request r) throws ApiError {
        JsonObject user = r.user();
        JsonObject order = buildOrder(r.body, user);
        if (r.body.has("articleOrderRequestID")) // items priced for an order that stands
            order.add("articleOrderRequestID", r.body.get("articleOrderRequestID"));
        if ("Shipping".equals(str(order, "operationMode"))) { // with its delivery's cost, as creating it adds
            DeliveryRoutes.deliveryInfo(order).add("deliveryCost", obj((JsonObject) routes.get("POST delivery/compute-price").handle(r), "payload").get("deliveryCost"));
            price(order);
        }
        JsonObject answer = new JsonObject();
        answer.add("payload", order);
        return answer;
    }

    /** CreateOrder and UpdateOrder share the path: a body with an articleOrderRequestID updates that order. */
    Object createOrUpdateOrder(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer id = intOr(r.body, "articleOrderRequestID", null);
        JsonObject answer = new JsonObject();
        if (id != null) {
            JsonObject order = orderFor(r, id);
            if (isFinal(order))
                throw new ApiError(409, "Order #" + id + " is closed");
            for (String field : new String[]{"detail", "extraInfo", "dueDate", "deliveryAddress", "contactInfo", "billingInfo", "tip", "notify"})
                if (r.body.has(field))
                    order.add(field, field.equals("dueDate") ? date(r.body.get(field)) : r.body.get(field));
            if (r.body.has("discount")) {
                if (CUSTOMER_TYPES.contains(userTypeID(user)))
                    throw new ApiError(401, "Only staff give discounts");
                order.add("discount", r.body.get("discount"));
            }
            if (r.body.has("operationMode") && !r.body.get("operationMode").isJsonNull())
                order.add("operationMode", r.body.get("operationMode"));
            if (obj(r.body, "voucher") != null && obj(r.body, "voucher").has("voucherID"))
                order.add("voucher", voucherRule.voucher(obj(r.body, "voucher"), user, orgID(order)));
            price(order);
            answer.add("payload", order);
            return answer;
        }
        // A booking's order is made once: a later CreateOrder for the booking answers that order.
        JsonObject booking = reservations.get(intOr(r.body, "reservationID", -1));
        if (booking != null && booking.has("articleOrderRequestID")) {
            answer.add("payload", orderFor(r, booking.get("articleOrderRequestID").getAsInt()));
            return answer;
        }
        JsonObject order = buildOrder(r.body, user);
        if (list(order, "articleOrderRequestDetails").isEmpty())
            throw new ApiError(400, "The basket is empty");
        JsonObject rules = modeProperties(organization(orgID(order)), str(order, "operationMode"));
        float amount = num(order, "amount");
        if (rules != null && obj(rules, "minOrderAmount") != null && amount < num(obj(rules, "minOrderAmount"), "value"))
            throw new ApiError(400, "The least order for " + str(order, "operationMode") + " is " + num(obj(rules, "minOrderAmount"), "value"));
        if (rules != null && obj(rules, "maxOrderAmount") != null && amount > num(obj(rules, "maxOrderAmount"), "value"))
            throw new ApiError(400, "The most for one " + str(order, "operationMode") + " order is " + num(obj(rules, "maxOrderAmount"), "value"));
        JsonObject table = order.has("departmentID") ? openOrderAt(order.get("departmentID").getAsInt()) : null;
        if (table != null && table.get("userID").getAsInt() != user.get("userID").getAsInt()) {
            throw new ApiError(409, "This table has an open order");
        }
        int orderID = nextOrderID++;
        order.addProperty("articleOrderRequestID", orderID);
        for (JsonElement line : order.getAsJsonArray("articleOrderRequestDetails")) {
            line.getAsJsonObject().addProperty("articleOrderRequestDetailID", nextDetailID++);
            line.getAsJsonObject().addProperty("articleOrderRequestID", orderID);
        }
        order.add("status", status("Pending"));
        order.add("orderStatus", status("Pending"));
        JsonArray history = new JsonArray();
        history.add(status("Pending"));
        order.add("statusHistory", history);
        order.addProperty("isFinalStatus", false);
        order.addProperty("timeStamp", date(new Date()));
        orders.put(orderID, order);
        if (booking != null) {
            booking.addProperty("articleOrderRequestID", orderID);
            order.add("reservationID", booking.get("reservationID"));
        }
        price(order);
        answer.add("payload", order);
        JsonObject dialog = new JsonObject();
        dialog.addProperty("code", 1);
        dialog.addProperty("title", "Order sent");
        dialog.addProperty("message", "Order #" + orderID + " was sent to " + str(order.getAsJsonObject("organization"), "title"));
        dialog.addProperty("positiveButton", "OK");
        answer.add("dialog", dialog);
        return answer;
    }

    /** Builds a priced order from a request body: venue, table, operation mode, lines from the stored articles. */
    JsonObject buildOrder(JsonObject body, JsonObject user) throws ApiError {
        JsonObject requested = obj(body, "organization");
        Integer orgID = requested != null ? intOr(requested, "organizationID", null) : null;
        JsonObject department = obj(body, "department");
        Integer departmentID = department != null ? intOr(department, "organizationID", null) : intOr(body, "departmentID", null);
        if (orgID == null && departmentID != null)
            orgID = venueOf(departmentID);
        JsonObject org = orgID == null ? null : organization(orgID);
        if (org == null)
            throw new ApiError(404, "No organization " + orgID);
        String mode = str(body, "operationMode");
        JsonObject modes = obj(obj(org, "properties"), "operationMode");
        // a pre-order (a reservation's or a ticket's items) is taken whatever modes the venue offers
        if (mode != null && !mode.equals("Pre-order") && modes != null && modes.has("value") && !modes.getAsJsonArray("value").contains(new JsonPrimitive(mode)))
            throw new ApiError(400, str(org, "title") + " doesn't take " + mode + " orders");
        JsonObject order = new JsonObject();
        order.add("organization", summary(org));
        if (departmentID != null) {
            if (!orgID.equals(venueOf(departmentID)))
                throw new ApiError(404, "No table " + departmentID + " at " + str(org, "title"));
            order.addProperty("departmentID", departmentID);
            order.add("department", unit(departmentID));
        }
        order.addProperty("operationMode", mode);
        JsonObject rules = modeProperties(org, mode);
        for (String time : new String[]{"executionTime", "pickupTime", "deliveryTime"})
            if (rules != null && obj(rules, time) != null)
                order.addProperty("executionTime", intOr(obj(rules, time), "value", 0));
        if (user != null) {
            order.addProperty("userID", user.get("userID").getAsInt());
            order.add("user", summaryUser(user));
        }
        for (String field : new String[]{"detail", "extraInfo", "dueDate", "deliveryAddress", "pickupAddress", "contactInfo", "billingInfo", "tip", "appType", "ticketID", "salesPartner"})
            if (body.has(field))
                order.add(field, field.equals("dueDate") ? date(body.get(field)) : body.get(field));
        if (body.has("discount") && user != null && !CUSTOMER_TYPES.contains(userTypeID(user)))
            order.add("discount", body.get("discount"));
        order.add("currency", org.get("currency"));
        order.addProperty("paid", 0);
        if (obj(body, "voucher") != null && obj(body, "voucher").has("voucherID"))
            order.add("voucher", voucherRule.voucher(obj(body, "voucher"), user, orgID));
        JsonArray lines = new JsonArray();
        for (JsonObject requestedLine : list(body, "articleOrderRequestDetails"))
            lines.add(line(requestedLine, orgID, user, mode));
        order.add("articleOrderRequestDetails", lines);
        price(order);
        return order;
    }

    /** One order line from the stored article: its price, the chosen extra options and the article's discount. */
    JsonObject line(JsonObject requested, int orgID, JsonObject user, String mode) throws ApiError {
        JsonObject requestedArticle = obj(requested, "article");
        Integer articleID = requestedArticle != null ? intOr(requestedArticle, "articleID", null) : null;
        JsonObject article = articleID == null ? null : article(articleID);
        if (article == null || article.get("organizationID").getAsInt() != orgID)
            throw new ApiError(404, "No article " + articleID + " at this venue");
        if (!bool(article, "isActive"))
            throw new ApiError(400, str(article, "title") + " is not available");
        int quantity = intOr(requested, "quantity", 1);
        if (quantity < 1)
            throw new ApiError(400, "The quantity must be at least 1");
        JsonObject line = new JsonObject();
        line.add("article", articleView(article));
        line.addProperty("quantity", quantity);
        line.addProperty("organizationID", orgID);
        line.addProperty("userID", user == null ? 0 : user.get("userID").getAsInt());
        line.addProperty("operationMode", mode);
        if (requested.has("detail"))
            line.add("detail", requested.get("detail"));
        JsonArray chosen = new JsonArray();
        for (JsonObject option : list(requested, "extraOptions"))
            chosen.add(chooseOptions(option, list(article, "extraOptions")));
        line.add("extraOptions", chosen);
        if (requested.has("discount") && user != null && !CUSTOMER_TYPES.contains(userTypeID(user)))
            line.add("discount", requested.get("discount"));
        else if (article.has("discount"))
            line.add("discount", article.get("discount").deepCopy());
        line.add("status", status("Pending"));
        line.add("currency", article.get("currency"));
        return line;
    }

    /** Copies a chosen option tree, each chosen value taking title and price from the article's own options. */
    JsonObject chooseOptions(JsonObject option, List<JsonObject> offered) throws ApiError {
        JsonObject group = findOption(offered, str(option, "_id"));
        if (group == null)
            throw new ApiError(400, "Unknown extra option " + str(option, "_id"));
        JsonObject copy = group.deepCopy();
        copy.remove("children");
        copy.remove("value");
        JsonArray values = new JsonArray();
        for (JsonObject value : list(option, "value")) {
            JsonObject stored = findOption(list(group, "children"), str(value, "_id"));
            if (stored == null)
                throw new ApiError(400, "Unknown choice " + str(value, "_id") + " in " + str(group, "title"));
            JsonObject chosen = stored.deepCopy();
            chosen.remove("children");
            chosen.addProperty("quantity", intOr(value, "quantity", 1));
            values.add(chosen);
        }
        Integer min = intOr(group, "min", null), max = intOr(group, "max", null);
        if ((min != null && values.size() < min) || (max != null && max > 0 && values.size() > max))
            throw new ApiError(400, "Choose " + (min != null ? min : 0) + " to " + max + " in " + str(group, "title"));
        copy.add("value", values);
        JsonArray children = new JsonArray();
        for (JsonObject child : list(option, "children"))
            if (child.has("value"))
                children.add(chooseOptions(child, list(group, "children")));
        copy.add("children", children);
        return copy;
    }

    JsonObject findOption(List<JsonObject> options, String id) {
        for (JsonObject option : options) {
            if (id != null && id.equals(str(option, "_id")))
                return option;
            JsonObject found = findOption(list(option, "children"), id);
            if (found != null)
                return found;
        }
        return null;
    }

    float optionsPrice(List<JsonObject> options) {
        float sum = 0;
        for (JsonObject option : options) {
            if ("option".equals(str(option, "type")))
                for (JsonObject value : list(option, "value"))
                    sum += num(value, "referencePrice") * intOr(value, "quantity", 1);
            sum += optionsPrice(list(option, "children"));
        }
        return sum;
    }

    /**
     * Prices an order the way the app's entities read it: a line's amount is quantity × (reference
     * price + chosen options), less its discount; the order's amount is the sum of the line amounts, its
     * total the sum of the line totals less the order discount, plus extra charges; due is total less paid.
     */
    void price(JsonObject order) {
        float amount = 0, linesTotal = 0;
        for (JsonObject line : list(order, "articleOrderRequestDetails")) {
            if (line.has("status") && List.of("Canceled", "Rejected").contains(str(obj(line, "status"), "code")))
                continue;
            float unit = num(obj(line, "article"), "referencePrice") + optionsPrice(list(line, "extraOptions"));
            float lineAmount = round(unit * line.get("quantity").getAsInt());
            line.addProperty("price", round(unit));
            line.addProperty("amount", lineAmount);
            float discount = discount(obj(line, "discount"), lineAmount);
            float charges = 0;
            for (JsonObject charge : list(line, "extraCharges"))
                if (!bool(charge, "isSplit"))
                    charges += num(charge, "amount");
            line.addProperty("total", round(lineAmount - discount + charges));
            amount += lineAmount;
            linesTotal += lineAmount - discount + charges;
        }
        float discount = discount(obj(order, "discount"), linesTotal);
        order.add("extraCharges", extraCharges(order, linesTotal - discount));
        float charges = 0;
        for (JsonObject charge : list(order, "extraCharges"))
            charges += num(charge, "amount");
        float total = round(linesTotal - discount + charges);
        JsonObject voucher = obj(order, "voucher");
        if (voucher != null) {
            voucher.addProperty("paid", Math.min(total, discount(voucher, total)));
            total = round(total - num(voucher, "paid"));
        }
        order.addProperty("amount", round(amount));
        order.addProperty("total", total);
        float paid = order.has("paid") ? num(order, "paid") : 0;
        order.addProperty("dueAmount", round(Math.max(0, total - paid)));
    }

    /**
     * The venue's extra charges for the order's operation mode (a delivery fee, say): a Value
     * charge adds its value, a Percent one that share of the subtotal; a charge with a valueLimit
     * applies only to subtotals within it. A Shipping order's delivery cost is one too.
     */
    JsonArray extraCharges(JsonObject order, float subtotal) {
        JsonArray charges = new JsonArray();
        JsonObject cost = obj(obj(order, "deliveryInfo"), "deliveryCost");
        if (cost != null && "Shipping".equals(str(order, "operationMode")))
            charges.add(JsonParser.parseString("{\"title\":\"Delivery\",\"amount\":" + num(cost, "amount") + "}"));
        JsonObject org = organization(orgID(order));
        for (JsonObject byMode : list(obj(obj(org, "properties"), "operationMode"), "extraCharges")) {
            if (!String.valueOf(str(byMode, "operationMode")).equals(str(order, "operationMode")))
                continue;
            for (JsonObject service : list(byMode, "services")) {
                JsonObject limit = obj(service, "valueLimit");
                if (limit != null && ((limit.has("min") && subtotal < num(limit, "min")) || (limit.has("max") && subtotal > num(limit, "max"))))
                    continue;
                float value = num(service, "value");
                JsonObject charge = new JsonObject();
                charge.add("extraChargeID", service.get("extraChargeID"));
                charge.add("title", service.get("title"));
                charge.addProperty("amount", round("Percent".equals(str(obj(service, "valueType"), "code")) ? subtotal * value / 100f : value));
                charge.addProperty("isSplit", bool(service, "isSplit"));
                charges.add(charge);
            }
        }
        return charges;
    }

    /** The venue's settings for an operation mode (execution time, least order...), or null. */
    JsonObject modeProperties(JsonObject org, String mode) {
        for (JsonObject byMode : list(obj(obj(org, "properties"), "operationMode"), "properties"))
            if (mode != null && mode.equals(str(byMode, "operationMode")))
                return obj(byMode, "properties");
        return null;
    }

    /** A discount's amount on a total: Percent takes that share, Value that sum; the amount is written back. */
    float discount(JsonObject discount, float total) {
        if (discount == null)
            return 0;
        String type = str(obj(discount, "valueType"), "code");
        float value = num(discount, "value"), amount = discount.has("amount") ? num(discount, "amount") : 0;
        if ("Percent".equals(type))
            amount = round(total * value / 100f);
        else if ("Value".equals(type))
            amount = round(value);
        discount.addProperty("amount", amount);
        return amount;
    }

    Object getOrder(Request r) throws ApiError {
        return orderFor(r, r.qInt("articleOrderRequestID"));
    }

    /** An order that the caller may see: its own, or one of the venue the staff member works for. */
    JsonObject orderFor(Request r, Integer id) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject order = id == null ? null : orders.get(id);
        if (order == null)
            throw new ApiError(404, "No order " + id);
        boolean own = order.get("userID").getAsInt() == user.get("userID").getAsInt() || OrderShareRoutes.isIn(order, "participants", user);
        if (!own && (CUSTOMER_TYPES.contains(userTypeID(user)) || orgID(order) != intOr(user, "organizationID", -1)))
            throw new ApiError(401, "Order " + id + " belongs to someone else");
        return order;
    }

    Object getOpenOrder(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        for (JsonObject order : orders.values())
            if (order.get("userID").getAsInt() == user.get("userID").getAsInt() && !isFinal(order)
                    && (r.qInt("organizationID") == null || r.qInt("organizationID") == orgID(order)))
                return order;
        return new JsonObject();
    }

    /** Adds a line to an order (no articleOrderRequestDetailID) or changes one: quantity, options, discount. */
    Object manageArticle(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer detailID = intOr(r.body, "articleOrderRequestDetailID", null);
        JsonObject order = detailID != null ? orderOfLine(r, detailID) : orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        if (isFinal(order))
            throw new ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " is closed");
        JsonObject line;
        if (detailID == null) {
            line = line(r.body, orgID(order), user, str(order, "operationMode"));
            line.addProperty("articleOrderRequestDetailID", nextDetailID++);
            line.addProperty("articleOrderRequestID", order.get("articleOrderRequestID").getAsInt());
            order.getAsJsonArray("articleOrderRequestDetails").add(line);
        } else {
            line = lineOf(order, detailID);
            if (r.body.has("quantity")) {
                if (r.body.get("quantity").getAsInt() < 1)
                    throw new ApiError(400, "The quantity must be at least 1");
                line.add("quantity", r.body.get("quantity"));
            }
            if (r.body.has("detail"))
                line.add("detail", r.body.get("detail"));
            if (r.body.has("discount")) {
                if (CUSTOMER_TYPES.contains(userTypeID(user)))
                    throw new ApiError(401, "Only staff give discounts");
                line.add("discount", r.body.get("discount"));
            }
        }
        price(order);
        JsonObject answer = message("Saved");
        answer.add("payload", order);
        return answer;
    }

    Object deleteArticle(Request r) throws ApiError {
        int detailID = r.body.get("articleOrderRequestDetailID").getAsInt();
        JsonObject order = orderOfLine(r, detailID);
        if (isFinal(order))
            throw new ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " is closed");
        JsonObject line = lineOf(order, detailID);
        if (!"Pending".equals(str(obj(line, "status"), "code")) && CUSTOMER_TYPES.contains(userTypeID(r.signedIn())))
            throw new ApiError(409, str(obj(line, "article"), "title") + " is already being prepared");
        order.getAsJsonArray("articleOrderRequestDetails").remove(line);
        price(order);
        return message("Deleted");
    }

    JsonObject orderOfLine(Request r, int detailID) throws ApiError {
        for (JsonObject order : orders.values())
            if (lineOf(order, detailID) != null)
                return orderFor(r, order.get("articleOrderRequestID").getAsInt());
        throw new ApiError(404, "No order line " + detailID);
    }

    JsonObject lineOf(JsonObject order, int detailID) {
        for (JsonObject line : list(order, "articleOrderRequestDetails"))
            if (line.get("articleOrderRequestDetailID").getAsInt() == detailID)
                return line;
        return null;
    }

    Object userOrders(Request r, boolean closed) throws ApiError {
        JsonObject user = r.signedIn();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject order : orders.values())
            if (order.get("userID").getAsInt() == user.get("userID").getAsInt() && isFinal(order) == closed)
                list.add(order);
        return page(list, r);
    }

    // ---- Reservations ----

    static final long SLOT = 30 * 60_000L, STAY = 2 * 60 * 60_000L;

    /**
     * A venue's departments on a day (date: epoch seconds), each with the half-hour slots of its
     * opening hours where a stay of two hours still fits: availableDates those with room for the
     * party (capacity: seats left, count: seats booked), blockedDates those without.
     */
    Object availability(Request r) throws ApiError {
        JsonObject org = organization(Integer.valueOf(r.path.split("/")[1]));
        if (org == null)
            throw new ApiError(404, "No organization " + r.path.split("/")[1]);
        long day = r.q("date") == null ? System.currentTimeMillis() : Long.parseLong(r.q("date")) * 1000;
        int party = r.qInt("capacity") == null ? 1 : r.qInt("capacity");
        List<String> wanted = r.q("departmentIDs") == null ? null : List.of(r.q("departmentIDs").split(","));
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(day);
        int weekDay = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        long midnight = calendar.getTimeInMillis();
        JsonObject scheduler = summary(org);
        JsonArray departments = new JsonArray();
        for (JsonObject department : list(org, "departments")) {
            if (wanted != null && !wanted.contains(department.get("organizationID").getAsString()))
                continue;
            JsonObject row = withoutTables(department);
            int capacity = capacity(department);
            row.addProperty("capacity", capacity);
            JsonArray available = new JsonArray(), blocked = new JsonArray();
            for (JsonObject hours : list(org, "openingHours")) {
                if (hours.get("day").getAsInt() != weekDay)
                    continue;
                long open = midnight + minutes(str(hours, "startHour")) * 60_000L, close = midnight + minutes(str(hours, "endHour")) * 60_000L;
                for (long start = open; start + STAY <= close; start += SLOT) {
                    int booked = booked(department.get("organizationID").getAsInt(), start, start + STAY, null);
                    JsonObject slot = new JsonObject();
                    slot.addProperty("date", date(new Date(start)));
                    slot.addProperty("isHidden", start < System.currentTimeMillis());
                    slot.addProperty("count", booked);
                    slot.addProperty("capacity", capacity);
                    (capacity - booked >= party ? available : blocked).add(slot);
                }
            }
            row.add("availableDates", available);
            row.add("blockedDates", blocked);
            departments.add(row);
        }
        scheduler.add("departments", departments);
        return List.of(scheduler);
    }

    static int minutes(String hhmm) {
        int value = Integer.parseInt(hhmm);
        return value / 100 * 60 + value % 100;
    }

    static int capacity(JsonObject department) {
        if (department.has("capacity"))
            return department.get("capacity").getAsInt();
        int seats = 0;
        for (JsonObject table : list(department, "tables"))
            seats += intOr(table, "capacity", 0);
        return seats;
    }

    /** Seats booked in a department by reservations still standing that overlap [start, end). */
    int booked(int departmentID, long start, long end, Integer except) {
        int seats = 0;
        for (JsonObject reservation : reservations.values())
            if (departmentID == intOr(obj(reservation, "department"), "organizationID", -1)
                    && !List.of("Canceled", "Rejected").contains(str(obj(reservation, "status"), "code"))
                    && !Integer.valueOf(reservation.get("reservationID").getAsInt()).equals(except)
                    && millis(reservation, "startDate") < end && millis(reservation, "endDate") > start)
                seats += reservation.get("count").getAsInt();
        return seats;
    }

    static long millis(JsonObject object, String field) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
            return format.parse(date(object.get(field)).getAsString()).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException(field + " is not a date");
        }
    }

    /** Books a party into a department's slot if the seats are there; a customer's request waits for the venue to accept it. */
    Object createReservation(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer departmentID = intOr(obj(r.body, "department"), "organizationID", null);
        Integer orgID = departmentID == null ? null : venueOf(departmentID);
        if (orgID == null)
            throw new ApiError(404, "No department " + departmentID);
        JsonObject department = null;
        for (JsonObject d : list(organization(orgID), "departments"))
            if (d.get("organizationID").getAsInt() == departmentID)
                department = d;
        int count = intOr(r.body, "count", 1);
        if (count < 1)
            throw new ApiError(400, "Book for at least one person");
        JsonObject reservation = new JsonObject();
        reservation.add("startDate", date(r.body.get("startDate")));
        long start = millis(reservation, "startDate");
        reservation.add("endDate", r.body.has("endDate") && !r.body.get("endDate").isJsonNull() ? date(r.body.get("endDate")) : new JsonPrimitive(date(new Date(start + STAY))));
        if (millis(reservation, "endDate") <= start)
            throw new ApiError(400, "The reservation ends before it starts");
        if (department == null || booked(departmentID, start, millis(reservation, "endDate"), null) + count > capacity(department))
            throw new ApiError(409, "No room for " + count + " at that time");
        // Items pre-ordered with the booking are priced as a Pre-order (a booking's own operation mode);
        // without items the booking's amount is the department's minimum that the app sends.
        JsonObject preOrder = r.body.deepCopy();
        preOrder.addProperty("operationMode", "Pre-order");
        preOrder = buildOrder(preOrder, user);
        int id = nextReservationID++;
        reservation.addProperty("reservationID", id);
        reservation.addProperty("count", count);
        reservation.addProperty("userID", user.get("userID").getAsInt());
        reservation.add("user", summaryUser(user));
        reservation.add("organization", summary(organization(orgID)));
        reservation.add("department", withoutTables(department));
        for (String field : new String[]{"detail", "contact", "reservationType", "reservationTypeID", "paymentType", "amount"})
            if (r.body.has(field))
                reservation.add(field, r.body.get(field));
        for (String field : new String[]{"articleOrderRequestDetails", "total", "currency"})
            reservation.add(field, preOrder.get(field));
        if (!list(preOrder, "articleOrderRequestDetails").isEmpty())
            reservation.add("amount", preOrder.get("amount"));
        reservation.add("status", status(CUSTOMER_TYPES.contains(userTypeID(user)) ? "Requested" : "Accepted"));
        reservations.put(id, reservation);
        JsonObject answer = message("Reservation #" + id + " saved");
        answer.add("payload", reservation);
        return answer;
    }

    Object reservationsOf(Request r, boolean venue) throws ApiError {
        JsonObject user = venue ? r.staff() : r.signedIn();
        String statuses = r.q("statusIDs") != null ? r.q("statusIDs") : r.q("status"); // the staff's list asks for one status
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject reservation : reservations.values())
            if ((venue ? orgID(reservation) == intOr(user, "organizationID", -1)
                    : reservation.get("userID").getAsInt() == user.get("userID").getAsInt())
                    && (statuses == null || List.of(statuses.split(",")).contains(obj(reservation, "status").get("statusID").getAsString()))
                    && within(reservation, r))
                found.add(reservation);
        return page(found, r);
    }

    /** Whether a reservation or ticket (ending at its endDate, else two hours after its start) overlaps the request's startDate–endDate (epoch seconds), where given. */
    static boolean within(JsonObject item, Request r) {
        long start = millis(item, "startDate"), end = item.has("endDate") && !item.get("endDate").isJsonNull() ? millis(item, "endDate") : start + STAY;
        return (r.q("startDate") == null || end > Long.parseLong(r.q("startDate")) * 1000)
                && (r.q("endDate") == null || start < Long.parseLong(r.q("endDate")) * 1000);
    }

    /** Accept, reject and commit are the venue's; the guest may cancel their own. */
    Object reservationStep(Request r, String to) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject reservation = reservations.get(intOr(r.body, "reservationID", -1));
        if (reservation == null)
            throw new ApiError(404, "No reservation " + r.body.get("reservationID"));
        boolean own = reservation.get("userID").getAsInt() == user.get("userID").getAsInt();
        boolean staff = !CUSTOMER_TYPES.contains(userTypeID(user)) && orgID(reservation) == intOr(user, "organizationID", -1);
        if (!staff && !(own && to.equals("Canceled")))
            throw new ApiError(401, "Only the venue can do that");
        String from = str(obj(reservation, "status"), "code");
        if (List.of("Canceled", "Rejected", "Committed").contains(from) || (to.equals("Committed") && !from.equals("Accepted")))
            throw new ApiError(409, "Reservation #" + reservation.get("reservationID").getAsInt() + " can't go from " + from + " to " + to);
        reservation.add("status", status(to));
        if (r.body.has("reason"))
            reservation.add("reason", r.body.get("reason"));
        if (!own)
            addNotification(reservation.get("userID").getAsInt(), "Reservation #" + reservation.get("reservationID").getAsInt() + ": " + to, null);
        JsonObject answer = message("Reservation " + to);
        answer.add("payload", reservation);
        return answer;
    }

    // ---- Staff ----

    /**
     * Order statuses move forward only: Pending → Accepted → Processing → Processed (→ Assigned →
     * PickedUp → Delivered) → Committed; Rejected or Canceled before Committed. A line steps only
     * along its venue's status relations for its operation mode, where the venue has them; it may
     * be committed (served at the table, TableDetail's Confirm), canceled or rejected from any
     * open status.
     */
    static final List<String> STEPS = List.of("Pending", "Accepted", "Processing", "Processed", "Assigned", "PickedUp", "Delivered", "Committed");

    /** Closes or cancels a whole order (CommitOrder, CancelOrder): its open lines move with it. */
    Object orderStep(Request r, String to) throws ApiError {
        JsonObject user = r.staff();
        Integer id = intOr(r.body, "articleOrderRequestID", null);
        JsonObject order = orderFor(r, id);
        move(order, to);
        for (JsonObject line : list(order, "articleOrderRequestDetails"))
            if (!FINAL_STATUSES.contains(str(obj(line, "status"), "code")))
                line.add("status", status(to));
        if (r.body.has("paymentType"))
            order.add("paymentType", r.body.get("paymentType"));
        if (order.get("userID").getAsInt() != user.get("userID").getAsInt())
            addNotification(order.get("userID").getAsInt(), "Order #" + id + ": " + to, id);
        price(order);
        JsonObject answer = message("Order #" + id + " is " + to);
        answer.add("payload", order);
        return answer;
    }

    /**
     * Moves order lines to a status (a line already there stays; one refused line moves none);
     * each order then takes the least advanced status of its lines still active (Canceled or
     * Rejected when none is); with all of them committed only its status says so (orderStatus
     * stays open until the order is committed).
     */
    Object linesStep(Request r, List<Integer> detailIDs, String to) throws ApiError {
        JsonObject user = r.staff();
        if (detailIDs.isEmpty())
            throw new ApiError(400, "No order lines given");
        List<JsonObject> changed = new ArrayList<>(), moved = new ArrayList<>();
        for (int detailID : detailIDs) {
            JsonObject order = orderOfLine(r, detailID);
            JsonObject line = lineOf(order, detailID);
            String from = str(obj(line, "status"), "code");
            if (from.equals(to))
                continue;
            if (!canMove(from, to) || !related(order, from, to))
                throw new ApiError(409, str(obj(line, "article"), "title") + " can't go from " + from + " to " + to);
            moved.add(line);
            if (!changed.contains(order))
                changed.add(order);
        }
        for (JsonObject line : moved)
            line.add("status", status(to));
        JsonObject payload = new JsonObject();
        for (JsonObject order : changed) {
            String least = to;
            int leastStep = Integer.MAX_VALUE;
            for (JsonObject line : list(order, "articleOrderRequestDetails")) {
                int step = STEPS.indexOf(str(obj(line, "status"), "code"));
                if (step >= 0 && step < leastStep) {
                    leastStep = step;
                    least = STEPS.get(step);
                }
            }
            if (!order.has("responsibleUser"))
                order.add("responsibleUser", summaryUser(user));
            String at = str(obj(order, "orderStatus"), "code");
            if (least.equals("Committed")) // served: the order stays open until it is committed with its payment
                order.add("status", status(least));
            else if (!least.equals(at) && canMove(at, least)) {
                move(order, least);
                if (order.get("userID").getAsInt() != user.get("userID").getAsInt())
                    addNotification(order.get("userID").getAsInt(), "Order #" + order.get("articleOrderRequestID").getAsInt() + ": " + least, order.get("articleOrderRequestID").getAsInt());
            }
            price(order);
            payload.addProperty("articleOrderID", String.valueOf(order.get("articleOrderRequestID").getAsInt()));
        }
        JsonObject answer = message(detailIDs.size() + " line(s) " + to);
        answer.add("payload", payload);
        return answer;
    }

    boolean canMove(String from, String to) {
        if (FINAL_STATUSES.contains(from))
            return false;
        if (to.equals("Canceled") || to.equals("Rejected"))
            return true;
        return STEPS.indexOf(to) > STEPS.indexOf(from);
    }

    /** Whether the venue's status relations for the order's operation mode let a line go from one status to another. */
    boolean related(JsonObject order, String from, String to) {
        if (to.equals("Committed") || to.equals("Canceled") || to.equals("Rejected"))
            return true;
        JsonObject modes = obj(obj(organization(orgID(order)), "properties"), "operationMode");
        for (JsonObject dependency : list(modes, "statusDependencies"))
            if (String.valueOf(str(order, "operationMode")).equals(str(dependency, "operationMode"))) {
                for (JsonObject relation : list(dependency, "statuses"))
                    if (from.equals(str(obj(relation, "fromStatus"), "code")) && to.equals(str(obj(relation, "toStatus"), "code")))
                        return true;
                return false;
            }
        return true;
    }

    void move(JsonObject order, String to) throws ApiError {
        String from = str(obj(order, "orderStatus"), "code");
        if (!canMove(from, to))
            throw new ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " can't go from " + from + " to " + to);
        order.add("status", status(to));
        order.add("orderStatus", status(to));
        order.getAsJsonArray("statusHistory").add(status(to));
        order.addProperty("isFinalStatus", FINAL_STATUSES.contains(to));
    }

    /** The tables of the staff member's venue, each with its open order's amounts. */
    Object getTables(Request r) throws ApiError {
        JsonObject user = r.staff();
        JsonObject org = organization(intOr(user, "organizationID", -1));
        if (org == null)
            throw new ApiError(404, "No venue for this account");
        List<JsonObject> tables = new ArrayList<>();
        for (JsonObject department : list(org, "departments"))
            for (JsonObject table : list(department, "tables")) {
                JsonObject row = new JsonObject();
                int id = table.get("organizationID").getAsInt();
                row.addProperty("id", id);
                row.addProperty("title", str(table, "title"));
                row.addProperty("organizationID", org.get("organizationID").getAsInt());
                row.addProperty("organizationTitle", str(org, "title"));
                row.add("organizationType", table.get("organizationType"));
                row.add("currency", org.get("currency"));
                row.add("currencyCode", org.get("currencyCode"));
                if (obj(obj(org, "properties"), "operationMode").getAsJsonArray("value").contains(new JsonPrimitive("Order")))
                    row.add("properties", JsonParser.parseString("{\"operationMode\":{\"value\":[\"Order\"]}}"));
                JsonObject open = openOrderAt(id);
                if (open != null) {
                    row.add("articleOrderRequestID", open.get("articleOrderRequestID"));
                    row.add("amount", open.get("amount"));
                    row.add("total", open.get("total"));
                    row.add("discount", open.get("discount"));
                    row.add("firstName", obj(open, "user") != null ? obj(open, "user").get("firstName") : null);
                }
                tables.add(row);
            }
        return tables;
    }

    /** The venue's open orders, filtered by status, operation mode, department or a search, with counts per status. */
    Object groupedOrders(Request r) throws ApiError {
        JsonObject user = r.staff();
        Integer statusID = r.qInt("statusID"), departmentID = r.qInt("departmentID"), id = r.qInt("articleOrderRequestID");
        String mode = r.q("operationMode"), filter = r.q("filter");
        List<JsonObject> found = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>(), modes = new LinkedHashMap<>();
        for (JsonObject order : orders.values()) {
            if (orgID(order) != intOr(user, "organizationID", -1) || (id == null && isFinal(order)) || (id != null && !id.equals(intOr(order, "articleOrderRequestID", null))))
                continue;
            if ((departmentID != null && !departmentID.equals(intOr(order, "departmentID", null))) || (mode != null && !mode.equals(str(order, "operationMode"))))
                continue;
            if (filter != null && !(String.valueOf(order.get("articleOrderRequestID")).equals(filter)
                    || matches(obj(order, "user"), filter, "firstName", "lastName") || matches(obj(order, "department"), filter, "title")))
                continue;
            counts.merge(obj(order, "status").get("statusID").getAsInt() + "", 1, Integer::sum);
            if (str(order, "operationMode") != null)
                modes.merge(str(order, "operationMode") + "|" + obj(order, "status").get("statusID").getAsInt(), 1, Integer::sum);
            if (statusID == null || statusID == obj(order, "status").get("statusID").getAsInt())
                found.add(order);
        }
        JsonObject pageInfo = new JsonObject();
        JsonArray statuses = new JsonArray(), byMode = new JsonArray(), modeTotals = new JsonArray();
        counts.forEach((status, count) -> statuses.add(GSON.toJsonTree(Map.of("statusID", Integer.valueOf(status), "totalItems", count))));
        Map<String, Integer> perMode = new LinkedHashMap<>();
        modes.forEach((key, count) -> {
            String[] parts = key.split("\\|");
            byMode.add(GSON.toJsonTree(Map.of("operationMode", parts[0], "statusID", Integer.valueOf(parts[1]), "totalItems", count)));
            perMode.merge(parts[0], count, Integer::sum);
        });
        perMode.forEach((operationMode, count) -> modeTotals.add(GSON.toJsonTree(Map.of("operationMode", operationMode, "totalItems", count))));
        pageInfo.add("statuses", statuses);
        pageInfo.add("operationModes", modeTotals);
        pageInfo.add("operationModeAndStatus", byMode);
        pageInfo.addProperty("totalItem", found.size());
        JsonObject answer = new JsonObject();
        answer.add("data", GSON.toJsonTree(page(found, r)));
        answer.add("pageInfo", pageInfo);
        return answer;
    }

    /** The closed orders of the staff member's venue; assignedOrders: only those the caller delivered. */
    Object closedOrders(Request r) throws ApiError {
        JsonObject user = r.staff();
        Integer statusID = r.qInt("statusID"), departmentID = r.qInt("departmentID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : orders.values())
            if (isFinal(order) && orgID(order) == intOr(user, "organizationID", -1)
                    && (statusID == null || statusID == obj(order, "status").get("statusID").getAsInt())
                    && (departmentID == null || departmentID.equals(intOr(order, "departmentID", null)))
                    && (!"true".equals(r.q("assignedOrders")) || intOr(obj(obj(obj(order, "deliveryInfo"), "assignOrder"), "user"), "userID", -1) == user.get("userID").getAsInt()))
                found.add(order);
        return page(found, r);
    }

    // ---- State helpers ----

    /** A data file of the server: beside the data file given (else in stubs/api-server), or from the class path. */
    JsonObject data(String name) {
        Path path = dataFile != null ? dataFile.resolveSibling(name) : Paths.get("stubs/api-server/" + name);
        try (InputStream in = Files.exists(path) ? Files.newInputStream(path) : ApiServer.class.getResourceAsStream("/" + name)) {
            if (in == null)
                throw new IOException("No data file " + path + " nor /" + name + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void load() throws IOException {
        JsonObject data = data(dataFile != null ? dataFile.getFileName().toString() : DATA_FILE);
        version = data.getAsJsonObject("version");
        defaultLocation = data.getAsJsonObject("defaultLocation");
        for (Object[] part : new Object[][]{{users, "users"}, {organizations, "organizations"}, {articles, "articles"}, {promotionCategories, "promotionCategories"},
                {countries, "countries"}, {smartContracts, "smartContracts"}, {notifications, "notifications"}}) {
            @SuppressWarnings("unchecked") List<JsonObject> target = (List<JsonObject>) part[0];
            target.clear();
            target.addAll(list(data, (String) part[1]));
        }
        orders.clear();
        reservations.clear();
        tokens.clear();
        quickTokens.clear();
        sentCodes.clear();
        devices.clear();
        for (JsonObject user : users)
            nextUserID = Math.max(nextUserID, user.get("userID").getAsInt() + 1);
        nextNotificationID = notifications.size() + 1;
        // Each load starts the ids afresh (start loads again while it waits for the port).
        nextOrderID = nextReservationID = nextDetailID = 1;
        onLoad.forEach(Runnable::run);
    }

    JsonObject userByID(int id) {
        for (JsonObject user : users)
            if (user.get("userID").getAsInt() == id)
                return user;
        return null;
    }

    JsonObject userByAccount(String account) {
        if (account != null)
            for (JsonObject user : users)
                if (account.equalsIgnoreCase(str(user, "account")) || account.equalsIgnoreCase(str(user, "email")))
                    return user;
        return null;
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject user : users)
            if (user.has("formattedPhone") && phone.equals(phoneKey(obj(user, "formattedPhone"))))
                return user;
        return null;
    }

    JsonObject newUser(String account, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("userID", nextUserID++);
        user.addProperty("account", account);
        user.addProperty("password", password);
        JsonObject type = new JsonObject();
        type.addProperty("userTypeID", 1);
        type.addProperty("code", "User");
        type.addProperty("title", "Customer");
        user.add("userType", type);
        user.addProperty("hasCompanies", false);
        users.add(user);
        return user;
    }

    JsonObject withToken(JsonObject user) {
        String token = newToken();
        tokens.put(token, user.get("userID").getAsInt());
        JsonObject answer = publicUser(user);
        answer.addProperty("token", token);
        return answer;
    }

    JsonObject publicUser(JsonObject user) {
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        if (user.has("organizationID")) {
            JsonObject venue = organization(user.get("organizationID").getAsInt()).deepCopy();
            venue.remove("departments");
            answer.add("supplier", venue); // as GET organization gives it: staff screens read its menu
        }
        return answer;
    }

    JsonObject summaryUser(JsonObject user) {
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"userID", "firstName", "lastName", "email", "phone", "formattedPhone"})
            if (user.has(field))
                answer.add(field, user.get(field));
        return answer;
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    String password(JsonObject user) {
        return str(user, "password") == null ? "" : str(user, "password");
    }

    /** The app sends passwords AES-encrypted with its fixed key (api/Encrypt); this reads them back. */
    static String decrypt(String sent) {
        if (sent == null)
            return null;
        try {
            byte[] key = "8080808080808080".getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "\u0000" + sent;
        }
    }

    /** The app's encryption of a password, for callers of this server that sign in as the app does. */
    public static String encrypt(String password) {
        try {
            byte[] key = "8080808080808080".getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String phoneKey(JsonObject phone) {
        String calling = str(phone, "callingCode"), number = str(phone, "phone");
        return ((calling == null ? "" : calling) + (number == null ? "" : number)).replaceAll("[^0-9]", "");
    }

    JsonObject organization(Integer id) {
        if (id != null)
            for (JsonObject org : organizations)
                if (org.get("organizationID").getAsInt() == id)
                    return org;
        return null;
    }

    /** The venue that a department or table belongs to, or the venue itself. */
    Integer venueOf(int unitID) {
        for (JsonObject org : organizations) {
            if (org.get("organizationID").getAsInt() == unitID)
                return unitID;
            for (JsonObject department : list(org, "departments")) {
                if (department.get("organizationID").getAsInt() == unitID)
                    return org.get("organizationID").getAsInt();
                for (JsonObject table : list(department, "tables"))
                    if (table.get("organizationID").getAsInt() == unitID)
                        return org.get("organizationID").getAsInt();
            }
        }
        return null;
    }

    JsonObject unit(int unitID) {
        for (JsonObject org : organizations)
            for (JsonObject department : list(org, "departments")) {
                if (department.get("organizationID").getAsInt() == unitID)
                    return withoutTables(department);
                for (JsonObject table : list(department, "tables"))
                    if (table.get("organizationID").getAsInt() == unitID)
                        return table.deepCopy();
            }
        return summary(organization(unitID));
    }

    JsonObject withoutTables(JsonObject department) {
        JsonObject copy = department.deepCopy();
        copy.remove("tables");
        return copy;
    }

    JsonObject openOrderAt(int tableID) {
        for (JsonObject order : orders.values())
            if (!isFinal(order) && Integer.valueOf(tableID).equals(intOr(order, "departmentID", null)))
                return order;
        return null;
    }

    /** An organization as lists show it: without its menu, departments and opening hours. */
    JsonObject summary(JsonObject org) {
        JsonObject copy = org.deepCopy();
        for (String field : new String[]{"departments", "articleCategories", "paymentTypes"})
            copy.remove(field);
        return copy;
    }

    JsonObject article(int id) {
        for (JsonObject article : articles)
            if (article.get("articleID").getAsInt() == id)
                return article;
        return null;
    }

    JsonObject articleView(JsonObject article) {
        JsonObject copy = article.deepCopy();
        JsonObject org = organization(article.get("organizationID").getAsInt());
        JsonObject owner = new JsonObject();
        for (String field : new String[]{"organizationID", "title", "logo", "currencyCode", "location"})
            owner.add(field, org.get(field));
        copy.add("organization", owner);
        copy.add("currency", org.get("currency"));
        return copy;
    }

    static boolean hasMode(List<JsonObject> modes, String mode) {
        for (JsonObject m : modes)
            if (mode.equals(str(m, "code")))
                return true;
        return false;
    }

    static int orgID(JsonObject order) {
        return order.getAsJsonObject("organization").get("organizationID").getAsInt();
    }

    /** Whether an order (by its own status, not its lines') or a reservation is closed. */
    static boolean isFinal(JsonObject order) {
        return FINAL_STATUSES.contains(str(obj(order, order.has("orderStatus") ? "orderStatus" : "status"), "code"));
    }

    static int userTypeID(JsonObject user) {
        return intOr(obj(user, "userType"), "userTypeID", 1);
    }

    /** Status ids as the app reads them: the order of api/enums/StatusEnum, from 1. */
    static final List<String> STATUS_CODES = List.of("Pending", "Canceled", "Committed", "Approved", "Unverified",
            "Verified", "Processing", "Waiting", "Initialized", "Rejected", "Declined", "Failed", "Collected", "Requested",
            "Accepted", "Suspended", "Taken", "Processed", "Received", "PickedUp", "Delivered", "Delivery", "Pickup",
            "Assign", "Assigned", "Online", "Offline", "Busy", "Valid", "Invalid", "Created", "Boarded");

    static JsonObject status(String code) {
        JsonObject status = new JsonObject();
        status.addProperty("statusID", STATUS_CODES.indexOf(code) + 1);
        status.addProperty("code", code);
        status.addProperty("title", code);
        status.addProperty("timeStamp", date(new Date()));
        return status;
    }

    static JsonObject geo(double lat, double lon) {
        JsonObject location = new JsonObject();
        location.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(lon);
        coordinates.add(lat);
        location.add("coordinates", coordinates);
        return location;
    }

    /** Great-circle distance in km from a point to an organization (GeoJSON: longitude first). */
    static float km(JsonObject org, double lat, double lon) {
        JsonArray c = org.getAsJsonObject("location").getAsJsonArray("coordinates");
        double lat2 = Math.toRadians(c.get(1).getAsDouble()), lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1, dLon = Math.toRadians(c.get(0).getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return round((float) (6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
    }

    static boolean matches(JsonObject object, String key, String... fields) {
        if (object == null)
            return false;
        for (String field : fields)
            if (str(object, field) != null && str(object, field).toLowerCase().contains(key.toLowerCase()))
                return true;
        return false;
    }

    static List<JsonObject> page(List<JsonObject> all, Request r) {
        Integer take = r.qInt("take"), skip = r.qInt("skip");
        int from = Math.min(all.size(), skip == null ? 0 : skip);
        int to = take == null || take <= 0 ? all.size() : Math.min(all.size(), from + take);
        return all.subList(from, to);
    }

    static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 0);
        answer.addProperty("message", text);
        return answer;
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A date the app sent, read in the forms its Gson writes (epoch milliseconds, ISO with or
     * without a zone, or Gson's default "MMM d, yyyy h:mm:ss a"), answered as ISO UTC.
     */
    static JsonElement date(JsonElement sent) {
        if (sent == null || !sent.isJsonPrimitive())
            return sent;
        if (sent.getAsJsonPrimitive().isNumber())
            return new JsonPrimitive(date(new Date(sent.getAsLong())));
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssX", "MMM d, yyyy h:mm:ss a"})
            try {
                return new JsonPrimitive(date(new SimpleDateFormat(pattern, java.util.Locale.US).parse(sent.getAsString())));
            } catch (java.text.ParseException ignored) {
            }
        return sent;
    }

    static float round(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /** A QR code of the text, size × size pixels, as the data URI of a PNG (what the app's image views load). */
    static String qrPng(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(JsonObject object, String field) {
        return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : null;
    }

    static float num(JsonObject object, String field) {
        return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsFloat() : 0f;
    }

    static boolean bool(JsonObject object, String field) {
        return object != null && object.has(field) && object.get(field).isJsonPrimitive() && object.get(field).getAsBoolean();
    }

    static Integer intOr(JsonObject object, String field, Integer fallback) {
        return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? (Integer) object.get(field).getAsInt() : fallback;
    }

    static JsonObject obj(JsonObject object, String field) {
        return object != null && object.has(field) && object.get(field).isJsonObject() ? object.getAsJsonObject(field) : null;
    }

    static List<Integer> list(JsonObject object, String field, boolean ids) {
        List<Integer> list = new ArrayList<>();
        if (object != null && object.has(field) && object.get(field).isJsonArray())
            for (JsonElement element : object.getAsJsonArray(field))
                list.add(element.getAsInt());
        return list;
    }

    static List<JsonObject> list(JsonObject object, String field) {
        List<JsonObject> list = new ArrayList<>();
        if (object != null && object.has(field) && object.get(field).isJsonArray())
            for (JsonElement element : object.getAsJsonArray(field))
                if (element.isJsonObject())
                    list.add(element.getAsJsonObject());
        return list;
    }
}
