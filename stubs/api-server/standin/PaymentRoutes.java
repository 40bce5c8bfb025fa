/*
 * Paying, for the stand-in API server: saved cards and wallets, payment intents
 * (InitializePayment, for an order or a reservation), the card gateway's calls, wallet, waiter,
 * partial and QR payments, committing an order with the way it was paid.
 * The card gateway is a billing service and is not rebuilt: its plain stand-in here serves, on
 * this server's own gateway/ paths, a checkout page that takes no payment and answers every
 * payment as unpaid. Only a test's own call (ApiServer.markPaid) marks an order paid. Wallets,
 * waiter, partial and QR payments are the app's own server's bookkeeping and are done for real.
 * Data: api-data-payment.json (the venues' payment types and gateway, a department's reservation
 * minimum and payment types, the users' cards and wallets).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import standin.ApiServer.ApiError;
import standin.ApiServer.Handler;
import standin.ApiServer.Request;

import static standin.ApiServer.*;

class PaymentRoutes {
    final ApiServer server;
    final List<JsonObject> cards = new ArrayList<>(), wallets = new ArrayList<>();
    /** Payment intents by their articleOrderID, as InitializePayment opens them. */
    final Map<String, JsonObject> intents = new LinkedHashMap<>();
    int nextPaymentID = 1;

    PaymentRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        Map<String, Handler> routes = server.routes;
        routes.put("GET user/credit-cards", this::getCards);
        routes.put("DELETE user/credit-card", this::deleteCard);
        routes.put("GET user/wallets", r -> mine(wallets, r.signedIn()));
        routes.put("POST article/order", this::initializePayment);
        routes.put("POST payment/payment-processor/initialize", this::processorInitialize);
        routes.put("POST payment/payment-processor/pay", this::processorPay);
        routes.put("POST gateway/checkout", this::checkoutPage);
        routes.put("GET gateway/return", this::returnPage);
        routes.put("POST article/payment", this::walletPayment);
        routes.put("POST article/order-request/waiter-payment", this::waiterPayment);
        routes.put("POST organization/reservation/waiter-payment", this::reservationWaiterPayment);
        routes.put("POST article/partial-payment", this::partialPayment);
        routes.put("DELETE article/payment", this::deletePayment);
        routes.put("POST article/print-qrcode", this::paymentQrCode);
        routes.put("POST article/commit-order-request", this::commitOrder);
    }

    void load() {
        JsonObject data = data(server, "api-data-payment.json");
        cards.clear();
        cards.addAll(list(data, "cards"));
        wallets.clear();
        wallets.addAll(list(data, "wallets"));
        intents.clear();
        for (JsonObject properties : list(data, "departments"))
            for (JsonObject department : list(server.organization(server.venueOf(properties.get("organizationID").getAsInt())), "departments"))
                if (department.get("organizationID").equals(properties.get("organizationID")))
                    department.add("properties", properties.get("properties").deepCopy());
    }

    /** An area's data file beside api-data.json (or on the class path); its "organizations" add fields to the stored venues. */
    static JsonObject data(ApiServer server, String name) {
        JsonObject data = server.data(name);
        for (JsonObject venue : list(data, "organizations")) {
            JsonObject org = server.organization(venue.get("organizationID").getAsInt());
            for (Map.Entry<String, JsonElement> field : venue.entrySet())
                org.add(field.getKey(), field.getValue().deepCopy());
        }
        return data;
    }

    static List<JsonObject> mine(List<JsonObject> all, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : all)
            if (item.get("userID").getAsInt() == user.get("userID").getAsInt())
                list.add(item);
        return list;
    }

    Object getCards(Request r) throws ApiError {
        Integer gatewayID = r.qInt("paymentGatewayID");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject card : mine(cards, r.signedIn()))
            if (gatewayID == null || gatewayID == 0 || gatewayID == card.get("paymentGatewayID").getAsInt())
                list.add(card);
        return list;
    }

    JsonObject card(JsonObject user, String cardID) throws ApiError {
        for (JsonObject card : mine(cards, user))
            if (card.get("cardID").getAsString().equals(cardID))
                return card;
        throw new ApiError(404, "No saved card " + cardID);
    }

    Object deleteCard(Request r) throws ApiError {
        cards.remove(card(r.signedIn(), str(r.body, "cardID")));
        return message("Card deleted");
    }

    /** InitializePayment: opens a payment of the order's due amount (or the reservation's unpaid amount), by the app's card or a wallet. */
    Object initializePayment(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer reservationID = intOr(r.body, "reservationID", null);
        JsonObject order = reservationID != null ? server.reservations.get(reservationID) : server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        if (order == null || reservationID != null && order.get("userID").getAsInt() != user.get("userID").getAsInt())
            throw new ApiError(404, "No reservation " + reservationID);
        JsonObject intent = new JsonObject();
        intent.add(reservationID != null ? "reservationID" : "articleOrderRequestID", order.get(reservationID != null ? "reservationID" : "articleOrderRequestID"));
        float due = due(order);
        if (isFinal(order))
            throw new ApiError(409, title(intent) + " is closed");
        if (due <= 0)
            throw new ApiError(400, "Nothing is due on " + title(intent));
        JsonObject method = obj(r.body, "paymentMethod");
        String type = method == null ? null : str(method, "type");
        if (!"App".equals(type) && !"Wallet".equals(type))
            throw new ApiError(400, "Choose the app's card or a wallet to pay in the app");
        String id = "P" + nextPaymentID++;
        intent.addProperty("articleOrderID", id);
        intent.addProperty("amount", due);
        intent.add("paymentMethod", method);
        intent.add("userID", user.get("userID"));
        intents.put(id, intent);
        JsonObject payload = new JsonObject();
        payload.addProperty("articleOrderID", id);
        JsonObject answer = new JsonObject();
        answer.add("payload", payload);
        return answer;
    }

    JsonObject intent(JsonObject user, String id) throws ApiError {
        JsonObject intent = id == null ? null : intents.get(id);
        if (intent == null || intent.get("userID").getAsInt() != user.get("userID").getAsInt())
            throw new ApiError(404, "No payment " + id);
        return intent;
    }

    /** The order or the reservation a payment is for. */
    JsonObject payable(JsonObject intent) {
        return intent.has("reservationID") ? server.reservations.get(intent.get("reservationID").getAsInt()) : server.orders.get(intent.get("articleOrderRequestID").getAsInt());
    }

    /** What is still to pay on an order, or of a reservation's amount. */
    static float due(JsonObject payable) {
        return payable.has("articleOrderRequestID") ? num(payable, "dueAmount") : round(num(payable, "amount") - num(payable, "paid"));
    }

    static String title(JsonObject intent) {
        return intent.has("reservationID") ? "reservation #" + intent.get("reservationID") : "Order #" + intent.get("articleOrderRequestID");
    }

    JsonObject gateway(JsonObject intent) {
        return obj(obj(server.organization(orgID(payable(intent))), "paymentSettings"), "paymentGateway");
    }

    /** The card gateway's form for a payment: the checkout page's address, fields and return address. */
    Object processorInitialize(Request r) throws ApiError {
        JsonObject intent = intent(r.signedIn(), str(r.body, "articleOrderID"));
        JsonObject gateway = gateway(intent);
        if (gateway == null || gateway.get("paymentGatewayID").getAsInt() != intOr(r.body, "paymentGatewayID", -1))
            throw new ApiError(400, "This venue takes no cards through gateway " + r.body.get("paymentGatewayID"));
        String base = "http://localhost:" + server.port() + "/gateway/";
        JsonObject fields = new JsonObject();
        fields.add("articleOrderID", intent.get("articleOrderID"));
        fields.add("amount", intent.get("amount"));
        fields.addProperty("enrollCard", bool(r.body, "enrollCard"));
        if (r.body.has("cardID") && !r.body.get("cardID").isJsonNull())
            fields.add("cardID", r.body.get("cardID"));
        JsonObject answer = new JsonObject();
        answer.addProperty("baseURL", base);
        answer.addProperty("url", base + "checkout");
        answer.addProperty("methodType", "POST");
        answer.addProperty("bodyType", "FormUrlEncoded");
        answer.add("fields", fields);
        answer.add("headers", new JsonObject());
        answer.addProperty("returnURL", base + "return");
        return answer;
    }

    /** The stand-in gateway's checkout page: it shows the payment and takes none. */
    Object checkoutPage(Request r) throws ApiError {
        JsonObject intent = intents.get(str(r.body, "articleOrderID"));
        if (intent == null)
            throw new ApiError(404, "No payment " + str(r.body, "articleOrderID"));
        return "<!DOCTYPE html><html><body><h1>Card payment (stand-in gateway)</h1><p>" + title(intent)
                + ": " + intent.get("amount") + " " + str(obj(server.organization(orgID(payable(intent))), "currency"), "code") + "</p><p>This stand-in takes no payment.</p>"
                + "<form method=\"GET\" action=\"return\"><input type=\"hidden\" name=\"articleOrderID\" value=\"" + str(intent, "articleOrderID")
                + "\"><button type=\"submit\">Back to the app</button></form></body></html>";
    }

    /** Where the gateway sends the guest back: the order's paid state as the server holds it. */
    Object returnPage(Request r) throws ApiError {
        JsonObject intent = intents.get(r.q("articleOrderID"));
        if (intent == null)
            throw new ApiError(404, "No payment " + r.q("articleOrderID"));
        return "<!DOCTYPE html><html><body><p>" + title(intent) + " is "
                + (due(payable(intent)) <= 0 ? "paid" : "unpaid") + ".</p></body></html>";
    }

    /** Paying with a saved card goes to the card gateway, whose stand-in confirms no payment. */
    Object processorPay(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject intent = intent(user, str(r.body, "articleOrderID"));
        card(user, str(r.body, "cardID"));
        JsonObject answer = new JsonObject();
        answer.add("payload", new JsonObject());
        answer.add("dialog", dialog("Payment not confirmed", "The card gateway has not confirmed the payment of "
                + title(intent) + "; it stays unpaid."));
        return answer;
    }

    Object walletPayment(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject intent = intent(user, str(r.body, "articleOrderID"));
        String address = str(obj(intent, "paymentMethod"), "wallet");
        JsonObject wallet = null;
        for (JsonObject w : mine(wallets, user))
            if (w.get("address").getAsString().equals(address))
                wallet = w;
        if (wallet == null)
            throw new ApiError(404, "No wallet " + address);
        float amount = num(intent, "amount");
        if (num(wallet, "balanceValue") < amount)
            throw new ApiError(402, "The wallet holds " + num(wallet, "balanceValue") + ", less than " + amount);
        wallet.addProperty("balanceValue", round(num(wallet, "balanceValue") - amount));
        if (intent.has("reservationID"))
            payable(intent).addProperty("paid", round(num(payable(intent), "paid") + amount));
        else
            pay(payable(intent), amount, obj(intent, "paymentMethod"), user);
        intents.remove(str(intent, "articleOrderID"));
        JsonObject answer = new JsonObject();
        answer.add("payload", message("Paid"));
        answer.add("dialog", dialog("Paid", amount + " paid from your wallet for " + title(intent)));
        return answer;
    }

    /** The guest asks a waiter to take the payment (cash, the venue's card terminal or the room bill). */
    Object waiterPayment(Request r) throws ApiError {
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        JsonObject type = checkedType(obj(r.body, "paymentType"));
        order.add("paymentType", type);
        notifyStaff(orgID(order), "Order #" + order.get("articleOrderRequestID").getAsInt() + ": payment by " + str(type, "title"), order.get("articleOrderRequestID").getAsInt());
        JsonObject answer = new JsonObject();
        answer.add("payload", order);
        answer.add("dialog", dialog("Waiter called", "A waiter comes to take the payment by " + str(type, "title")));
        return answer;
    }

    Object reservationWaiterPayment(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer id = intOr(r.body, "reservationID", null);
        JsonObject reservation = id == null ? null : server.reservations.get(id);
        if (reservation == null || reservation.get("userID").getAsInt() != user.get("userID").getAsInt())
            throw new ApiError(404, "No reservation " + id);
        reservation.add("paymentType", checkedType(obj(r.body, "paymentType")));
        JsonObject venue = obj(reservation, "organization");
        notifyStaff(venue != null ? venue.get("organizationID").getAsInt() : server.venueOf(obj(reservation, "department").get("organizationID").getAsInt()),
                "Reservation #" + id + ": payment at the table", null);
        reservation.addProperty("waiterPayment", true);
        return message("A waiter comes to take the payment");
    }

    /** The app's payment type IDs, in the order of its PaymentTypeEnum (Cash is 1). */
    static final List<String> PAYMENT_TYPES = List.of("Cash", "Card", "Room", "App", "Wallet", "Transfer", "Credit");

    /** Committing an order with the way it was paid (a type, or its ID) settles what is still due that way. */
    Object commitOrder(Request r) throws ApiError {
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        JsonObject type = obj(r.body, "paymentType");
        int typeID = intOr(r.body, "paymentTypeID", 0);
        if (type == null && typeID > 0 && typeID <= PAYMENT_TYPES.size()) {
            type = new JsonObject();
            type.addProperty("type", PAYMENT_TYPES.get(typeID - 1));
            type.addProperty("title", PAYMENT_TYPES.get(typeID - 1));
        }
        if (str(type, "type") != null && num(order, "dueAmount") > 0 && !isFinal(order)) {
            pay(order, num(order, "dueAmount"), type, r.staff());
            order.add("paymentType", type);
        }
        return server.orderStep(r, "Committed");
    }

    JsonObject checkedType(JsonObject type) throws ApiError {
        String code = type == null ? null : str(type, "type");
        if (!List.of("Cash", "Card", "Room").contains(String.valueOf(code)))
            throw new ApiError(400, "A waiter takes cash, card or room payments");
        if ("Room".equals(code) && (obj(type, "room") == null || str(obj(type, "room"), "number") == null || str(obj(type, "room"), "number").isEmpty()))
            throw new ApiError(400, "Give the room number");
        return type;
    }

    void notifyStaff(int orgID, String title, Integer orderID) {
        for (JsonObject staff : server.users)
            if (intOr(staff, "organizationID", -1) == orgID)
                server.addNotification(staff.get("userID").getAsInt(), title, orderID);
    }

    /** Staff record a payment of part (or all) of the due amount. */
    Object partialPayment(Request r) throws ApiError {
        JsonObject user = r.staff();
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        float amount = amount(r.body, order);
        if (str(obj(r.body, "paymentType"), "type") == null)
            throw new ApiError(400, "Choose how the amount was paid");
        pay(order, amount, obj(r.body, "paymentType"), user);
        JsonObject answer = message(amount + " paid");
        answer.add("payload", order);
        return answer;
    }

    float amount(JsonObject body, JsonObject order) throws ApiError {
        float due = num(order, "dueAmount");
        float amount = body.has("amount") && !body.get("amount").isJsonNull() ? body.get("amount").getAsFloat() : due;
        if (amount <= 0 || amount > due)
            throw new ApiError(400, "The amount must be above 0 and at most the due " + due);
        return amount;
    }

    void pay(JsonObject order, float amount, JsonObject paymentType, JsonObject user) {
        JsonObject payment = new JsonObject();
        payment.addProperty("_id", "pay" + nextPaymentID++);
        payment.add("articleOrderRequestID", order.get("articleOrderRequestID"));
        payment.addProperty("amount", amount);
        payment.add("paymentType", paymentType);
        payment.add("user", server.summaryUser(user));
        if (!order.has("payments"))
            order.add("payments", new JsonArray());
        order.getAsJsonArray("payments").add(payment);
        order.addProperty("paid", round(num(order, "paid") + amount));
        server.price(order);
    }

    Object deletePayment(Request r) throws ApiError {
        r.staff();
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        for (JsonObject payment : list(order, "payments"))
            if (str(payment, "_id").equals(str(r.body, "_id"))) {
                order.getAsJsonArray("payments").remove(payment);
                order.addProperty("paid", round(num(order, "paid") - num(payment, "amount")));
                server.price(order);
                return message("Payment deleted");
            }
        throw new ApiError(404, "No payment " + str(r.body, "_id"));
    }

    /** A QR code the guest scans to pay the amount (the due amount when none is given) in the app. */
    Object paymentQrCode(Request r) throws ApiError {
        JsonObject order = server.orderFor(r, intOr(r.body, "articleOrderRequestID", null));
        float amount = amount(r.body, order);
        String link = "http://localhost:" + server.port() + "/pay?articleOrderRequestID=" + order.get("articleOrderRequestID").getAsInt()
                + "&amount=" + amount + "&type=" + str(obj(r.body, "paymentType"), "type");
        JsonObject answer = new JsonObject();
        answer.add("articleOrderRequest", order);
        answer.addProperty("file", ApiServer.qrPng(link, 200));
        return answer;
    }

    static JsonObject dialog(String title, String text) {
        JsonObject dialog = new JsonObject();
        dialog.addProperty("code", 1);
        dialog.addProperty("title", title);
        dialog.addProperty("message", text);
        dialog.addProperty("positiveButton", "OK");
        return dialog;
    }
}
