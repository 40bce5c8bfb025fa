/*
 * Stand-in server routes of the staff screens: the venue's waiter calls, the guest's
 * call to the waiter that raises them, a table's QR code, moving an order to another table or
 * operation mode, replacing an order line, the departments a staff member serves. Loads the venue
 * status relations (api-data-staff.json) into each venue's operation-mode properties.
 */
package standin;

import static standin.ApiServer.intOr;
import static standin.ApiServer.isFinal;
import static standin.ApiServer.list;
import static standin.ApiServer.message;
import static standin.ApiServer.obj;
import static standin.ApiServer.orgID;
import static standin.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.ApiServer.ApiError;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


class StaffRoutes {
    final ApiServer server;

    StaffRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.routes.put("GET organization/notifications/active", r -> ApiServer.page(venueCalls(r), r));
        server.routes.put("POST organization/notification/view", r -> view(r, List.of(intOr(r.body, "userNotificationID", -1))));
        server.routes.put("POST organization/notifications/view", r -> view(r, r.body.has("userNotificationIDs") && r.body.get("userNotificationIDs").isJsonArray() ? list(r.body, "userNotificationIDs", true) : null));
        server.routes.put("POST organization/waiter-confirmation", this::confirmWaiter);
        // The venue's staff are also told one by one (VenueRoutes, registered before).
        ApiServer.Handler staffNotices = server.routes.get("POST organization/call-waiter");
        server.routes.put("POST organization/call-waiter", r -> {
            if (staffNotices == null)
                return callWaiter(r);
            Object answer = staffNotices.handle(r);
            try {
                callWaiter(r);
            } catch (ApiError notForTheList) {
                // a call that names no venue reaches the staff one by one only
            }
            return answer;
        });
        server.routes.put("POST qrcode", this::qrCode);
        server.routes.put("GET article/received-order-request-details", r -> server.routes.get("GET article/order-request-details").handle(r));
        server.routes.put("POST article/order-request/change-department", this::changeTable);
        server.routes.put("POST article/order-request/operation-mode", this::changeMode);
        server.routes.put("POST article/order-request-detail/replace", this::replaceLine);
        server.routes.put("GET organization/employee-descendents", this::departments);
    }

    /** Each venue's operation-mode properties get the status relations of api-data-staff.json. */
    void load() {
        JsonObject data = server.data("api-data-staff.json");
        for (JsonObject org : server.organizations)
            if (obj(obj(org, "properties"), "operationMode") != null)
                obj(obj(org, "properties"), "operationMode").add("statusDependencies", data.get("statusDependencies").deepCopy());
    }

    /** The staff member's venue's waiter calls not yet seen, of an event and notification type if given. */
    List<JsonObject> venueCalls(ApiServer.Request r) throws ApiError {
        return venueCalls(r, intOr(r.staff(), "organizationID", -1));
    }

    List<JsonObject> venueCalls(ApiServer.Request r, int venue) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : server.notifications)
            if (intOr(n, "organizationID", -2) == venue && !n.get("isViewed").getAsBoolean()
                    && (r.q("event") == null || r.q("event").equals(str(n, "event")))
                    && (r.qInt("notificationTypeID") == null || r.qInt("notificationTypeID").equals(intOr(n, "notificationTypeID", null))))
                found.add(n);
        return found;
    }

    /** Marks the venue's calls seen: the IDs given, or (none given) all of the event. */
    Object view(ApiServer.Request r, List<Integer> ids) throws ApiError {
        int count = 0;
        for (JsonObject n : venueCalls(r))
            if (ids == null ? r.body.has("event") && str(r.body, "event").equals(str(n, "event")) : ids.contains(n.get("userNotificationID").getAsInt())) {
                n.addProperty("isViewed", true);
                count++;
            }
        if (count == 0)
            throw new ApiError(404, "No such waiter call");
        return message(count + " seen");
    }

    /** A guest at a table calls the waiter: the venue's staff see it among their active notifications. */
    Object callWaiter(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        int table = intOr(r.body, "departmentID", -1);
        Integer venue = server.venueOf(table);
        if (venue == null || venue != intOr(r.body, "organizationID", -1))
            throw new ApiError(404, "No table " + table + " there");
        JsonObject n = new JsonObject(), payload = new JsonObject();
        n.addProperty("userNotificationID", server.nextNotificationID++);
        n.addProperty("userID", 0);
        n.addProperty("organizationID", venue);
        n.addProperty("event", "waiterCalled");
        n.addProperty("notificationTypeID", 1);
        n.addProperty("isViewed", false);
        n.addProperty("timeStamp", ApiServer.date(new Date()));
        n.addProperty("message", str(server.unit(table), "title") + " calls the waiter");
        payload.addProperty("event", "waiterCalled");
        payload.addProperty("organizationID", venue);
        payload.addProperty("departmentID", table);
        payload.addProperty("departmentTitle", str(server.unit(table), "title"));
        payload.addProperty("userID", user.get("userID").getAsInt());
        payload.add("paymentType", r.body.get("paymentType"));
        n.add("payload", payload);
        server.notifications.add(n);
        return message("The waiter is called");
    }

    /**
     * A waiter answers a table's call: the call is seen and the guest told when the waiter comes.
     * The tables' rows answer with the app's base header (no token), naming the venue in the body.
     */
    Object confirmWaiter(ApiServer.Request r) throws ApiError {
        int venue = r.user() != null ? intOr(r.staff(), "organizationID", -1) : intOr(r.body, "organizationID", -1);
        int table = intOr(r.body, "departmentID", -1);
        Integer id = intOr(r.body, "userNotificationID", null);
        for (JsonObject n : venueCalls(r, venue))
            if (id != null ? id == n.get("userNotificationID").getAsInt() : intOr(obj(n, "payload"), "departmentID", -2) == table) {
                n.addProperty("isViewed", true);
                int guest = intOr(obj(n, "payload"), "userID", intOr(r.body, "userID", 0));
                server.addNotification(guest, "The waiter comes" + (r.body.has("waitingTime") && !r.body.get("waitingTime").isJsonNull() ? " in " + r.body.get("waitingTime").getAsInt() + " min" : ""), null);
                return message("Confirmed");
            }
        throw new ApiError(404, "No waiter call from table " + table);
    }

    /** A table's QR code (a PNG, base 64): the link that QrScanner reads back as the table. */
    Object qrCode(ApiServer.Request r) throws ApiError {
        JsonObject user = r.staff();
        int table = intOr(r.body, "departmentID", -1);
        Integer venue = server.venueOf(table);
        if (venue == null || venue != intOr(user, "organizationID", -1))
            throw new ApiError(404, "No table " + table + " at your venue");
        String link = "http://localhost:" + server.port() + "/qr?table&organizationID=" + venue + "&title=" + enc(str(server.organization(venue), "title"))
                + "&departmentID=" + table + "&departmentTitle=" + enc(str(server.unit(table), "title")) + "&operationMode=Order";
        JsonObject answer = new JsonObject();
        answer.addProperty("qrCode", ApiServer.qrPng(link, 240));
        answer.addProperty("link", link);
        return answer;
    }

    static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Moves an open order to another free table of its venue. */
    Object changeTable(ApiServer.Request r) throws ApiError {
        r.staff();
        JsonObject order = open(r);
        int table = intOr(r.body, "departmentID", -1);
        Integer venue = server.venueOf(table);
        if (venue == null || venue != orgID(order))
            throw new ApiError(404, "No table " + table + " at this venue");
        JsonObject there = server.openOrderAt(table);
        if (there != null && there != order)
            throw new ApiError(409, str(server.unit(table), "title") + " has an open order");
        order.addProperty("departmentID", table);
        order.add("department", server.unit(table));
        JsonObject answer = message("Order #" + order.get("articleOrderRequestID").getAsInt() + " moved to " + str(server.unit(table), "title"));
        answer.add("payload", order);
        return answer;
    }

    /** Changes an open order's operation mode, and its lines', to one its venue takes. */
    Object changeMode(ApiServer.Request r) throws ApiError {
        r.staff();
        JsonObject order = open(r);
        String mode = str(r.body, "operationMode");
        JsonObject modes = obj(obj(server.organization(orgID(order)), "properties"), "operationMode");
        if (mode == null || modes == null || !modes.getAsJsonArray("value").toString().contains("\"" + mode + "\""))
            throw new ApiError(400, "The venue doesn't take " + mode + " orders");
        order.addProperty("operationMode", mode);
        for (JsonObject line : list(order, "articleOrderRequestDetails"))
            line.addProperty("operationMode", mode);
        JsonObject answer = message("Order is now " + mode);
        answer.add("payload", order);
        return answer;
    }

    /** Replaces a line not yet prepared with other articles of the venue. */
    Object replaceLine(ApiServer.Request r) throws ApiError {
        JsonObject user = r.staff();
        int detailID = intOr(obj(r.body, "fromArticleOrderRequestDetail"), "articleOrderRequestDetailID", -1);
        JsonObject order = server.orderOfLine(r, detailID), line = server.lineOf(order, detailID);
        if (isFinal(order) || ApiServer.FINAL_STATUSES.contains(str(obj(line, "status"), "code")))
            throw new ApiError(409, "This line is closed");
        List<JsonObject> added = new ArrayList<>();
        for (JsonObject wanted : list(r.body, "toArticleOrderRequestDetails"))
            added.add(server.line(wanted, orgID(order), user, str(order, "operationMode")));
        if (added.isEmpty())
            throw new ApiError(400, "Nothing to replace it with");
        JsonArray lines = order.getAsJsonArray("articleOrderRequestDetails");
        lines.remove(line);
        for (JsonObject each : added) {
            each.addProperty("articleOrderRequestDetailID", server.nextDetailID++);
            each.addProperty("articleOrderRequestID", order.get("articleOrderRequestID").getAsInt());
            each.add("status", ApiServer.status("Pending"));
            lines.add(each);
        }
        server.price(order);
        JsonObject answer = message("Replaced");
        answer.add("payload", order);
        return answer;
    }

    /** The departments and tables of the staff member's venue, as ChangeDepartmentPopup lists them. */
    Object departments(ApiServer.Request r) throws ApiError {
        JsonObject org = server.organization(intOr(r.staff(), "organizationID", -1));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject department : list(org, "departments")) {
            found.add(server.unit(department.get("organizationID").getAsInt()));
            for (JsonObject table : list(department, "tables"))
                found.add(server.unit(table.get("organizationID").getAsInt()));
        }
        return found;
    }

    JsonObject open(ApiServer.Request r) throws ApiError {
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        if (isFinal(order))
            throw new ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " is closed");
        return order;
    }
}
