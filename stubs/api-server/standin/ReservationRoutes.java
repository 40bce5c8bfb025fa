package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import standin.ApiServer.ApiError;
import standin.ApiServer.Handler;

import static standin.ApiServer.*;

/**
 * Reservations for the stand-in API server, beside the booking routes in ApiServer:
 * the departments' booking settings and a bookable service (api-data-reservations.json) and
 * paying a booking in the app. A booking is paid through its order: InitializePayment for a
 * reservation makes the reservation's order from its pre-ordered items (once) and opens the
 * payment of that order, which the wallet or card routes then take.
 */
class ReservationRoutes {
    final ApiServer server;

    ReservationRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        Handler initialize = server.routes.get("POST article/order");
        server.routes.put("POST article/order", r -> {
            JsonObject booking = r.body.has("articleOrderRequestID") ? null : server.reservations.get(intOr(r.body, "reservationID", -1));
            // a booking with items is paid through its order; one without, by its own amount (PaymentRoutes)
            if (booking != null && !list(booking, "articleOrderRequestDetails").isEmpty() && booking.get("userID").getAsInt() == r.signedIn().get("userID").getAsInt()) {
                r.body.add("articleOrderRequestID", orderOf(r, booking).get("articleOrderRequestID"));
                r.body.remove("reservationID");
            }
            return initialize.handle(r);
        });
    }

    void load() {
        JsonObject data = PaymentRoutes.data(server, "api-data-reservations.json");
        server.articles.addAll(list(data, "articles"));
        for (JsonObject department : list(data, "departments"))
            for (JsonObject org : server.organizations)
                for (JsonObject unit : list(org, "departments"))
                    if (unit.get("organizationID").equals(department.get("organizationID")))
                        for (Map.Entry<String, JsonElement> field : department.entrySet())
                            unit.add(field.getKey(), field.getValue().deepCopy());
    }

    /** The booking's order, made from its pre-ordered items the first time it is needed. */
    JsonObject orderOf(ApiServer.Request r, JsonObject booking) throws ApiError {
        if (!booking.has("articleOrderRequestID")) {
            JsonObject body = new JsonObject();
            for (String field : new String[]{"organization", "department", "articleOrderRequestDetails", "reservationID"})
                body.add(field, booking.get(field));
            body.add("contactInfo", booking.get("contact"));
            body.add("dueDate", booking.get("startDate"));
            body.addProperty("operationMode", "Pre-order");
            JsonObject request = r.body;
            r.body = body;
            server.routes.get("POST article/order-request").handle(r);
            r.body = request;
        }
        return server.orders.get(booking.get("articleOrderRequestID").getAsInt());
    }
}
