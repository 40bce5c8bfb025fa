package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.ChangeTable;
import com.braralin.www.begourmet.ui.QrCode;
import com.braralin.www.begourmet.ui.Table;
import com.braralin.www.begourmet.ui.TableDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Tables (F1), a table's bill (F2) and moving an order to another table (F3), from the waiter's start. */
@RunWith(RobolectricTestRunner.class)
public class StaffTablesTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** The waiter starts the app, lands on Requests and opens the tables (btnTable). */
    Activity tables() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).create();
        run.signIn(controller.get(), "waiter@begourmet.test");
        controller.start().postCreate(null).resume().visible();
        Activity requests = AppRun.follow(controller.get());
        requests.findViewById(R.id.btnTable).performClick();
        Activity table = AppRun.follow(requests);
        assertEquals(Table.class, table.getClass());
        return table;
    }

    static View row(Activity screen, int list, int position) {
        RecyclerView rv = screen.findViewById(list);
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theWaiterSeesTheTablesAndOpensATablesBill() throws Exception {
        new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1001);
        Activity table = tables();
        RecyclerView rv = table.findViewById(R.id.rvTables);
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performClick();
        Activity bill = AppRun.follow(table);
        assertEquals(TableDetail.class, bill.getClass());
        ViewGroup lines = bill.findViewById(R.id.svTable);
        AppRun.waitFor(() -> lines.getChildCount() > 0 && lines.getChildAt(0) instanceof RecyclerView
                && ((RecyclerView) lines.getChildAt(0)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void theWaiterConfirmsATablesPendingItems() {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1002).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        View ordering = row(table, R.id.rvTables, 0).findViewById(R.id.llOrdering);
        ordering.performClick();
        Activity bill = AppRun.follow(table);
        TextView confirm = bill.findViewById(R.id.tvBtn);
        AppRun.waitFor(() -> confirm.isShown() && confirm.getText().toString().equals("Confirm"));
        confirm.performClick();
        AppRun.waitFor(() -> run.server.order(id).getAsJsonArray("articleOrderRequestDetails").get(0).getAsJsonObject()
                .getAsJsonObject("status").get("code").getAsString().equals("Committed"));
    }

    @Test
    public void theWaiterCancelsATablesOrder() {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1004).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        row(table, R.id.rvTables, 0).findViewById(R.id.llSuspendOrder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> StaffRequestsTest.status(run, id).equals("Canceled"));
    }

    @Test
    public void aWaiterMovesAnOrderToAFreeTable() throws Exception {
        int id = new StaffRequestsTest.Orders(run).place("customer@begourmet.test", 111, 1001).get("articleOrderRequestID").getAsInt();
        Activity table = tables();
        row(table, R.id.rvTables, 0).findViewById(R.id.relParent).performLongClick();
        Activity change = AppRun.follow(table);
        assertEquals(ChangeTable.class, change.getClass());
        RecyclerView rv = change.findViewById(R.id.rvTables);
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        row(change, R.id.rvTables, 0).findViewById(R.id.relParent).performClick();
        AppRun.waitFor(() -> run.server.order(id).get("departmentID").getAsInt() == 112);
        AppRun.waitFor(change::isFinishing);
    }

    @Test
    public void theWaiterShowsATablesQrCode() {
        Activity table = tables();
        row(table, R.id.rvTables, 1).findViewById(R.id.llQrCode).performClick();
        Activity qr = AppRun.follow(table);
        assertEquals(QrCode.class, qr.getClass());
        assertNotNull(((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable());
        assertEquals("Table 2 @ Terrace", ((TextView) qr.findViewById(R.id.tvName)).getText().toString());
    }
}
