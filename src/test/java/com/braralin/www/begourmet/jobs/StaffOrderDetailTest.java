package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.ui.orders.OrderReplaceItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The order detail's actions (F5), from a staff member's start: Requests → an order's card → RequestOrderDetails. */
@RunWith(RobolectricTestRunner.class)
public class StaffOrderDetailTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** A guest's order at table 111 (two of the article), opened from the staff member's Requests. */
    Activity detail(String account, int articleID) {
        order = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, articleID);
        Activity list = startAs(account);
        StaffRequestsTest.row(list, 0).findViewById(R.id.ll_card).performClick();
        Activity detail = AppRun.follow(list);
        AppRun.waitFor(() -> true);
        return detail;
    }

    JsonObject order;

    Activity startAs(String account) {
        org.robolectric.android.controller.ActivityController<com.braralin.www.begourmet.SplashScreenActivity> controller =
                org.robolectric.Robolectric.buildActivity(com.braralin.www.begourmet.SplashScreenActivity.class, new android.content.Intent()).create();
        run.signIn(controller.get(), account);
        controller.start().postCreate(null).resume().visible();
        return AppRun.follow(controller.get());
    }

    static View row(Activity screen, int list, int position) {
        RecyclerView rv = screen.findViewById(list);
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The order tab's line opens OrderReplaceItem; with nothing chosen it refuses, then the chosen article takes the line's place. */
    @Test
    public void theOrderDetailReplacesAnItem() {
        Activity detail = detail("frontdesk@begourmet.test", 1001);
        detail.findViewById(R.id.btn_operation_mode).performClick();
        row(detail, R.id.rvList_order, 1).findViewById(R.id.ll_productContent).performClick();
        Activity replace = AppRun.follow(detail);
        assertEquals(OrderReplaceItem.class, replace.getClass());
        replace.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please, select at least one product to replace with.", ShadowToast.getTextOfLatestToast());
        RecyclerView products = replace.findViewById(R.id.rv_products);
        AppRun.waitFor(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 3);
        for (int i = 0; i < products.getAdapter().getItemCount(); i++) {
            View product = row(replace, R.id.rv_products, i);
            if (((TextView) product.findViewById(R.id.tvTitle)).getText().toString().equals("Mici"))
                product.findViewById(R.id.btnAddPlus).performClick();
        }
        replace.findViewById(R.id.btnConfirm).performClick();
        AppRun.waitFor(replace::isFinishing);
        JsonArray lines = run.server.order(order.get("articleOrderRequestID").getAsInt()).getAsJsonArray("articleOrderRequestDetails");
        assertEquals(1, lines.size());
        assertEquals(1003, lines.get(0).getAsJsonObject().getAsJsonObject("article").get("articleID").getAsInt());
    }
}
