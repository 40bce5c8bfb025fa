/*
 * The stand-in API server's account calls: the KYC tiers (phone and e-mail codes), the
 * user's preferences, the security validations (SMS code and an authenticator key, RFC 6238 TOTP),
 * and an employee's shift among the companies of their holding. Extra stored users and the default
 * preferences come from api-data-account.json beside this file.
 */
package standin;

import static standin.ApiServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountRoutes {
    static final String DATA_FILE = "api-data-account.json";
    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    final ApiServer server;
    JsonObject defaultProperties;

    AccountRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(this::load);
        server.routes.put("GET tier/user", this::tiers);
        server.routes.put("GET tier/phone", r -> {
            r.signedIn();
            return send(digits(r.q("phone")));
        });
        server.routes.put("POST tier/phone", this::validatePhone);
        server.routes.put("GET tier/email", this::sendEmail);
        server.routes.put("POST tier/email", this::validateEmail);
        server.routes.put("GET user", r -> server.publicUser(withDefaults(r.signedIn())));
        server.routes.put("POST user/properties", this::saveProperties);
        server.routes.put("GET user/2fa", this::twoFA);
        server.routes.put("GET user/security/sms", r -> send(phoneOf(r.signedIn())));
        server.routes.put("POST user/security/sms", this::confirmSecurity);
        server.routes.put("GET organization/holding/companies", this::companies);
        server.routes.put("POST organization/employee-shift", this::saveShift);
    }

    void load() {
        JsonObject data = server.data(DATA_FILE);
        defaultProperties = data.getAsJsonObject("properties");
        server.users.addAll(list(data, "users"));
    }

    /** The preferences and validation flags a user has before they first change them. */
    JsonObject withDefaults(JsonObject user) {
        if (!user.has("properties"))
            user.add("properties", defaultProperties.deepCopy());
        for (String flag : new String[]{"twoFA", "smsVerification"})
            if (!user.has(flag))
                user.addProperty(flag, false);
        return user;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    String phoneOf(JsonObject user) throws ApiError {
        if (!user.has("formattedPhone") && str(user, "phone") == null)
            throw new ApiError(400, "Add a phone number to your account first");
        return user.has("formattedPhone") ? phoneKey(obj(user, "formattedPhone")) : digits(str(user, "phone"));
    }

    Object send(String to) throws ApiError {
        if (to.length() < 6)
            throw new ApiError(400, "Type a valid phone number");
        server.sendCode(to);
        return message("Code sent");
    }

    // ---- KYC tiers ----

    Object tiers(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject tier = new JsonObject();
        JsonArray details = new JsonArray();
        int verified = 0;
        for (String title : new String[]{"Phone", "Email"}) {
            boolean done = bool(user, title.toLowerCase() + "Verified");
            verified += done ? 1 : 0;
            JsonObject detail = new JsonObject();
            detail.addProperty("title", title);
            detail.addProperty("status", done ? "Verified" : "Unverified");
            details.add(detail);
        }
        tier.addProperty("title", "Account");
        tier.addProperty("status", verified == 2 ? "Verified" : verified == 0 ? "Unverified" : "Partial");
        tier.add("tierDetailElements", details);
        tier.add("tierLimitElements", new JsonArray());
        return List.of(tier);
    }

    Object validatePhone(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String phone = digits(str(r.body, "phone"));
        server.checkCode(phone, str(r.body, "code"));
        user.addProperty("phone", str(r.body, "phone"));
        user.addProperty("phoneVerified", true);
        return message("Phone number verified");
    }

    Object sendEmail(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        String email = r.q("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ApiError(400, "Type a valid e-mail address");
        JsonObject owner = server.userByAccount(email);
        if (owner != null && owner != user)
            throw new ApiError(409, "This e-mail belongs to another account");
        server.sendCode(email);
        return message("Code sent");
    }

    Object validateEmail(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        server.checkCode(str(r.body, "email"), str(r.body, "code"));
        user.addProperty("email", str(r.body, "email"));
        user.addProperty("emailVerified", true);
        return message("E-mail verified");
    }

    // ---- Preferences ----

    Object saveProperties(ApiServer.Request r) throws ApiError {
        JsonObject user = withDefaults(r.signedIn());
        JsonObject sent = obj(r.body, "properties"), kept = user.getAsJsonObject("properties");
        if (sent == null)
            throw new ApiError(400, "properties is missing");
        for (String choice : new String[]{"language", "currency"}) {
            String value = sent.has(choice) ? str(obj(sent, choice), "value") : null;
            if (value != null && !kept.getAsJsonObject(choice).getAsJsonArray("options").contains(new JsonPrimitive(value)))
                throw new ApiError(400, "Unknown " + choice + " " + value);
            if (value != null)
                kept.getAsJsonObject(choice).addProperty("value", value);
        }
        for (String flag : new String[]{"email_notification", "sms_notification"})
            if (sent.has(flag))
                kept.getAsJsonObject(flag).addProperty("value", bool(obj(sent, flag), "value"));
        return message("Preferences saved");
    }

    // ---- Security validation ----

    Object twoFA(ApiServer.Request r) throws ApiError {
        JsonObject user = r.signedIn();
        if (!user.has("twoFASecret")) {
            StringBuilder secret = new StringBuilder();
            while (secret.length() < 16)
                secret.append(BASE32.charAt(server.random.nextInt(32)));
            user.addProperty("twoFASecret", secret.toString());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", str(user, "twoFASecret"));
        answer.addProperty("qrCode", ApiServer.qrPng("otpauth://totp/" + str(user, "account") + "?secret=" + str(user, "twoFASecret"), 200));
        return answer;
    }

    /** The authenticator key of a base-32 secret for a 30-second step (RFC 6238, HMAC-SHA1, 6 digits). */
    public static String totp(String secret, long step) {
        try {
            byte[] key = new byte[secret.length() * 5 / 8];
            for (int i = 0; i < key.length * 8; i++)
                if ((BASE32.indexOf(secret.charAt(i / 5)) >> (4 - i % 5) & 1) == 1)
                    key[i / 8] |= 0x80 >> (i % 8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 15;
            return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the key is the user's authenticator key of this 30-second step or the one before. */
    static boolean keyRight(JsonObject user, String key) {
        long step = System.currentTimeMillis() / 30000;
        return user.has("twoFASecret") && key != null && (key.equals(totp(str(user, "twoFASecret"), step)) || key.equals(totp(str(user, "twoFASecret"), step - 1)));
    }

    Object confirmSecurity(ApiServer.Request r) throws ApiError {
        JsonObject user = withDefaults(r.signedIn());
        if (r.body.has("key")) {
            if (!keyRight(user, str(r.body, "key")))
                throw new ApiError(400, "The authenticator key is not right");
            user.addProperty("twoFA", true);
            return message("Authenticator confirmed");
        }
        server.checkCode(phoneOf(user), str(r.body, "code"));
        user.addProperty("smsVerification", true);
        return message("Phone confirmed");
    }

    // ---- Employee shift ----

    List<Integer> companiesOf(JsonObject user) {
        List<Integer> ids = list(user, "companies", true);
        return !ids.isEmpty() || !user.has("organizationID") ? ids : List.of(user.get("organizationID").getAsInt());
    }

    Object companies(ApiServer.Request r) throws ApiError {
        List<JsonObject> list = new ArrayList<>();
        for (int id : companiesOf(r.staff()))
            list.add(server.summary(server.organization(id)));
        return list;
    }

    Object saveShift(ApiServer.Request r) throws ApiError {
        JsonObject user = r.staff();
        List<Integer> departments = list(r.body, "departments", true);
        if (departments.isEmpty())
            throw new ApiError(400, "Select at least one outlet");
        if (!companiesOf(user).containsAll(departments))
            throw new ApiError(403, "You don't work for all these outlets");
        JsonArray shift = new JsonArray();
        departments.forEach(shift::add);
        user.add("shiftDepartments", shift);
        return message("Shift saved");
    }
}
