package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.Rabat;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Issue 11: choosing how to order and sending the basket (OperationMode). */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.stop();
    }

    static Supplier venue(int organizationID) throws Exception {
        try (Scanner in = new Scanner(new URL("http://localhost:8089/organization?organizationID=" + organizationID).openStream()).useDelimiter("\\A")) {
            return new Gson().fromJson(in.next(), Supplier.class);
        }
    }

    /** The intent that Order.openBasket builds: venue, chosen mode, the QR code it holds and the basket's lines. */
    static Intent basket(Supplier supplier, String mode, Integer departmentID, int... articleIDs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationMode.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        QRCode qrCode = new QRCode();
        qrCode.organizationID = supplier.organizationID;
        qrCode.departmentID = departmentID;
        qrCode.operationMode = new ArrayList<>(List.of(mode));
        intent.putExtra("qrCode", new Gson().toJson(qrCode));
        intent.putExtra("operationMode", mode);
        ArrayList<ArticleOrderRequestDetails> lines = new ArrayList<>();
        for (int articleID : articleIDs) {
            ArticleOrderRequestDetails line = new ArticleOrderRequestDetails();
            line.article = new Product();
            line.article.articleID = articleID;
            line.quantity = 2;
            line.organizationID = supplier.organizationID;
            line.operationMode = mode;
            lines.add(line);
        }
        bundle.putBinder("productList", new ObjectWrapperForBinder(lines));
        intent.putExtras(bundle);
        return intent;
    }

    @Test
    public void dineInAtATableSendsTheBasketAsAnOrderPricedByTheServer() throws Exception {
        run.signIn(RuntimeEnvironment.getApplication(), "customer@begourmet.test");
        OperationMode screen = AppRun.start(OperationMode.class, basket(venue(1), "Order", 111, 1001, 1004));
        AppRun.waitFor(() -> !screen.isFinishing());
        screen.findViewById(R.id.btn_order).performClick();
        AppRun.waitFor(() -> run.server.orders().size() == 1 || ShadowToast.getTextOfLatestToast() != null);
        JsonObject order = run.server.orders().get(0);
        assertEquals(76f, order.get("total").getAsFloat(), 0.01);
        assertEquals(111, order.get("departmentID").getAsInt());
    }

    /** A customer's order at table 111 of Casa Verde (2 × 24 + 2 × 14), sent straight to the server. */
    JsonObject customerOrder() throws Exception {
        String token = run.server.signIn("customer@begourmet.test").get("token").getAsString();
        String body = "{\"organization\":{\"organizationID\":1},\"departmentID\":111,\"operationMode\":\"Order\",\"articleOrderRequestDetails\":"
                + "[{\"article\":{\"articleID\":1001},\"quantity\":2},{\"article\":{\"articleID\":1004},\"quantity\":2}]}";
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost:8089/article/order-request?v=4").header("x-access-token", token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body)).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class).getAsJsonObject("payload");
        }
    }

    /** TableDetail.openDiscountDialog and RequestOrderDetails open Rabat on an order with its id, venue and type "discount". */
    @Test
    public void aWaitersPercentDiscountOnTheOrderLowersItsTotal() throws Exception {
        int id = customerOrder().get("articleOrderRequestID").getAsInt();
        run.signIn(RuntimeEnvironment.getApplication(), "waiter@begourmet.test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Rabat.class).putExtra("articleOrderRequestID", String.valueOf(id))
                .putExtra("organizationID", "1").putExtra("type", "discount");
        Rabat rabat = AppRun.start(Rabat.class, intent);
        ((EditText) rabat.findViewById(R.id.et_discount_value)).setText("150");
        rabat.findViewById(R.id.tv_discount_type).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        rabat.findViewById(R.id.btnOk).performClick();
        assertEquals("Discount cannot be greater than 100", ShadowToast.getTextOfLatestToast());

        ((EditText) rabat.findViewById(R.id.et_discount_value)).setText("10");
        rabat.findViewById(R.id.btnOk).performClick();
        AppRun.waitFor(rabat::isFinishing);
        assertEquals(68.4f, run.server.order(id).get("total").getAsFloat(), 0.01);
    }
}
