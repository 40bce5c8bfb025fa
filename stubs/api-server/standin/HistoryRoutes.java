/*
 * Order history, receipts and reviews, for the stand-in API server: an order's
 * receipt as a small PDF made from the stored order, venue reviews (which move the venue's
 * rating; api-data-history.json gives each venue's rating types), and product reviews and questions. State lives in memory and is reset on each load.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.ApiServer.ApiError;
import standin.ApiServer.Handler;
import standin.ApiServer.Request;

import static standin.ApiServer.*;

class HistoryRoutes {
    final ApiServer server;
    final List<JsonObject> venueReviews = new ArrayList<>(), articleReviews = new ArrayList<>(), questions = new ArrayList<>();

    HistoryRoutes(ApiServer server) {
        this.server = server;
        server.onLoad.add(() -> {
            PaymentRoutes.data(server, "api-data-history.json");
            venueReviews.clear();
            articleReviews.clear();
            questions.clear();
        });
        Map<String, Handler> routes = server.routes;
        routes.put("GET article/order-request/pdf", this::receipt);
        // The venue's own review list (VenueRoutes, registered before) keeps the review too.
        ApiServer.Handler venueList = routes.get("POST organization/review");
        routes.put("POST organization/review", r -> {
            if (venueList == null)
                return reviewVenue(r);
            Object answer = venueList.handle(r);
            try {
                reviewVenue(r);
            } catch (ApiServer.ApiError notRated) {
                // a review without a full rating is listed but leaves the venue's rating as it is
            }
            return answer;
        });
        routes.put("POST article/review", this::reviewArticle);
        routes.put("GET article/reviews/{id}", r -> newestFirst(articleReviews, r, "articleID"));
        routes.put("POST article/ask", this::ask);
        routes.put("GET article/questions/{id}", r -> newestFirst(questions, r, "articleID"));
    }

    /** The receipt of an order the caller may see: a one-page PDF listing its lines and totals. */
    Object receipt(Request r) throws ApiError {
        JsonObject order = server.orderFor(r, r.qInt("articleOrderRequestID"));
        String currency = " " + str(obj(order, "currency"), "code");
        List<String> lines = new ArrayList<>();
        lines.add(str(obj(order, "organization"), "title") + " - order #" + order.get("articleOrderRequestID").getAsInt());
        for (JsonObject line : list(order, "articleOrderRequestDetails"))
            lines.add(line.get("quantity").getAsInt() + " x " + str(obj(line, "article"), "title") + "  " + num(line, "total") + currency);
        lines.add("Total " + num(order, "total") + currency + ", paid " + num(order, "paid") + currency + ", due " + num(order, "dueAmount") + currency);
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL");
        for (String line : lines)
            text.append(" (").append(line.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        JsonArray data = new JsonArray();
        for (byte b : pdf.toString().getBytes(StandardCharsets.US_ASCII))
            data.add(b);
        JsonObject file = new JsonObject();
        file.addProperty("type", "Buffer");
        file.add("data", data);
        JsonObject answer = new JsonObject();
        answer.add("file", file);
        answer.addProperty("fileName", "order-" + order.get("articleOrderRequestID").getAsInt() + ".pdf");
        return answer;
    }

    /** A guest rates a venue: each rating type's value is 1 to 5; the venue's rating takes their mean. */
    Object reviewVenue(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        JsonObject org = server.organization(intOr(r.body, "organizationID", null));
        if (org == null)
            throw new ApiError(404, "No organization " + r.body.get("organizationID"));
        List<JsonObject> ratings = list(r.body, "ratings");
        if (ratings.isEmpty())
            throw new ApiError(400, "Give a rating");
        float sum = 0;
        for (JsonObject rating : ratings) {
            if (num(rating, "value") < 1 || num(rating, "value") > 5)
                throw new ApiError(400, "A rating is 1 to 5 stars");
            sum += num(rating, "value");
        }
        float mean = sum / ratings.size();
        JsonObject review = stamped(r.body, user);
        review.addProperty("organizationReviewID", venueReviews.size() + 1);
        review.addProperty("rating", round(mean));
        venueReviews.add(review);
        JsonObject total = obj(org, "rating");
        if (total == null)
            org.add("rating", total = new JsonObject());
        int count = intOr(total, "count", 0);
        total.addProperty("value", round((num(total, "value") * count + mean) / (count + 1)));
        total.addProperty("count", count + 1);
        return message("Thank you for your review");
    }

    Object reviewArticle(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        if (intOr(r.body, "articleID", null) == null || server.article(r.body.get("articleID").getAsInt()) == null)
            throw new ApiError(404, "No article " + r.body.get("articleID"));
        int rating = intOr(r.body, "rating", 0);
        if (rating < 1 || rating > 5)
            throw new ApiError(400, "A rating is 1 to 5 stars");
        JsonObject review = stamped(r.body, user);
        review.addProperty("articleReviewID", articleReviews.size() + 1);
        articleReviews.add(review);
        return message("Thank you for your review");
    }

    Object ask(Request r) throws ApiError {
        JsonObject user = r.signedIn();
        if (intOr(r.body, "articleID", null) == null || server.article(r.body.get("articleID").getAsInt()) == null)
            throw new ApiError(404, "No article " + r.body.get("articleID"));
        if (str(r.body, "message") == null || str(r.body, "message").trim().isEmpty())
            throw new ApiError(400, "Write your question");
        JsonObject question = stamped(r.body, user);
        question.addProperty("articleChatID", questions.size() + 1);
        question.add("answers", new JsonArray());
        questions.add(question);
        return message("Your question was sent");
    }

    JsonObject stamped(JsonObject body, JsonObject user) {
        JsonObject item = body.deepCopy();
        item.add("userID", user.get("userID"));
        item.add("user", server.summaryUser(user));
        item.addProperty("timeStamp", date(new Date()));
        return item;
    }

    static List<JsonObject> newestFirst(List<JsonObject> all, Request r, String key) {
        int id = Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : all)
            if (intOr(item, key, -1) == id)
                list.add(0, item);
        return list;
    }
}
