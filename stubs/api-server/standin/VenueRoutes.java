/*
 * Part of the stand-in API server (see ApiServer): finding a venue. Search filters
 * (attributes), bookable venues, partners and member companies, related articles, reviews,
 * followers and calling the waiter. Its data (the venues' tabs, bottom-bar buttons, menu root, attributes,
 * partners, reviews and followers) is api-data-venue.json beside this file, merged into the
 * organizations of api-data.json at each load.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.ApiServer.ApiError;
import standin.ApiServer.Request;

class VenueRoutes {
    static final String DATA_FILE = "api-data-venue.json";
    final ApiServer server;
    JsonObject attributes;
    int nextReviewID;

    VenueRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.routes.put("GET organization-attributes", r -> attributes);
        server.routes.put("GET organization/reservations/availability", this::bookable);
        server.routes.put("GET organization/partners", r -> related(r, "partners"));
        server.routes.put("GET organization/children/companies", r -> related(r, "children"));
        server.routes.put("GET article/related-articles", this::relatedArticles);
        server.routes.put("GET organization/reviews/{id}", this::reviews);
        server.routes.put("POST organization/review", this::postReview);
        server.routes.put("GET organization/follow/{id}", r -> followers(venue(r)).contains(r.signedIn().get("userID")));
        server.routes.put("POST organization/follow", r -> follow(r, true));
        server.routes.put("POST organization/unfollow", r -> follow(r, false));
        server.routes.put("GET organization/followers/{id}", this::getFollowers);
        server.routes.put("POST organization/call-waiter", this::callWaiter);
    }

    void load() {
        JsonObject data = server.data(DATA_FILE);
        attributes = data.getAsJsonObject("attributes");
        nextReviewID = 1;
        for (JsonObject extra : ApiServer.list(data, "organizations")) {
            JsonObject org = server.organization(extra.get("organizationID").getAsInt());
            for (String field : new String[]{"tabTypes", "partners", "children", "followers", "reviews"})
                org.add(field, extra.get(field).deepCopy());
            org.getAsJsonObject("properties").add("bottomBarButtons", extra.get("bottomBarButtons").deepCopy());
            JsonObject own = new JsonObject();
            for (String kind : attributes.keySet()) {
                JsonArray chosen = new JsonArray();
                for (JsonObject attribute : ApiServer.list(attributes, kind))
                    if (extra.getAsJsonObject("attributes").getAsJsonArray(kind).contains(attribute.get("code")))
                        chosen.add(attribute);
                own.add(kind, chosen);
            }
            org.add("attributes", own);
            JsonObject root = extra.getAsJsonObject("menuRoot").deepCopy();
            root.add("children", org.get("articleCategories"));
            JsonArray tree = new JsonArray();
            tree.add(root);
            org.add("articleCategories", tree);
            for (JsonObject review : ApiServer.list(org, "reviews"))
                review.addProperty("organizationReviewID", nextReviewID++);
        }
    }

    /** A venue has each attribute code the search asks for (comma-separated cuisine, specific and promotion codes). */
    static boolean hasAttributes(JsonObject org, Request r) {
        for (String kind : new String[]{"cuisine", "specific", "promotion"})
            if (r.q(kind) != null)
                for (String code : r.q(kind).split(","))
                    if (!ApiServer.list(ApiServer.obj(org, "attributes"), kind).stream().anyMatch(a -> code.equals(ApiServer.str(a, "code"))))
                        return false;
        return true;
    }

    /** The IDs of a category and all below it in the tree; null when none is asked or the tree has no such category. */
    static List<Integer> branch(List<JsonObject> tree, Integer id) {
        for (JsonObject category : tree) {
            if (id != null && category.get("articleCategoryID").getAsInt() == id) {
                List<JsonObject> all = new ArrayList<>();
                flat(List.of(category), all);
                List<Integer> ids = new ArrayList<>();
                all.forEach(c -> ids.add(c.get("articleCategoryID").getAsInt()));
                return ids;
            }
            List<Integer> below = branch(ApiServer.list(category, "children"), id);
            if (below != null)
                return below;
        }
        return null;
    }

    static void flat(List<JsonObject> tree, List<JsonObject> out) {
        for (JsonObject category : tree) {
            out.add(category);
            flat(ApiServer.list(category, "children"), out);
        }
    }

    JsonObject venue(Request r) throws ApiError {
        Integer id = r.path.matches(".*/\\d+$") ? Integer.valueOf(r.path.substring(r.path.lastIndexOf('/') + 1)) : r.qInt("organizationID");
        if (id == null && r.body.has("organizationID"))
            id = r.body.get("organizationID").getAsInt();
        JsonObject org = server.organization(id);
        if (org == null)
            throw new ApiError(404, "No organization " + id);
        return org;
    }

    /** Venues with tables to book, matching the key word, nearest first. */
    Object bookable(Request r) {
        Double lat = r.qDouble("lat"), lon = r.qDouble("long");
        Integer distance = r.qInt("distance");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject org : server.organizations) {
            if (ApiServer.list(org, "departments").stream().noneMatch(d -> ApiServer.list(d, "tables").size() > 0))
                continue;
            if (r.q("key") != null && !ApiServer.matches(org, r.q("key"), "title", "subtitle", "description", "city", "category"))
                continue;
            JsonObject place = server.summary(org);
            if (lat != null && lon != null && (lat != 0 || lon != 0)) {
                place.addProperty("distance", ApiServer.km(org, lat, lon) * 1000);
                if (distance != null && distance > 0 && ApiServer.km(org, lat, lon) > distance)
                    continue;
            }
            found.add(place);
        }
        found.sort((a, b) -> Float.compare(ApiServer.num(a, "distance"), ApiServer.num(b, "distance")));
        return server.page(found, r);
    }

    /** The partners or the member companies of a venue, with their distance from the caller. */
    Object related(Request r, String kind) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        for (var id : venue(r).getAsJsonArray(kind)) {
            JsonObject place = server.summary(server.organization(id.getAsInt()));
            if (r.qDouble("lat") != null && r.qDouble("long") != null)
                place.addProperty("distance", ApiServer.km(place, r.qDouble("lat"), r.qDouble("long")) * 1000);
            found.add(place);
        }
        return found;
    }

    /** What goes with an article: the venue's articles of each other category, one group per category. */
    Object relatedArticles(Request r) throws ApiError {
        JsonObject org = venue(r), article = server.article(r.qInt("articleID"));
        List<JsonObject> groups = new ArrayList<>(), categories = new ArrayList<>();
        flat(ApiServer.list(org, "articleCategories"), categories);
        for (JsonObject category : categories) {
            if (article != null && category.get("articleCategoryID").equals(ApiServer.obj(article, "articleCategory").get("articleCategoryID")))
                continue;
            JsonObject group = new JsonObject();
            group.addProperty("_id", "related-" + category.get("articleCategoryID").getAsInt());
            group.add("title", category.get("title"));
            group.addProperty("selectable", true);
            group.addProperty("min", 0);
            group.addProperty("max", 1);
            JsonArray children = new JsonArray();
            for (JsonObject other : server.articles)
                if (other.get("organizationID").equals(org.get("organizationID")) && ApiServer.bool(other, "isActive")
                        && category.get("articleCategoryID").equals(ApiServer.obj(other, "articleCategory").get("articleCategoryID")))
                    children.add(server.articleView(other));
            group.add("children", children);
            if (children.size() > 0)
                groups.add(group);
        }
        return groups;
    }

    /** The venue's reviews, newest first, with their authors' names. */
    Object reviews(Request r) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject review : ApiServer.list(venue(r), "reviews")) {
            JsonObject view = review.deepCopy();
            JsonObject author = server.userByID(review.get("userID").getAsInt()), user = new JsonObject();
            user.addProperty("name", author == null ? null : (ApiServer.str(author, "firstName") + " " + ApiServer.str(author, "lastName")).replace("null", "").trim());
            view.add("user", user);
            found.add(0, view);
        }
        return server.page(found, r);
    }

    Object postReview(Request r) throws ApiError {
        JsonObject user = r.signedIn(), org = venue(r);
        JsonObject review = new JsonObject();
        review.addProperty("organizationReviewID", nextReviewID++);
        review.add("userID", user.get("userID"));
        review.add("organizationID", org.get("organizationID"));
        review.add("title", r.body.get("title"));
        review.add("review", r.body.get("review"));
        review.add("ratings", r.body.get("ratings"));
        float sum = 0;
        List<JsonObject> ratings = ApiServer.list(r.body, "ratings");
        for (JsonObject rating : ratings)
            sum += ApiServer.num(rating, "value");
        review.addProperty("rating", ratings.isEmpty() ? 0 : sum / ratings.size());
        review.addProperty("timeStamp", ApiServer.date(new Date()));
        org.getAsJsonArray("reviews").add(review);
        return ApiServer.message("Thank you for your review");
    }

    JsonArray followers(JsonObject org) {
        return org.getAsJsonArray("followers");
    }

    Object follow(Request r, boolean follow) throws ApiError {
        JsonObject user = r.signedIn(), org = venue(r);
        followers(org).remove(user.get("userID"));
        if (follow)
            followers(org).add(user.get("userID"));
        return ApiServer.message((follow ? "You follow " : "You no longer follow ") + ApiServer.str(org, "title"));
    }

    Object getFollowers(Request r) throws ApiError {
        List<JsonObject> found = new ArrayList<>();
        for (var id : followers(venue(r))) {
            JsonObject account = new JsonObject();
            account.add("account", server.userByID(id.getAsInt()).get("account"));
            found.add(account);
        }
        return found;
    }

    /** A guest at a table calls the waiter: each of the venue's staff gets a notification naming the table (and the guest the app names). */
    Object callWaiter(Request r) throws ApiError {
        JsonObject user = r.body.has("userID") && !r.body.get("userID").isJsonNull() ? server.userByID(r.body.get("userID").getAsInt()) : r.user();
        int unitID = r.body.get("departmentID").getAsInt();
        Integer venueID = server.venueOf(unitID);
        if (venueID == null)
            throw new ApiError(404, "No table " + unitID);
        String table = server.organization(venueID).get("title").getAsString();
        for (JsonObject department : ApiServer.list(server.organization(venueID), "departments"))
            for (JsonObject unit : ApiServer.list(department, "tables"))
                if (unit.get("organizationID").getAsInt() == unitID)
                    table = ApiServer.str(unit, "title");
        for (JsonObject staff : server.users)
            if (venueID.equals(ApiServer.intOr(staff, "organizationID", null)) && !ApiServer.CUSTOMER_TYPES.contains(server.userTypeID(staff)))
                server.addNotification(staff.get("userID").getAsInt(), table + " calls the waiter" + (user == null ? "" : " (" + ApiServer.str(user, "firstName") + ")"), null);
        return ApiServer.message("Waiter was notified");
    }
}
