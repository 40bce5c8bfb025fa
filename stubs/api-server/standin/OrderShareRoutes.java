/*
 * Part of the stand-in API server (see ApiServer.java): sharing an order's bill. The
 * owner invites with a QR code (a PNG drawn with ZXing's core, which the app's scanner library
 * brings; run alone, the server needs com.google.zxing:core on its class path); whoever scans it
 * joins; a guest at a table with someone else's open order asks to join, and the owner accepts or
 * rejects. Invitations start afresh with each load of the data. Also a venue's sales partners.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;


class OrderShareRoutes {
    final ApiServer server;
    final Map<String, Integer> invitations = new HashMap<>();

    OrderShareRoutes(ApiServer server) {
        this.server = server;
        server.routes.put("POST article/order-request/user/invite", this::invite);
        server.routes.put("POST article/order-request/user/confirm", this::confirm);
        server.routes.put("POST article/order-request/user/add", this::add);
        server.routes.put("POST article/order-request/participant/request", this::request);
        server.routes.put("POST article/order-request/participant/accept", r -> answer(r, true));
        server.routes.put("POST article/order-request/participant/reject", r -> answer(r, false));
        server.routes.put("GET organization/sales-partners", this::salesPartners);
        server.onLoad.add(invitations::clear);
    }

    static boolean isIn(JsonObject order, String field, JsonObject user) {
        for (JsonObject member : ApiServer.list(order, field))
            if (member.get("userID").equals(user.get("userID")))
                return true;
        return false;
    }

    static JsonArray members(JsonObject order, String field) {
        if (!order.has(field))
            order.add(field, new JsonArray());
        return order.getAsJsonArray(field);
    }

    /** The owner's invitation: a QR code whose text ("?type=1&token=...") the app's scanner reads as a bill invitation. */
    Object invite(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject order = server.orderFor(r, ApiServer.intOr(r.body, "articleOrderRequestID", null));
        if (server.isFinal(order))
            throw new ApiServer.ApiError(409, "Order #" + order.get("articleOrderRequestID").getAsInt() + " is closed");
        String token = server.newToken();
        invitations.put(token, order.get("articleOrderRequestID").getAsInt());
        JsonObject qrCode = new JsonObject();
        qrCode.addProperty("qrCode", ApiServer.qrPng("https://begourmet.test/join?type=1&token=" + token, 200));
        JsonObject answer = ApiServer.message("Invitation ready");
        answer.add("payload", qrCode);
        answer.add("dialog", dialog(1, "Invite to the bill", "Share this code with whoever joins order #" + order.get("articleOrderRequestID").getAsInt(), "Share", qrCode));
        answer.getAsJsonObject("dialog").addProperty("neutralButton", "From contacts");
        return answer;
    }

    /** The owner puts a registered user (one of the phone's contacts) on the order's bill. */
    Object add(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject order = server.orderFor(r, ApiServer.intOr(r.body, "articleOrderRequestID", null));
        JsonObject guest = server.userByID(ApiServer.intOr(r.body, "userID", -1));
        int id = order.get("articleOrderRequestID").getAsInt();
        if (guest == null)
            throw new ApiServer.ApiError(404, "No such user");
        if (server.isFinal(order))
            throw new ApiServer.ApiError(409, "Order #" + id + " is closed");
        if (order.get("userID").equals(guest.get("userID")) || isIn(order, "participants", guest))
            throw new ApiServer.ApiError(409, ApiServer.str(guest, "firstName") + " is already on the bill");
        members(order, "participants").add(server.summaryUser(guest));
        server.addNotification(guest.get("userID").getAsInt(), "You were added to the bill of order #" + id, id);
        return ApiServer.message(ApiServer.str(guest, "firstName") + " was added to the bill");
    }

    static JsonObject dialog(int code, String title, String message, String positive, JsonObject payload) {
        JsonObject dialog = new JsonObject();
        dialog.addProperty("code", code);
        dialog.addProperty("title", title);
        dialog.addProperty("message", message);
        dialog.addProperty("positiveButton", positive);
        dialog.addProperty("negativeButton", "Close");
        dialog.add("payload", payload);
        return dialog;
    }

    /** A scanned invitation puts the caller on the order's bill. */
    Object confirm(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.signedIn();
        Integer id = invitations.get(ApiServer.str(r.body, "key"));
        JsonObject order = id == null ? null : server.orders.get(id);
        if (order == null)
            throw new ApiServer.ApiError(404, "This invitation is not valid");
        if (server.isFinal(order))
            throw new ApiServer.ApiError(409, "Order #" + id + " is closed");
        if (order.get("userID").getAsInt() == user.get("userID").getAsInt())
            throw new ApiServer.ApiError(409, "Order #" + id + " is already yours");
        if (!isIn(order, "participants", user))
            members(order, "participants").add(server.summaryUser(user));
        JsonObject answer = ApiServer.message("Joined");
        answer.add("payload", order);
        answer.add("dialog", dialog(3, "You joined the bill", "Order #" + id + " at " + ApiServer.str(ApiServer.obj(order, "organization"), "title"), "OK", null));
        return answer;
    }

    /** A guest asks the owner of an open order to join its bill; the owner is notified. */
    Object request(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.signedIn();
        Integer id = ApiServer.intOr(r.body, "articleOrderRequestID", null);
        JsonObject order = id == null ? null : server.orders.get(id);
        if (order == null || server.isFinal(order))
            throw new ApiServer.ApiError(404, "No open order " + id);
        if (order.get("userID").getAsInt() == user.get("userID").getAsInt() || isIn(order, "participants", user))
            throw new ApiServer.ApiError(409, "You are already on the bill of order #" + id);
        if (!isIn(order, "joinRequests", user))
            members(order, "joinRequests").add(server.summaryUser(user));
        server.addNotification(order.get("userID").getAsInt(), ApiServer.str(user, "firstName") + " asks to join the bill of order #" + id, id);
        return ApiServer.message("Your request was sent");
    }

    /** The owner accepts or rejects a request: the body is the order with the asking user's id. */
    Object answer(ApiServer.Request r, boolean accept) throws ApiServer.ApiError {
        JsonObject order = server.orderFor(r, ApiServer.intOr(r.body, "articleOrderRequestID", null));
        JsonObject asking = server.userByID(ApiServer.intOr(r.body, "userID", -1));
        if (asking == null || !isIn(order, "joinRequests", asking))
            throw new ApiServer.ApiError(404, "Nobody asked to join this order");
        JsonArray requests = members(order, "joinRequests");
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).getAsJsonObject().get("userID").equals(asking.get("userID")))
                requests.remove(i);
        if (accept)
            members(order, "participants").add(server.summaryUser(asking));
        int id = order.get("articleOrderRequestID").getAsInt();
        server.addNotification(asking.get("userID").getAsInt(), (accept ? "You joined the bill of order #" : "You were not let on the bill of order #") + id, id);
        return ApiServer.message(accept ? "Accepted" : "Rejected");
    }

    /** The venues that name this one among their sales partners (field salesPartnerIDs of the data). */
    Object salesPartners(ApiServer.Request r) throws ApiServer.ApiError {
        Integer id = r.qInt("organizationID");
        if (server.organization(id) == null)
            throw new ApiServer.ApiError(404, "No organization " + id);
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonObject org : server.organizations)
            if (org.has("salesPartnerIDs") && org.getAsJsonArray("salesPartnerIDs").contains(new com.google.gson.JsonPrimitive(id)))
                found.add(org);
        return found;
    }
}
