/*
 * Stand-in API server, the notifications inbox: all of a user's notifications, newest
 * first, their count, and marking several as viewed. The active ones (not yet viewed), their
 * count and marking one as viewed are ApiServer's own.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer.ApiError;
import standin.ApiServer.Request;

import static standin.ApiServer.*;

class NotificationRoutes {
    final ApiServer server;

    NotificationRoutes(ApiServer server) {
        this.server = server;
        server.routes.put("GET user/notifications", r -> page(all(r), r));
        server.routes.put("GET user/notifications/count", r -> all(r).size());
        server.routes.put("POST user/notifications/view", this::viewAll);
    }

    List<JsonObject> all(Request r) throws ApiError {
        int userID = r.signedIn().get("userID").getAsInt();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : server.notifications)
            if (n.get("userID").getAsInt() == userID)
                list.add(0, n);
        return list;
    }

    Object viewAll(Request r) throws ApiError {
        List<Integer> ids = list(r.body, "userNotificationIDs", true);
        int viewed = 0;
        for (JsonObject n : all(r))
            if (ids.contains(n.get("userNotificationID").getAsInt()) && !n.get("isViewed").getAsBoolean()) {
                n.addProperty("isViewed", true);
                viewed++;
            }
        return message(viewed + " viewed");
    }
}
