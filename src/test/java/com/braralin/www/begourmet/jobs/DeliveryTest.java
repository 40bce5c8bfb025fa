package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

    @Test
    public void aCourierAcceptsTheOfferAndItIsNoLongerPendingForTheOthers() {
        Activity courier = startAs("delivery@begourmet.test");
        assertEquals(DeliveryRequests.class, courier.getClass());
        // The offer's popup opens 100 ms after the offers arrive.
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return latestPopup() != null && latestPopup().isShowing();
        });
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
