package standin;

import static standin.ApiServer.geo;
import static standin.ApiServer.intOr;
import static standin.ApiServer.isFinal;
import static standin.ApiServer.num;
import static standin.ApiServer.obj;
import static standin.ApiServer.round;
import static standin.ApiServer.status;
import static standin.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The delivery calls of the stand-in API server (DeliveryClient, and the couriers and delivery
 * partners of OrganizationClient): the dispatch list, assigning an order to the couriers or a
 * partner, a courier accepting, picking up and delivering it, prices from distance, and the
 * courier's last location. Partners, their prices and the seeded delivery orders are in
 * api-data-delivery.json.
 */
class DeliveryRoutes {
    static final String DATA_FILE = "api-data-delivery.json";
    private final ApiServer server;
    private final List<JsonObject> partners = new ArrayList<>();
    private final Map<Integer, JsonObject> courierLocations = new HashMap<>();
    private JsonObject ownPrice;

    DeliveryRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.routes.put("GET delivery/order-requests", this::orderRequests);
        server.routes.put("POST delivery/assign-request", r -> assign(r, "assignRequest"));
        server.routes.put("POST delivery/edit-assign", r -> assign(r, "assignOrder"));
        server.routes.put("POST delivery/cancel-assign", this::cancelAssign);
        server.routes.put("POST delivery/accept-request", this::accept);
        server.routes.put("POST delivery/reject-request", this::reject);
        server.routes.put("POST delivery/pickup-order", r -> move(r, "PickedUp"));
        server.routes.put("POST delivery/commit-order", r -> move(r, "Delivered"));
        server.routes.put("POST delivery/cancel-order", r -> move(r, "Canceled"));
        server.routes.put("POST delivery/compute-price", this::computePrice);
        server.routes.put("POST delivery/location", this::updateLocation);
        server.routes.put("GET delivery/location", this::courierLocation);
        server.routes.put("GET organization/delivery-partners", r -> partners);
        server.routes.put("GET organization/active-employees", this::couriers);
        server.routes.put("POST user/status", this::courierStatus);
        server.routes.put("POST delivery/create-order", this::create);
        server.routes.put("POST delivery/create-request", this::create);
        server.routes.put("POST delivery/edit-order", this::edit);
        server.routes.put("POST delivery/edit-request", this::edit);
        server.routes.put("POST delivery/cancel-request", r -> move(r, "Canceled"));
    }

    private void load() {
        JsonObject data = server.data(DATA_FILE);
        partners.clear();
        partners.addAll(ApiServer.list(data, "deliveryPartners"));
        ownPrice = data.getAsJsonObject("ownCourierPrice");
        courierLocations.clear();
        for (JsonObject order : ApiServer.list(data, "deliveryOrders")) {
            int id = server.nextOrderID++;
            order.addProperty("articleOrderRequestID", id);
            order.add("organization", server.summary(server.organization(intOr(order, "organizationID", 0))));
            order.add("status", status(str(order, "statusCode")));
            order.add("orderStatus", order.get("status"));
            server.price(order);
            server.orders.put(id, order);
        }
    }

    static boolean isDelivery(JsonObject order) {
        return "Delivery".equals(str(order, "operationMode")) || "Shipping".equals(str(order, "operationMode"));
    }

    static JsonObject deliveryInfo(JsonObject order) {
        if (obj(order, "deliveryInfo") == null)
            order.add("deliveryInfo", new JsonObject());
        return order.getAsJsonObject("deliveryInfo");
    }

    /** Dispatch list (staff of the venue), a courier's pending offers (assignRequest) or accepted orders (assignedOrders). */
    private Object orderRequests(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.staff();
        int userID = user.get("userID").getAsInt();
        Integer statusID = r.qInt("statusID");
        boolean pending = "true".equals(r.q("assignRequest")), assigned = "true".equals(r.q("assignedOrders"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : server.orders.values()) {
            if (!isDelivery(order) || (statusID != null && statusID != 0 && statusID != obj(order, "status").get("statusID").getAsInt()))
                continue;
            JsonObject info = deliveryInfo(order);
            JsonObject offer = obj(info, "assignRequest"), taken = obj(info, "assignOrder");
            if (pending) {
                boolean offered = offer != null && (obj(offer, "user") == null || intOr(obj(offer, "user"), "userID", -1) == userID);
                if (!offered || taken != null || isFinal(order) || rejectedBy(info, userID))
                    continue;
            } else if (assigned) {
                if (taken == null || intOr(obj(taken, "user"), "userID", -1) != userID || isFinal(order))
                    continue;
            } else if (intOr(obj(order, "organization"), "organizationID", -1) != intOr(user, "organizationID", -2)) {
                continue;
            }
            found.add(order);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalItem", found.size());
        JsonObject answer = new JsonObject();
        answer.add("data", ApiServer.GSON.toJsonTree(ApiServer.page(found, r)));
        answer.add("pageInfo", pageInfo);
        return answer;
    }

    private static boolean rejectedBy(JsonObject info, int userID) {
        if (!info.has("rejectedBy"))
            return false;
        for (JsonElement id : info.getAsJsonArray("rejectedBy"))
            if (id.getAsInt() == userID)
                return true;
        return false;
    }

    private JsonObject deliveryOrder(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject order = server.orders.get(intOr(r.body, "articleOrderRequestID", -1));
        if (order == null || !isDelivery(order))
            throw new ApiServer.ApiError(404, "No delivery order " + r.body.get("articleOrderRequestID"));
        return order;
    }

    private static JsonObject answer(JsonObject order) {
        JsonObject answer = new JsonObject();
        answer.add("payload", order);
        return answer;
    }

    /** Offers the order to one courier (assignRequest.user), to all couriers (no user) or to a partner (organization). */
    private Object assign(ApiServer.Request r, String field) throws ApiServer.ApiError {
        r.staff();
        JsonObject order = deliveryOrder(r);
        JsonObject request = obj(r.body, field) != null ? obj(r.body, field) : new JsonObject();
        JsonObject info = deliveryInfo(order);
        info.add("assignRequest", request);
        info.remove("assignOrder");
        info.remove("rejectedBy");
        if (obj(request, "organization") != null)
            info.add("assignOrder", request);
        return answer(order);
    }

    private Object cancelAssign(ApiServer.Request r) throws ApiServer.ApiError {
        r.staff();
        JsonObject order = deliveryOrder(r);
        JsonObject info = deliveryInfo(order);
        info.remove("assignRequest");
        info.remove("assignOrder");
        return answer(order);
    }

    /** The first courier to accept takes the order; it is no longer pending for the others. */
    private Object accept(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject courier = r.staff();
        JsonObject order = deliveryOrder(r);
        JsonObject info = deliveryInfo(order);
        if (obj(info, "assignRequest") == null)
            throw new ApiServer.ApiError(409, "Order #" + order.get("articleOrderRequestID") + " is not offered");
        if (obj(info, "assignOrder") != null)
            throw new ApiServer.ApiError(409, "Order #" + order.get("articleOrderRequestID") + " was taken by another courier");
        JsonObject taken = new JsonObject();
        taken.add("user", server.summaryUser(courier));
        info.add("assignOrder", taken);
        locate(courier, r.body);
        JsonObject answer = answer(order);
        answer.addProperty("message", "Order accepted");
        return answer;
    }

    private Object reject(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject courier = r.staff();
        JsonObject info = deliveryInfo(deliveryOrder(r));
        if (!info.has("rejectedBy"))
            info.add("rejectedBy", new JsonArray());
        info.getAsJsonArray("rejectedBy").add(courier.get("userID"));
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Order rejected");
        return answer;
    }

    /** Pick up and deliver are the accepting courier's; cancel is the venue's staff's or that courier's. */
    private Object move(ApiServer.Request r, String to) throws ApiServer.ApiError {
        JsonObject user = r.staff();
        JsonObject order = deliveryOrder(r);
        JsonObject taken = obj(deliveryInfo(order), "assignOrder");
        boolean courier = taken != null && intOr(obj(taken, "user"), "userID", -1) == user.get("userID").getAsInt();
        if (!to.equals("Canceled") && !courier)
            throw new ApiServer.ApiError(401, "Only the courier who accepted it can do that");
        if (isFinal(order))
            throw new ApiServer.ApiError(409, "Order #" + order.get("articleOrderRequestID") + " is closed");
        if (to.equals("Delivered") && !"PickedUp".equals(str(obj(order, "status"), "code")))
            throw new ApiServer.ApiError(409, "Pick the order up first");
        order.add("status", status(to));
        order.add("orderStatus", status(to));
        if (!order.has("statusHistory"))
            order.add("statusHistory", new JsonArray());
        order.getAsJsonArray("statusHistory").add(status(to));
        order.addProperty("isFinalStatus", isFinal(order));
        return answer(order);
    }

    /** base + perKm × the distance from pickup to delivery, at the partner's prices or the venue's own couriers'. */
    private Object computePrice(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject payload = new JsonObject();
        payload.add("deliveryCost", cost(r.body, obj(r.body, "assignRequest")));
        JsonObject answer = new JsonObject();
        answer.add("payload", payload);
        return answer;
    }

    private JsonObject cost(JsonObject addresses, JsonObject assignRequest) throws ApiServer.ApiError {
        JsonObject pickup = obj(obj(addresses, "pickupAddress"), "location"), delivery = obj(obj(addresses, "deliveryAddress"), "location");
        if (pickup == null || delivery == null)
            throw new ApiServer.ApiError(400, "Both addresses need a location");
        JsonObject price = ownPrice;
        JsonObject partner = obj(assignRequest, "organization");
        if (partner != null)
            for (JsonObject known : partners)
                if (intOr(known, "organizationID", -1) == intOr(partner, "organizationID", -2))
                    price = obj(known, "price");
        JsonObject from = new JsonObject();
        from.add("location", pickup);
        JsonArray c = delivery.getAsJsonArray("coordinates");
        float km = ApiServer.km(from, c.get(1).getAsDouble(), c.get(0).getAsDouble());
        JsonObject cost = new JsonObject();
        cost.addProperty("amount", round(num(price, "base") + num(price, "perKm") * km));
        cost.add("currency", price.get("currency"));
        return cost;
    }

    /** A new delivery (an order, or a request to deliver) of the staff's venue, priced from its addresses and assignee. */
    private Object create(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.staff();
        JsonObject order = r.body.deepCopy();
        int id = server.nextOrderID++;
        order.addProperty("articleOrderRequestID", id);
        order.add("organization", server.summary(server.organization(intOr(user, "organizationID", -1))));
        if (!isDelivery(order))
            order.addProperty("operationMode", "Shipping");
        order.add("status", status("Accepted"));
        order.add("orderStatus", order.get("status"));
        order.add("user", server.summaryUser(user));
        deliveryInfo(order).add("deliveryCost", cost(order, obj(deliveryInfo(order), "assignRequest")));
        server.price(order);
        server.orders.put(id, order);
        return answer(order);
    }

    /** New addresses, payment or assignee for an open delivery, priced again. */
    private Object edit(ApiServer.Request r) throws ApiServer.ApiError {
        r.staff();
        JsonObject order = deliveryOrder(r);
        if (isFinal(order))
            throw new ApiServer.ApiError(409, "Order #" + order.get("articleOrderRequestID") + " is closed");
        for (String field : List.of("pickupAddress", "deliveryAddress", "paymentType", "dueDate", "extraInfo"))
            if (r.body.has(field))
                order.add(field, r.body.get(field));
        JsonObject request = obj(r.body, "assignOrder") != null ? obj(r.body, "assignOrder") : obj(obj(r.body, "deliveryInfo"), "assignRequest");
        if (request != null)
            deliveryInfo(order).add("assignRequest", request);
        deliveryInfo(order).add("deliveryCost", cost(order, obj(deliveryInfo(order), "assignRequest")));
        server.price(order);
        return answer(order);
    }

    private void locate(JsonObject courier, JsonObject body) {
        // The app sends 0,0 until the device has a fix.
        if (num(body, "latitude") != 0 || num(body, "longitude") != 0)
            courierLocations.put(courier.get("userID").getAsInt(), geo(body.get("latitude").getAsDouble(), body.get("longitude").getAsDouble()));
    }

    private Object updateLocation(ApiServer.Request r) throws ApiServer.ApiError {
        locate(r.staff(), r.body);
        return new JsonObject();
    }

    /** Where the courier who took the order last said they were (the app asks with the base header, no sign-in). */
    private Object courierLocation(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject order = server.orders.get(r.qInt("articleOrderRequestID"));
        JsonObject taken = order == null ? null : obj(deliveryInfo(order), "assignOrder");
        if (taken == null || obj(taken, "user") == null)
            throw new ApiServer.ApiError(404, "No courier on this order");
        JsonObject courier = server.userByID(intOr(obj(taken, "user"), "userID", -1));
        JsonObject location = courierLocations.get(courier.get("userID").getAsInt());
        if (location == null)
            throw new ApiServer.ApiError(404, "The courier has not shared a location yet");
        location = location.deepCopy();
        location.addProperty("phone", str(courier, "phone"));
        location.addProperty("name", str(courier, "firstName") + " " + str(courier, "lastName"));
        JsonObject answer = new JsonObject();
        answer.add("payload", location);
        return answer;
    }

    /** The venue's delivery boys (user type 7) with their status, for the DeliveryBoy tab; status: the statusIDs asked for. */
    private Object couriers(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.staff();
        List<String> statuses = r.q("status") == null ? null : List.of(r.q("status").split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject employee : server.users) {
            if (ApiServer.userTypeID(employee) == 7 && intOr(employee, "organizationID", -1) == intOr(user, "organizationID", -2)
                    && (statuses == null || statuses.contains(String.valueOf(ApiServer.STATUS_CODES.indexOf(str(obj(employee, "status"), "code")) + 1)))) {
                JsonObject courier = server.summaryUser(employee);
                courier.add("status", employee.get("status"));
                found.add(courier);
            }
        }
        return found;
    }

    /** A courier going online or offline (statusID of the app's StatusEnum). */
    private Object courierStatus(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject courier = r.staff();
        int statusID = intOr(r.body, "statusID", 0);
        if (statusID < 1 || statusID > ApiServer.STATUS_CODES.size())
            throw new ApiServer.ApiError(400, "Unknown status " + statusID);
        courier.add("status", status(ApiServer.STATUS_CODES.get(statusID - 1)));
        JsonObject answer = new JsonObject();
        answer.add("payload", courier.get("status"));
        return answer;
    }
}
