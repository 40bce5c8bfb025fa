package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.ShippingRequests;
import com.braralin.www.begourmet.ui.delivery.AssignDeliveryOrder;
import com.braralin.www.begourmet.ui.delivery.DeliveryBoyLocation;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import org.robolectric.util.ReflectionHelpers;

/** Deliveries: the courier's app against the stand-in server (one delivery order is offered to all couriers). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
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

    /** The dispatch list, opened as Table's btnDeliveryList opens it; a row opens DeliveryInfo to assign it. */
    @Test
    public void theDispatchListShowsTheVenuesDeliveriesAndARowOpensItsInfo() {
        Activity info = dispatchRowInfo();
        assertEquals(DeliveryInfo.class, info.getClass());
        assertEquals("Assign", info.getIntent().getStringExtra("upsertDeliveryMode"));
    }

    /** The dispatcher opens an offered delivery from the list and cancels its assignment. */
    @Test
    public void theDispatcherCancelsAnAssignmentFromTheDeliveryInfo() {
        Activity info = dispatchRowInfo();
        info.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(info::isFinishing);
        assertFalse(deliveryOrder().getAsJsonObject("deliveryInfo").has("assignRequest"));
    }

    /** The dispatcher's list, opened as Table's btnDeliveryList opens it, and the screen its one row opens. */
    private Activity dispatchRowInfo() {
        Activity table = run.startAs("dispatcher@begourmet.test");
        Activity list = AppRun.start(ShippingRequests.class, new Intent(table, ShippingRequests.class));
        RecyclerView rows = list.findViewById(R.id.rvList);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        return AppRun.follow(list);
    }

    /** Picks an address on DeliveryInfo: taps the pin, and the map search answers as MapSearch does (its own intent with the address). */
    private static void pickAddress(Activity info, int pin, double latitude, double longitude) {
        info.findViewById(pin).performClick();
        Intent search = shadowOf(info).getNextStartedActivity();
        UserAddress address = new UserAddress();
        address.street = "Calea Victoriei";
        address.location = new com.braralin.www.begourmet.api.entities.Location(latitude, longitude);
        Intent answer = new Intent(search);
        Bundle bundle = new Bundle();
        bundle.putBinder("userAddress", new ObjectWrapperForBinder(address));
        answer.putExtras(bundle);
        shadowOf(info).receiveResult(search, ActivityRequestCode.UserAddress.getActivityRequestCode(), answer);
    }

    /** The staff's dispatch list, as Table's btnDeliveryList opens it, showing the seeded delivery. */
    private ShippingRequests dispatchList(String account) {
        Activity table = run.startAs(account);
        ShippingRequests list = AppRun.start(ShippingRequests.class, new Intent(table, ShippingRequests.class));
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.rvList)).getChildCount() == 1);
        return list;
    }

    /** The front desk writes a new delivery on the dispatch list and submits it; returns its info screen, which opens the one to assign it. */
    private static Activity newDelivery(ShippingRequests list) {
        list.addNewOrder(null); // the layout's "New order" button
        Activity info = AppRun.follow(list);
        ((EditText) info.findViewById(R.id.et_pickup_name)).setText("Casa Verde");
        pickAddress(info, R.id.rl_pickup_address_pin, 44.40, 26.10);
        ((EditText) info.findViewById(R.id.et_delivery_name)).setText("Ana Pop");
        pickAddress(info, R.id.rl_delivery_address_pin, 44.49, 26.10);
        info.findViewById(R.id.btn_submit).performClick();
        return info;
    }

    /** The front desk writes a new delivery; the delivery companies' tab prices it by distance at the partner's prices. */
    @Test
    public void aNewDeliveryIsPricedByItsDistanceAtThePartnersPrices() {
        Activity assign = AppRun.follow(newDelivery(dispatchList("frontdesk@begourmet.test")));
        ((ViewPager) assign.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> assign.findViewById(R.id.tv_price) != null && assign.findViewById(R.id.tv_price).getVisibility() == View.VISIBLE);
        // 10.01 km (0.09 degrees north): 12 + 1.5 × 10.01
        assertEquals("27.02 RON", ((TextView) assign.findViewById(R.id.tv_price)).getText().toString());
    }

    /** A company's row asked for its price again, then bound to another company (as the list recycles rows), keeps that company's price. */
    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledCompanyRowKeepsItsOwnCompanysPrice() {
        Activity assign = AppRun.follow(newDelivery(dispatchList("frontdesk@begourmet.test")));
        ((ViewPager) assign.findViewById(R.id.view_pager)).setCurrentItem(1);
        waitFor(() -> assign.findViewById(R.id.tv_price) != null && assign.findViewById(R.id.tv_price).getVisibility() == View.VISIBLE);
        View companies = assign.findViewById(R.id.tv_price);
        while (!(companies instanceof RecyclerView))
            companies = (View) companies.getParent();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = ((RecyclerView) companies).getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) companies, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.btn_price).performClick();
        adapter.bindViewHolder(row, 1);
        AppRun.callsEnd();
        // 10.01 km: 10 + 2 × 10.01 at City Couriers
        assertEquals("30.02 RON", ((TextView) row.itemView.findViewById(R.id.tv_price)).getText().toString());
    }

    /** The front desk names, on the couriers' tab, the one courier who is online; back on the list, the summary sends the new delivery, which the list then shows. */
    @Test
    public void theFrontDeskChoosesTheCourierWhoIsOnline() {
        Activity courier = run.startAs("delivery@begourmet.test");
        courier.findViewById(R.id.sw_status).performClick();
        waitFor(() -> "Online".equals(new Session(courier).getUser().status.code));
        courier.finish();
        ShippingRequests list = dispatchList("frontdesk@begourmet.test");
        Activity info = newDelivery(list);
        AssignDeliveryOrder assign = (AssignDeliveryOrder) AppRun.follow(info);
        RecyclerView couriers = assign.findViewById(R.id.rv_list);
        // The tab lists the couriers who are online until other statuses are ticked.
        waitFor(() -> couriers.getChildCount() == 1);
        assign.findViewById(R.id.btn_offline).performClick();
        waitFor(() -> couriers.getChildCount() == 2);
        couriers.getChildAt(0).performClick();
        assign.assign(null); // the layout's "Assign" button
        AssignRequest chosen = (AssignRequest) ((ObjectWrapperForBinder) shadowOf(assign).getResultIntent().getExtras().getBinder("assignRequest")).getData();
        assertEquals("Ion Marin", chosen.user.getFullName());
        PaymentTest.returnResult(assign, info);
        PaymentTest.returnResult(info, list);
        View send = AppRun.follow(list).findViewById(R.id.btn_submit);
        waitFor(send::isEnabled);
        send.performClick();
        waitFor(() -> run.server.order(2) != null);
        assertEquals("Ion", run.server.order(2).getAsJsonObject("deliveryInfo").getAsJsonObject("assignRequest").getAsJsonObject("user").get("firstName").getAsString());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list); // back from the summary: onResume reloads the list
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.rvList)).getAdapter().getItemCount() == 2);
    }

    /** The dispatcher creates a delivery (DeliveryInfo → DeliverySummary) and returns it as the server stored it. */
    private JsonObject createDelivery() {
        ShippingRequests list = dispatchList("dispatcher@begourmet.test");
        list.addNewOrder(null); // the layout's "New order" button
        Activity info = AppRun.follow(list);
        assertEquals("Create", info.getIntent().getStringExtra("upsertDeliveryMode"));
        ((EditText) info.findViewById(R.id.et_pickup_name)).setText("Casa Verde");
        pickAddress(info, R.id.rl_pickup_address_pin, 44.40, 26.10);
        // Without a delivery address the delivery does not go on to its summary.
        info.findViewById(R.id.btn_submit).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        pickAddress(info, R.id.rl_delivery_address_pin, 44.49, 26.10);
        info.findViewById(R.id.btn_submit).performClick();
        Activity summary = AppRun.follow(info);
        View create = summary.findViewById(R.id.btn_submit);
        waitFor(create::isEnabled);
        // 10.01 km at the venue's own couriers' prices (8 + 2 × 10.01), shown before it is sent
        assertEquals("Total: 28.02 RON", ((TextView) summary.findViewById(R.id.tvDueAmount)).getText().toString());
        create.performClick();
        waitFor(() -> run.server.order(2) != null);
        return run.server.order(2);
    }

    private static float cost(JsonObject order) {
        return order.getAsJsonObject("deliveryInfo").getAsJsonObject("deliveryCost").get("amount").getAsFloat();
    }

    /** The dispatcher creates a delivery; the server prices it at the venue's own couriers' prices. */
    @Test
    public void theDispatcherCreatesADeliveryPricedByItsDistance() {
        JsonObject created = createDelivery();
        assertEquals("Shipping", created.get("operationMode").getAsString());
        // 10.01 km at the venue's own couriers' prices: 8 + 2 × 10.01
        assertEquals(28.02f, cost(created), 0.001);
    }

    /** The dispatcher opens the delivery from the list, moves its delivery address (priced again), then cancels it. */
    @Test
    public void theDispatcherEditsThenCancelsADelivery() {
        createDelivery();
        Activity list = AppRun.start(ShippingRequests.class, new Intent(RuntimeEnvironment.getApplication(), ShippingRequests.class));
        RecyclerView rows = list.findViewById(R.id.rvList);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        rows.scrollToPosition(1);
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity info = AppRun.follow(list);
        assertEquals("Request", info.getIntent().getStringExtra("upsertDeliveryMode"));
        pickAddress(info, R.id.rl_delivery_address_pin, 44.45, 26.10);
        info.findViewById(R.id.btn_update_order).performClick();
        waitFor(info::isFinishing);
        // 5.56 km now: 8 + 2 × 5.56
        assertEquals(19.12f, cost(run.server.order(2)), 0.001);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity again = AppRun.follow(list);
        again.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(again::isFinishing);
        assertEquals("Canceled", run.server.order(2).getAsJsonObject("status").get("code").getAsString());
    }

    /** The courier goes online, takes the offer, picks the order up and delivers it. */
    @Test
    public void theCourierGoesOnlinePicksUpAndDelivers() {
        Activity courier = run.startAs("delivery@begourmet.test");
        courier.findViewById(R.id.sw_status).performClick();
        waitFor(() -> "Online".equals(new Session(courier).getUser().status.code));
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        // The order's panel is filled in (its number shown) and the buttons set for its status in one step.
        View pickup = courier.findViewById(R.id.btnPickup), deliver = courier.findViewById(R.id.btnCommit);
        waitFor(() -> "1".contentEquals(((TextView) courier.findViewById(R.id.tv_orderNo)).getText()));
        assertEquals(View.GONE, deliver.getVisibility());
        pickup.performClick();
        waitFor(() -> pickup.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, deliver.getVisibility());
        assertEquals("PickedUp", deliveryOrder().getAsJsonObject("status").get("code").getAsString());
        deliver.performClick();
        waitFor(() -> courier.findViewById(R.id.rl_active_order).getVisibility() == View.GONE);
        assertEquals("Delivered", deliveryOrder().getAsJsonObject("status").get("code").getAsString());
    }

    /** The courier opens the taken order from its panel, calls the customer (once Android's phone permission is granted), messages them and opens the map. */
    @Test
    public void theCourierCallsAndMessagesTheCustomerFromTheOrder() {
        Activity courier = run.startAs("delivery@begourmet.test");
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> "1".contentEquals(((TextView) courier.findViewById(R.id.tv_orderNo)).getText()));
        courier.findViewById(R.id.rl_delivery_panel).performClick();
        Activity order = AppRun.follow(courier);
        order.findViewById(R.id.rl_delivery_phone_call).performClick();
        PermissionsRequest asked = shadowOf(order).getLastRequestedPermission();
        shadowOf(order).grantPermissions(Manifest.permission.CALL_PHONE);
        order.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+40721000008", shadowOf(order).getNextStartedActivity().getDataString());
        order.findViewById(R.id.rl_delivery_whatsapp).performClick();
        assertEquals("https://wa.me/40721000008", shadowOf(order).getNextStartedActivity().getDataString());
        // From here the delivery address's map is the tracking screen, without the order's summary.
        order.findViewById(R.id.rl_delivery_address_pin).performClick();
        Activity map = AppRun.follow(order);
        assertEquals(DeliveryBoyLocation.class, map.getClass());
        assertEquals(View.GONE, map.findViewById(R.id.order_info_panel).getVisibility());
    }

    @Test
    public void aCourierAcceptsTheOfferAndItIsNoLongerPendingForTheOthers() {
        Activity courier = run.startAs("delivery@begourmet.test");
        assertEquals(DeliveryRequests.class, courier.getClass());
        // The offer's popup opens 100 ms after the offers arrive.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return latestPopup() != null && latestPopup().isShowing();
        });
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> deliveryOrder().getAsJsonObject("deliveryInfo").has("assignOrder"));
        assertEquals(5, deliveryOrder().getAsJsonObject("deliveryInfo").getAsJsonObject("assignOrder")
                .getAsJsonObject("user").get("userID").getAsInt());

        courier.finish();
        Activity other = run.startAs("courier2@begourmet.test");
        View pendingCount = other.findViewById(R.id.pendingOrdersCount);
        waitFor(() -> true);
        assertEquals(View.GONE, pendingCount.getVisibility());
    }

    /** The courier takes the offer, then cancels it from the list of their active orders. */
    @Test
    public void theCourierCancelsATakenOrderFromTheActiveList() {
        Activity courier = run.startAs("delivery@begourmet.test");
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow offer = latestPopup();
        offer.getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> "1".contentEquals(((TextView) courier.findViewById(R.id.tv_orderNo)).getText()));
        courier.findViewById(R.id.rl_active_order).performClick();
        waitFor(() -> latestPopup() != offer && ((RecyclerView) latestPopup().getContentView().findViewById(R.id.rv_list)).getChildCount() == 1);
        ((RecyclerView) latestPopup().getContentView().findViewById(R.id.rv_list)).getChildAt(0).findViewById(R.id.ibCancelOrder).performClick();
        waitFor(() -> courier.findViewById(R.id.rl_active_order).getVisibility() == View.GONE);
        assertEquals("Canceled", deliveryOrder().getAsJsonObject("status").get("code").getAsString());
    }

    /** Two couriers see the same offer; the one who accepts second is told another courier took it. */
    @Test
    public void theSecondCourierToAcceptIsToldTheOrderWasTaken() {
        run.startAs("delivery@begourmet.test");
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow first = latestPopup();
        run.startAs("courier2@begourmet.test");
        waitFor(() -> latestPopup() != first && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> deliveryOrder().getAsJsonObject("deliveryInfo").has("assignOrder"));
        run.signIn(RuntimeEnvironment.getApplication(), "delivery@begourmet.test");
        first.getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Order #1 was taken by another courier", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(7, deliveryOrder().getAsJsonObject("deliveryInfo").getAsJsonObject("assignOrder").getAsJsonObject("user").get("userID").getAsInt());
    }

    /** The courier's device reports where it is; the dispatcher opens tracking from the order's courier icon and the map's car stands there. */
    @Test
    public void trackingShowsWhereTheCourierLastReportedBeing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager device = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity courier = run.startAs("delivery@begourmet.test");
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> deliveryOrder().getAsJsonObject("deliveryInfo").has("assignOrder"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.4301);
        here.setLongitude(26.1051);
        here.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        Activity table = run.startAs("dispatcher@begourmet.test");
        Activity list = AppRun.start(ShippingRequests.class, new Intent(table, ShippingRequests.class));
        RecyclerView rows = list.findViewById(R.id.rvList);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Activity info = AppRun.follow(list);
        info.findViewById(R.id.iv_delivery_boy_location).performClick();
        Activity tracking = AppRun.follow(info);
        assertEquals(DeliveryBoyLocation.class, tracking.getClass());
        waitFor(() -> new LatLng(44.4301, 26.1051).equals(ReflectionHelpers.getField(tracking, "deliveryBoyPosition")));
    }

    /** Waits as AppRun does, with the app's clock following the wall clock (the offer popup and the location updates are timed). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
