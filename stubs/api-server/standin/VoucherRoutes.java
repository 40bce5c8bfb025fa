/*
 * Stand-in API server, vouchers, loyalty and referrals: the user's vouchers, one by id
 * or code, a voucher's QR code and its member invitations (by QR code or by phone contacts),
 * assigning a voucher or joining one as a member from a scanned key, the referral code and the
 * invitation SMS (recorded here; no SMS leaves this machine), and which phone numbers belong to
 * registered users. Vouchers load from api-data-vouchers.json; ApiServer.voucherRule applies one
 * to an order.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import standin.ApiServer.ApiError;
import standin.ApiServer.Request;

import static standin.ApiServer.*;

class VoucherRoutes {
    static final int VOUCHER_CHECK = 2, VOUCHER_INVITATION = 6;
    final ApiServer server;
    final Map<Integer, JsonObject> vouchers = new LinkedHashMap<>();
    /** Keys handed out in QR codes: key -> {type, voucherID, userID}. */
    final Map<String, JsonObject> keys = new HashMap<>();

    VoucherRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.voucherRule = this::forOrder;
        server.routes.put("GET voucher/user/list", this::userVouchers);
        server.routes.put("GET voucher", r -> view(find(r)));
        server.routes.put("GET voucher/verify", this::verify);
        server.routes.put("POST voucher/qrcode", r -> qrAnswer(r, VOUCHER_CHECK));
        server.routes.put("POST voucher/member/invite/qrcode", r -> qrAnswer(r, VOUCHER_INVITATION));
        server.routes.put("POST voucher/member/invite/contacts", this::inviteContacts);
        server.routes.put("POST voucher/assign", r -> redeem(r, VOUCHER_CHECK));
        server.routes.put("POST voucher/member/confirm", r -> redeem(r, VOUCHER_INVITATION));
        server.routes.put("GET campaign/referral", r -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("memberCode", memberCode(r.signedIn()));
            return answer;
        });
        server.routes.put("POST campaign/referral-sms/{id}", this::referralSms);
        server.routes.put("POST user/check-phone", this::checkPhones);
    }

    void load() {
        vouchers.clear();
        keys.clear();
        server.referralSms.clear();
        JsonObject data = server.data("api-data-vouchers.json");
        for (JsonObject voucher : list(data, "vouchers")) {
            vouchers.put(voucher.get("voucherID").getAsInt(), voucher);
            if (voucher.has("printedKey"))
                keys.put(str(voucher, "printedKey"), key(VOUCHER_CHECK, voucher, null));
        }
    }

    static String memberCode(JsonObject user) {
        return String.valueOf(100000 + user.get("userID").getAsInt());
    }

    boolean belongsTo(JsonObject voucher, JsonObject user) {
        int userID = user.get("userID").getAsInt();
        return intOr(voucher, "userID", -1) == userID || list(voucher, "memberIDs", true).contains(userID);
    }

    static boolean active(JsonObject voucher) {
        String now = date(new java.util.Date());
        return now.compareTo(str(voucher, "startDate")) >= 0 && now.compareTo(str(voucher, "endDate")) <= 0;
    }

    /** The voucher as the app reads it: its venues, its members, its status. */
    JsonObject view(JsonObject voucher) {
        JsonObject answer = voucher.deepCopy();
        JsonArray organizations = new JsonArray(), members = new JsonArray();
        for (int id : list(voucher, "organizationIDs", true))
            organizations.add(server.summary(server.organization(id)));
        for (int id : list(voucher, "memberIDs", true))
            members.add(server.summaryUser(server.userByID(id)));
        answer.add("organizations", organizations);
        answer.add("members", members);
        answer.add("status", status(active(voucher) ? "Approved" : "Canceled"));
        return answer;
    }

    Object userVouchers(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        Integer org = r.qInt("organizationID"), category = r.qInt("voucherCategoryID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject voucher : vouchers.values())
            if (belongsTo(voucher, user) && (category == null || obj(voucher, "voucherCategory").get("voucherCategoryID").getAsInt() == category)
                    && (org == null || list(voucher, "organizationIDs", true).contains(org))
                    && (!"true".equals(r.q("onlyActive")) || active(voucher)))
                found.add(view(voucher));
        if ("DESC".equalsIgnoreCase(r.q("sort")))
            java.util.Collections.reverse(found);
        return page(found, r);
    }

    /** A voucher by id (one of the user's) or by code (any), usable at the organization if one is named. */
    JsonObject find(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject voucher = null;
        if (r.qInt("voucherID") != null) {
            voucher = vouchers.get(r.qInt("voucherID"));
            if (voucher != null && !belongsTo(voucher, user))
                voucher = null;
        } else if (r.q("code") != null)
            for (JsonObject v : vouchers.values())
                if (r.q("code").equalsIgnoreCase(str(v, "code")))
                    voucher = v;
        if (voucher == null)
            throw new ApiError(404, "No voucher with this code");
        if (!active(voucher))
            throw new ApiError(410, "This voucher has expired");
        if (r.qInt("organizationID") != null && !list(voucher, "organizationIDs", true).contains(r.qInt("organizationID")))
            throw new ApiError(400, "This voucher isn't valid at " + str(server.organization(r.qInt("organizationID")), "title"));
        return voucher;
    }

    /** CheckVoucher: a voucher id, or a scanned key of a voucher QR code; the payload carries its code. */
    Object verify(Request r) throws ApiError {
        JsonObject voucher;
        if (r.q("key") != null) {
            JsonObject key = keys.get(r.q("key"));
            if (key == null || key.get("type").getAsInt() != VOUCHER_CHECK)
                throw new ApiError(404, "Unknown voucher QR code");
            r.signedIn();
            voucher = vouchers.get(key.get("voucherID").getAsInt());
        } else
            voucher = find(r);
        return dialogAnswer(view(voucher), str(voucher, "title"), "Voucher " + str(voucher, "code") + " is valid", null);
    }

    static JsonObject dialogAnswer(Object payload, String title, String message, String image) {
        JsonObject answer = message(message), dialog = new JsonObject();
        answer.add("payload", GSON.toJsonTree(payload));
        dialog.addProperty("title", title);
        dialog.addProperty("message", message);
        dialog.addProperty("image", image);
        dialog.addProperty("positiveButton", "OK");
        answer.add("dialog", dialog);
        return answer;
    }

    JsonObject owned(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject voucher = vouchers.get(intOr(r.body, "voucherID", -1));
        if (voucher == null || !belongsTo(voucher, user))
            throw new ApiError(404, "No such voucher of yours");
        return voucher;
    }

    void checkShares(JsonObject voucher, int more) throws ApiError {
        Integer shares = intOr(obj(voucher, "properties"), "noOfShares", null);
        if (shares != null && list(voucher, "memberIDs", true).size() + more > shares)
            throw new ApiError(409, shares == 0 ? "This voucher can't be shared" : "This voucher can be shared with " + shares + " members at most");
    }

    /** A key for the voucher (type 2: show to redeem; 6: invite a member), as a QR code image of the JSON the scanner reads. */
    Object qrAnswer(Request r, int type) throws ApiError {
        JsonObject voucher = owned(r);
        if (type == VOUCHER_INVITATION)
            checkShares(voucher, 1);
        String token = Long.toHexString(server.random.nextLong()).toUpperCase();
        JsonObject code = new JsonObject(), qr = new JsonObject();
        keys.put(token, key(type, voucher, r.signedIn()));
        code.addProperty("type", type);
        code.addProperty("token", token);
        qr.addProperty("qrCode", ApiServer.qrPng(code.toString(), 300));
        return dialogAnswer(qr, str(voucher, "title"), type == VOUCHER_CHECK ? "Show this code to redeem the voucher" : "Let your friend scan this code to join", qr.get("qrCode").getAsString());
    }

    static JsonObject key(int type, JsonObject voucher, JsonObject user) {
        JsonObject key = new JsonObject();
        key.addProperty("type", type);
        key.add("voucherID", voucher.get("voucherID"));
        key.add("userID", user == null ? null : user.get("userID"));
        return key;
    }

    /** Members invited from contacts: registered numbers join at once, the others are kept as invited contacts. */
    Object inviteContacts(Request r) throws ApiError {
        JsonObject voucher = owned(r);
        List<JsonObject> contacts = list(r.body, "contactList");
        if (contacts.isEmpty())
            throw new ApiError(400, "Choose the contacts to invite");
        checkShares(voucher, contacts.size());
        if (!voucher.has("invited"))
            voucher.add("invited", new JsonArray());
        int joined = 0;
        for (JsonObject contact : contacts) {
            JsonObject user = registered(digits(contact));
            if (user != null && !belongsTo(voucher, user)) {
                addMember(voucher, user);
                joined++;
            } else if (user == null)
                voucher.getAsJsonArray("invited").add(contact);
        }
        return dialogAnswer(new JsonObject(), str(voucher, "title"), contacts.size() + " invited, " + joined + " joined", null);
    }

    static String digits(JsonObject contact) {
        JsonObject phone = obj(contact, "formattedPhone");
        return phone != null ? phoneKey(phone) : String.valueOf(str(contact, "phone")).replaceAll("[^0-9]", "");
    }

    void addMember(JsonObject voucher, JsonObject user) {
        if (!voucher.has("memberIDs"))
            voucher.add("memberIDs", new JsonArray());
        voucher.getAsJsonArray("memberIDs").add(user.get("userID"));
    }

    /** VoucherAssign takes a type-2 key of an unowned voucher (a printed one) and makes it the user's; VoucherMemberConfirm a type-6 invitation, once. */
    Object redeem(Request r, int type) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject key = keys.get(str(r.body, "key"));
        if (key == null || key.get("type").getAsInt() != type)
            throw new ApiError(404, "This QR code is not a valid voucher code");
        JsonObject voucher = vouchers.get(key.get("voucherID").getAsInt());
        if (belongsTo(voucher, user))
            throw new ApiError(409, "You already have this voucher");
        if (type == VOUCHER_CHECK) {
            if (intOr(voucher, "userID", null) != null)
                throw new ApiError(409, "This voucher belongs to someone else");
            voucher.add("userID", user.get("userID"));
        } else {
            checkShares(voucher, 1);
            addMember(voucher, user);
        }
        if (type == VOUCHER_INVITATION)
            keys.remove(str(r.body, "key"));
        return dialogAnswer(view(voucher), str(voucher, "title"), type == VOUCHER_CHECK ? "The voucher is yours" : "You joined the voucher", null);
    }

    /** The voucher an order names, as the server holds it, when the user may use it at the venue: its owner, a member, anyone for an unowned one, staff who took its code. */
    JsonObject forOrder(JsonObject sent, JsonObject user, int organizationID) throws ApiError {
        JsonObject voucher = vouchers.get(intOr(sent, "voucherID", -1));
        if (voucher == null || user == null || !(belongsTo(voucher, user) || intOr(voucher, "userID", null) == null || !CUSTOMER_TYPES.contains(userTypeID(user))))
            throw new ApiError(404, "No such voucher");
        if (!active(voucher) || !list(voucher, "organizationIDs", true).contains(organizationID))
            throw new ApiError(400, "This voucher can't be used for this order");
        return view(voucher);
    }

    JsonObject registered(String digits) {
        for (JsonObject user : server.users) {
            String phone = phoneKey(obj(user, "formattedPhone") != null ? obj(user, "formattedPhone") : new JsonObject());
            String own = String.valueOf(str(user, "phone")).replaceAll("[^0-9]", "");
            if (!digits.isEmpty() && (digits.equals(phone) || digits.endsWith(own) && own.length() >= 6))
                return user;
        }
        return null;
    }

    Object checkPhones(Request r) throws ApiError {
        r.signedIn();
        List<JsonObject> found = new ArrayList<>();
        for (com.google.gson.JsonElement sent : r.body.has("list") ? r.body.getAsJsonArray("list") : new JsonArray()) {
            JsonObject user = registered(sent.getAsString().replaceAll("[^0-9]", ""));
            if (user != null) {
                JsonObject match = new JsonObject();
                match.add("phone", sent);
                match.add("userID", user.get("userID"));
                found.add(match);
            }
        }
        return found;
    }

    Object referralSms(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String code = r.path.substring(r.path.lastIndexOf('/') + 1), phone = String.valueOf(str(r.body, "phone")).replaceAll("[^0-9]", "");
        if (!code.equals(memberCode(user)))
            throw new ApiError(400, "This referral code isn't yours");
        if (phone.length() < 6)
            throw new ApiError(400, "Invalid phone number");
        if (registered(phone) != null)
            throw new ApiError(409, "This number already has an account");
        server.referralSms.put(phone, code);
        JsonObject answer = message("Invitation sent");
        answer.addProperty("detail", phone);
        return answer;
    }
}
