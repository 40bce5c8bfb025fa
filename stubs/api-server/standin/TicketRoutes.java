package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in routes for tickets: a guest's requests for a venue (party, department, time, items) and the
 * staff's board. A ticket moves Pending → Accepted → (Assigned a department and time) → Boarded → Committed; staff may
 * reject it and its guest cancel it before it is boarded. An order sent with a ticketID is that ticket's pre-order.
 * Message templates come from api-data-tickets.json.
 */
class TicketRoutes {
    static final String DATA_FILE = "api-data-tickets.json";
    final ApiServer server;
    final Map<Integer, JsonObject> tickets = new LinkedHashMap<>();
    final List<JsonObject> templates = new ArrayList<>();
    int nextTicketID;
    ApiServer.Handler branchOf;

    TicketRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.routes.put("POST ticket", this::create);
        server.routes.put("GET ticket/user/list", r -> list(r, false));
        server.routes.put("GET ticket/list", r -> list(r, true));
        server.routes.put("GET ticket", r -> ticket(r.signedIn(), r.qInt("ticketID")));
        for (String[] step : new String[][]{{"accept", "Accepted"}, {"board", "Boarded"}, {"commit", "Committed"}, {"reject", "Rejected"}, {"cancel", "Canceled"}})
            server.routes.put("POST ticket/" + step[0], r -> step(r.signedIn(), r.body, step[1]));
        server.routes.put("POST ticket/assign", this::assign);
        server.routes.put("GET ticket/departments/availability", r -> {
            r.path = "organization/" + r.qInt("organizationID");
            return server.availability(r);
        });
        server.routes.put("GET ticket-message-templates", r -> {
            r.staff();
            return templates;
        });
        server.routes.put("POST ticket/message-list", this::message);
        // a department's code: the server's own branch lookup, then the ticket rule (see branch)
        server.onLoad.add(() -> branchOf = branchOf != null ? branchOf : server.routes.put("GET organization/branch/{id}", this::branch));
    }

    void load() {
        tickets.clear();
        templates.clear();
        nextTicketID = 1;
        templates.addAll(ApiServer.list(server.data(DATA_FILE), "messageTemplates"));
    }

    /** A guest asks a venue for a place: the party's members, the department and time if chosen, an order made for it. */
    Object create(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.signedIn();
        Integer orgID = ApiServer.intOr(ApiServer.obj(r.body, "organization"), "organizationID", null);
        if (orgID == null || server.organization(orgID) == null)
            throw new ApiServer.ApiError(404, "No organization " + orgID);
        JsonObject ticket = new JsonObject();
        int id = nextTicketID++;
        ticket.addProperty("ticketID", id);
        ticket.addProperty("userID", user.get("userID").getAsInt());
        ticket.add("user", server.summaryUser(user));
        ticket.add("organization", server.summary(server.organization(orgID)));
        for (String field : new String[]{"members", "communicationTypes", "contact", "detail", "articleOrderRequestID", "description"})
            if (r.body.has(field))
                ticket.add(field, r.body.get(field));
        int count = 0;
        for (JsonObject member : ApiServer.list(r.body, "members"))
            count += Math.max(ApiServer.intOr(member, "count", 0), 0);
        ticket.addProperty("count", Math.max(count, 1));
        ticket.add("startDate", r.body.has("startDate") && !r.body.get("startDate").isJsonNull() ? ApiServer.date(r.body.get("startDate")) : new JsonPrimitive(ApiServer.date(new Date())));
        Integer departmentID = ApiServer.intOr(ApiServer.obj(r.body, "department"), "organizationID", null);
        if (departmentID != null)
            ticket.add("department", department(orgID, departmentID));
        ticket.add("status", ApiServer.status("Pending"));
        ticket.addProperty("timeStamp", ApiServer.date(new Date()));
        tickets.put(id, ticket);
        JsonObject answer = ApiServer.message("Ticket #" + id + " sent");
        answer.add("payload", ticket);
        return answer;
    }

    JsonObject department(int orgID, int departmentID) throws ApiServer.ApiError {
        for (JsonObject department : ApiServer.list(server.organization(orgID), "departments"))
            if (department.get("organizationID").getAsInt() == departmentID)
                return server.withoutTables(department);
        throw new ApiServer.ApiError(404, "No department " + departmentID + " at organization " + orgID);
    }

    /** The guest's own tickets, or the staff's venue's; statusIDs or status narrow them. */
    Object list(ApiServer.Request r, boolean venue) throws ApiServer.ApiError {
        JsonObject user = venue ? r.staff() : r.signedIn();
        String statuses = r.q("statusIDs") != null ? r.q("statusIDs") : r.q("status") != null && r.qInt("status") > 0 ? r.q("status") : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject ticket : tickets.values())
            if ((venue ? ApiServer.orgID(ticket) == ApiServer.intOr(user, "organizationID", -1) : ticket.get("userID").getAsInt() == user.get("userID").getAsInt())
                    && (statuses == null || List.of(statuses.split(",")).contains(ApiServer.obj(ticket, "status").get("statusID").getAsString()))
                    && ApiServer.within(ticket, r)
                    && (r.qInt("departmentID") == null || r.qInt("departmentID").equals(ApiServer.intOr(ApiServer.obj(ticket, "department"), "organizationID", null))))
                found.add(withOrder(ticket));
        return ApiServer.page(found, r);
    }

    JsonObject ticket(JsonObject user, Integer id) throws ApiServer.ApiError {
        JsonObject ticket = id == null ? null : tickets.get(id);
        if (ticket == null)
            throw new ApiServer.ApiError(404, "No ticket " + id);
        boolean staff = !ApiServer.CUSTOMER_TYPES.contains(ApiServer.userTypeID(user)) && ApiServer.orgID(ticket) == ApiServer.intOr(user, "organizationID", -1);
        if (!staff && ticket.get("userID").getAsInt() != user.get("userID").getAsInt())
            throw new ApiServer.ApiError(401, "Not your ticket");
        return withOrder(ticket);
    }

    /** The ticket with the pre-order its guest sent for it (an order naming its ticketID), if any. */
    JsonObject withOrder(JsonObject ticket) {
        for (JsonObject order : server.orders.values())
            if (ticket.get("ticketID").equals(order.get("ticketID")))
                ticket.add("articleOrderRequestID", order.get("articleOrderRequestID"));
        return ticket;
    }

    /**
     * A department's code (not a table's) at a venue that takes tickets asks a guest who holds no open ticket there to
     * ask for a place (the CreateTicket dialog); a guest with one is shown the department.
     */
    Object branch(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject answer = (JsonObject) branchOf.handle(r);
        JsonObject branch = answer.getAsJsonObject("payload"), user = r.user();
        int venue = branch.get("mainOrganizationID").getAsInt();
        if (answer.has("dialog") || ApiServer.obj(ApiServer.obj(server.organization(venue), "properties"), "ticket") == null
                || ApiServer.list(server.organization(venue), "departments").stream().noneMatch(d -> d.get("organizationID").equals(branch.get("organizationID"))))
            return answer;
        for (JsonObject ticket : tickets.values())
            if (user != null && ticket.get("userID").equals(user.get("userID")) && ApiServer.orgID(ticket) == venue
                    && !List.of("Committed", "Canceled", "Rejected").contains(ApiServer.str(ApiServer.obj(ticket, "status"), "code")))
                return answer;
        JsonObject dialog = new JsonObject();
        dialog.addProperty("code", 22);
        dialog.addProperty("title", ApiServer.str(branch, "title") + ", " + ApiServer.str(server.organization(venue), "title"));
        dialog.addProperty("message", "Ask for a place here?");
        dialog.addProperty("positiveButton", "Ask");
        dialog.addProperty("negativeButton", "Cancel");
        answer.add("dialog", dialog);
        return answer;
    }

    /** Accept, board, commit and reject are the venue's; the guest may cancel their own. */
    Object step(JsonObject user, JsonObject body, String to) throws ApiServer.ApiError {
        JsonObject ticket = ticket(user, ApiServer.intOr(body, "ticketID", null));
        boolean own = ticket.get("userID").getAsInt() == user.get("userID").getAsInt();
        if (ApiServer.CUSTOMER_TYPES.contains(ApiServer.userTypeID(user)) && !to.equals("Canceled"))
            throw new ApiServer.ApiError(401, "Only the venue can do that");
        String from = ApiServer.str(ApiServer.obj(ticket, "status"), "code");
        List<String> before = Map.of("Accepted", List.of("Pending"), "Assigned", List.of("Pending", "Accepted", "Assigned"), "Boarded", List.of("Accepted", "Assigned"),
                "Committed", List.of("Accepted", "Assigned", "Boarded"), "Rejected", List.of("Pending", "Accepted", "Assigned", "Boarded"),
                "Canceled", List.of("Pending", "Accepted", "Assigned")).get(to);
        if (!before.contains(from))
            throw new ApiServer.ApiError(409, "Ticket #" + ticket.get("ticketID").getAsInt() + " can't go from " + from + " to " + to);
        ticket.add("status", ApiServer.status(to));
        if (!own)
            server.addNotification(ticket.get("userID").getAsInt(), "Ticket #" + ticket.get("ticketID").getAsInt() + ": " + to, null);
        JsonObject answer = ApiServer.message("Ticket " + to);
        answer.add("payload", ticket);
        return answer;
    }

    /** The venue gives a ticket one of its departments and a time. */
    Object assign(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject ticket = ticket(r.staff(), ApiServer.intOr(r.body, "ticketID", null));
        Integer departmentID = ApiServer.intOr(ApiServer.obj(r.body, "department"), "organizationID", null);
        if (departmentID == null)
            throw new ApiServer.ApiError(400, "Choose a department");
        JsonObject department = department(ApiServer.orgID(ticket), departmentID);
        step(r.staff(), r.body, "Assigned");
        ticket.add("department", department);
        if (r.body.has("startDate") && !r.body.get("startDate").isJsonNull())
            ticket.add("startDate", ApiServer.date(r.body.get("startDate")));
        JsonObject answer = ApiServer.message("Ticket #" + ticket.get("ticketID").getAsInt() + " assigned");
        answer.add("payload", ticket);
        return answer;
    }

    /** Sends a message to the guests of the tickets given, as notifications. */
    Object message(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.staff();
        String text = ApiServer.str(r.body, "message");
        if (text == null || text.isEmpty())
            throw new ApiServer.ApiError(400, "Write a message");
        int sent = 0;
        for (JsonObject each : ApiServer.list(r.body, "tickets")) {
            JsonObject ticket = ticket(user, ApiServer.intOr(each, "ticketID", null));
            server.addNotification(ticket.get("userID").getAsInt(), text, null);
            sent++;
        }
        return ApiServer.message(sent + " guest(s) told");
    }
}
