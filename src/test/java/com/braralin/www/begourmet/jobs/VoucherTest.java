package com.braralin.www.begourmet.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.AppRun;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 16: vouchers, loyalty and inviting friends, from the account menu of a signed-in customer. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** Splash → home → account menu (rl_menu_account) → PopupLogin. */
    private Activity accountMenu() {
        SplashScreenActivity splash = AppRun.start(SplashScreenActivity.class, new Intent());
        run.signIn(splash, "customer@begourmet.test");
        Activity home = AppRun.follow(splash);
        home.findViewById(R.id.rl_menu_account).performClick();
        Activity menu = AppRun.follow(home);
        assertEquals(PopupLogin.class, menu.getClass());
        return menu;
    }

    /** Waits for the list to hold count rows, then gives the first row's view, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    static android.view.View firstRow(Activity screen, int listID, int count) {
        RecyclerView list = screen.findViewById(listID);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == count);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return row.itemView;
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theCustomersActiveVouchersAndLoyaltyCards() {
        Activity menu = accountMenu();
        menu.findViewById(R.id.btnVoucher).performClick();
        Activity vouchers = AppRun.follow(menu);
        assertEquals(Vouchers.class, vouchers.getClass());
        assertEquals("10% off at Casa Verde", text(firstRow(vouchers, R.id.rv_vouchers, 1), R.id.tv_title));
        vouchers.findViewById(R.id.rbLoyalty).performClick();
        AppRun.waitFor(() -> text(firstRow(vouchers, R.id.rv_vouchers, 1), R.id.tv_title).equals("Loyalty points"));
    }
}
