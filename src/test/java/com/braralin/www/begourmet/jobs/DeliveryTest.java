package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.ShippingRequests;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Deliveries: the courier's app against the stand-in server (one delivery order is offered to all couriers). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    private Activity startAs(String account) {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        run.signIn(controller.get(), account);
        controller.start().postCreate(null).resume().visible();
        return AppRun.follow(controller.get());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private JsonObject deliveryOrder() {
        for (JsonObject order : run.server.orders())
            if ("Delivery".equals(order.get("operationMode").getAsString()))
                return order;
        return null;
    }

    /** G1: the dispatch list, opened as Table's btnDeliveryList opens it; a row opens DeliveryInfo to assign it. */
    @Test
    public void theDispatchListShowsTheVenuesDeliveriesAndARowOpensItsInfo() {
        Activity table = startAs("dispatcher@begourmet.test");
        Activity list = AppRun.start(ShippingRequests.class, new Intent(table, ShippingRequests.class));
        RecyclerView rows = list.findViewById(R.id.rvList);
        AppRun.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Activity info = AppRun.follow(list);
        assertEquals(DeliveryInfo.class, info.getClass());
        assertEquals("Assign", info.getIntent().getStringExtra("upsertDeliveryMode"));
        System.out.println("INFO " + info);
    }

    @Test
    public void aCourierAcceptsTheOfferAndItIsNoLongerPendingForTheOthers() {
        Activity courier = startAs("delivery@begourmet.test");
        assertEquals(DeliveryRequests.class, courier.getClass());
        AppRun.waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        AppRun.waitFor(() -> deliveryOrder().getAsJsonObject("deliveryInfo").has("assignOrder"));
        assertEquals(5, deliveryOrder().getAsJsonObject("deliveryInfo").getAsJsonObject("assignOrder")
                .getAsJsonObject("user").get("userID").getAsInt());

        courier.finish();
        Activity other = startAs("courier2@begourmet.test");
        View pendingCount = other.findViewById(R.id.pendingOrdersCount);
        AppRun.waitFor(() -> true);
        assertEquals(View.GONE, pendingCount.getVisibility());
    }
}
