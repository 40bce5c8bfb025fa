/*
 * Part of the stand-in API server (see ApiServer.java): a user's addresses and contact persons.
 * Both live in the user's record, so they start afresh with each load of the data.
 * Also the distance from a venue to an address (util/distance).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class AddressBookRoutes {
    final ApiServer server;
    int nextAddressID = 1, nextContactID = 1;

    AddressBookRoutes(ApiServer server) {
        this.server = server;
        server.routes.put("GET user/addresses", r -> {
            Integer type = r.qInt("addressTypeID");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject address : ApiServer.list(r.signedIn(), "addresses"))
                if (type == null || type.equals(ApiServer.intOr(address, "addressTypeID", null)))
                    found.add(address);
            return found;
        });
        server.routes.put("POST user/address", this::saveAddress);
        server.routes.put("DELETE user/address", r -> remove(r, "addresses", "userAddressID"));
        server.routes.put("GET user/contacts", r -> ApiServer.list(r.signedIn(), "contacts"));
        server.routes.put("POST user/contact/validate/phone", this::validateContact);
        server.routes.put("DELETE user/contact", r -> remove(r, "contacts", "userContactID"));
        server.routes.put("GET util/distance", AddressBookRoutes::distance);
        server.onLoad.add(() -> nextAddressID = nextContactID = 1);
    }

    static JsonArray entries(JsonObject user, String field) {
        if (!user.has(field))
            user.add(field, new JsonArray());
        return user.getAsJsonArray(field);
    }

    /** The entry with the body's id among the user's, or null for a new one; an unknown id is a 404. */
    static JsonObject find(JsonObject user, String field, String idField, Integer id) throws ApiServer.ApiError {
        if (id == null)
            return null;
        for (JsonObject entry : ApiServer.list(user, field))
            if (id.equals(ApiServer.intOr(entry, idField, null)))
                return entry;
        throw new ApiServer.ApiError(404, "No " + idField + " " + id);
    }

    Object saveAddress(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.signedIn();
        if (ApiServer.str(r.body, "street") == null && ApiServer.str(r.body, "mapAddress") == null)
            throw new ApiServer.ApiError(400, "Type the street of the address");
        JsonObject address = r.body.deepCopy(), stored = find(user, "addresses", "userAddressID", ApiServer.intOr(r.body, "userAddressID", null));
        if (stored == null)
            address.addProperty("userAddressID", nextAddressID++);
        else
            entries(user, "addresses").remove(stored);
        address.add("userID", user.get("userID"));
        address.addProperty("timeStamp", ApiServer.date(new Date()));
        entries(user, "addresses").add(address);
        return ApiServer.message("Address saved");
    }

    /** Saves a contact person once the code sent to its phone (CheckPhone) is given back. */
    Object validateContact(ApiServer.Request r) throws ApiServer.ApiError {
        JsonObject user = r.signedIn(), phone = ApiServer.obj(r.body, "formattedPhone");
        if (ApiServer.str(r.body, "name") == null || phone == null)
            throw new ApiServer.ApiError(400, "A contact needs a name and a phone number");
        server.checkCode(ApiServer.phoneKey(phone), ApiServer.str(phone, "verificationCode"));
        JsonObject contact = r.body.deepCopy(), stored = find(user, "contacts", "userContactID", ApiServer.intOr(r.body, "userContactID", null));
        if (stored == null)
            contact.addProperty("userContactID", nextContactID++);
        else
            entries(user, "contacts").remove(stored);
        contact.getAsJsonObject("formattedPhone").remove("verificationCode");
        contact.getAsJsonObject("formattedPhone").addProperty("isValid", true);
        contact.addProperty("phone", ApiServer.str(phone, "callingCode") + ApiServer.str(phone, "phone"));
        contact.add("userID", user.get("userID"));
        entries(user, "contacts").add(contact);
        JsonObject answer = ApiServer.message("Contact saved");
        answer.add("payload", contact);
        return answer;
    }

    Object remove(ApiServer.Request r, String field, String idField) throws ApiServer.ApiError {
        JsonObject user = r.signedIn(), stored = find(user, field, idField, ApiServer.intOr(r.body, idField, null));
        if (stored == null)
            throw new ApiServer.ApiError(400, "Nothing to delete");
        entries(user, field).remove(stored);
        return ApiServer.message("Deleted");
    }

    /** The distance in metres from a venue to an address: a straight line over the earth, as no road router is here. */
    static Object distance(ApiServer.Request r) throws ApiServer.ApiError {
        Double lat1 = r.qDouble("sourceLatitude"), lon1 = r.qDouble("sourceLongitude"), lat2 = r.qDouble("destinationLatitude"), lon2 = r.qDouble("destinationLongitude");
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null)
            throw new ApiServer.ApiError(400, "Both places are needed");
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        JsonObject answer = new JsonObject();
        answer.addProperty("distance", 2 * 6371000.0 * Math.asin(Math.sqrt(a)) + 0.0);
        return answer;
    }
}
