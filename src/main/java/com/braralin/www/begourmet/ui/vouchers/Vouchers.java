/*
 * Shows a paged, pull-to-refresh list of vouchers from the server for one voucher category,
 * optionally limited to one organization. onCreate reads the launching intent's extras to set the
 * title, the filter, the visible category buttons and the selection mode, then starts the first
 * load. getVouchers is the single path to the server and fills the shared items list that
 * VoucherAdapter renders. Scrolling past half of the requested items advances skip and took and
 * appends the next page, while a refresh or a category change resets paging and replaces the list.
 * Tapping a voucher either returns it to the caller as the activity result or opens a details
 * popup, and tapping an organization opens Order and finishes this screen.
 */
package com.braralin.www.begourmet.ui.vouchers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.VoucherAdapter;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.components.VoucherViewPopup;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class Vouchers extends BaseActivity {
    private TextView tv_no_voucher, tv_title;
    private RecyclerView rv_vouchers;
    private SwipeRefreshLayout swipe_container;
    private ImageView iv_logo;
    private Resources res;
    private AlertDialog alertDialog;
    private Context cxt;

    private HorizontalScrollView voucher_type_panel;
    private RadioButton rbDiscount, rbAdmission, rbParking, rbAccommodation, rbLoyalty;
    /**
     * The same list instance is handed to VoucherAdapter, so every change made here must be
     * followed by a notify call on mAdapter before the list view shows it.
     */
    private ArrayList<Voucher> items;
    private VoucherAdapter mAdapter;
    protected ApplicationContext applicationContext;

    /**
     * Paging state: take is the page size (reset to 25 on refresh and on category change), skip is
     * the offset sent with the next request, and took counts the items requested so far, which
     * sets the scroll threshold for loading more.
     */
    public Integer take = 25;
    public Integer took = 25;
    public Integer skip = 0;
    /**
     * Stays null unless the intent carries a positive organizationID, and is passed unchanged to
     * GetVouchers either way.
     */
    private Integer organizationID;
    private Integer voucherCategoryID;
    private boolean hideVoucherCategorySelector;
    /**
     * When true, tapping a voucher returns it to the caller instead of opening the popup.
     */
    private boolean closeOnSelect;
    private Session session;
    private VoucherViewPopup voucherViewPopup;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_vouchers);

        // Kept so the error dialogs in getVouchers can check that this activity is not finishing
        // before showing.
        cxt = this;
        items = new ArrayList<>();
        // Discount is the category used unless the intent supplies a positive voucherCategoryID.
        voucherCategoryID = VoucherCategoryEnum.Discount.getVoucherCategory();

        // init must run first, because everything below reads the views it looks up.
        init();

        if(getIntent().getStringExtra("title") != null) {
            tv_title.setText(getIntent().getStringExtra("title"));

            // An explicit empty title also hides the logo, while a missing title extra leaves both
            // as the layout defines them.
            if(tv_title.getText().toString().equals("")) {
                iv_logo.setVisibility(View.GONE);
            }
        }

        if(getIntent().getIntExtra("organizationID", 0) > 0) {
            organizationID = getIntent().getIntExtra("organizationID", 0);
        }

        if(getIntent().getIntExtra("voucherCategoryID", 0) > 0) {
            // This is only reached for a positive value, so the default argument here is never
            // used.
            voucherCategoryID = getIntent().getIntExtra("voucherCategoryID", VoucherCategoryEnum.Discount.getVoucherCategory());
        }

        if(getIntent().getBooleanExtra("hideVoucherCategorySelector", false)) {
            hideVoucherCategorySelector = true;
            voucher_type_panel.setVisibility(View.GONE);
        } else {
            // When the caller lists the allowed categories, all five buttons are hidden and only
            // those whose ID appears in the array are shown again. IDs that match no case are
            // ignored. The loop variable shadows the field, so the selected category is not
            // changed here.
            if(getIntent().getIntArrayExtra("voucherCategoryIDs") != null) {
                int[] voucherCategoryIDs = getIntent().getIntArrayExtra("voucherCategoryIDs");

                rbDiscount.setVisibility(View.GONE);
                rbAdmission.setVisibility(View.GONE);
                rbAccommodation.setVisibility(View.GONE);
                rbParking.setVisibility(View.GONE);
                rbLoyalty.setVisibility(View.GONE);

                for (int voucherCategoryID : voucherCategoryIDs) {
                    switch (voucherCategoryID) {
                        case VoucherCategoryEnum.discount: {
                            rbDiscount.setVisibility(View.VISIBLE);
                        }
                        break;
                        case VoucherCategoryEnum.admission: {
                            rbAdmission.setVisibility(View.VISIBLE);
                        }
                        break;
                        case VoucherCategoryEnum.accommodation: {
                            rbAccommodation.setVisibility(View.VISIBLE);
                        }
                        break;
                        case VoucherCategoryEnum.parking: {
                            rbParking.setVisibility(View.VISIBLE);
                        }
                        break;
                        case VoucherCategoryEnum.loyalty: {
                            rbLoyalty.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        }

        if(getIntent().getBooleanExtra("closeOnSelect", false)) {
            closeOnSelect = getIntent().getBooleanExtra("closeOnSelect", false);
        }

        // Only the two-argument form reacts, and the one-argument form ignores the call. The
        // tapped view is passed on so the popup can anchor to it.
        OnSelectedValueChangeListener voucherListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object o) {

            }

            @Override
            public void onSelectedValueChange(Object o, View view) {
                if (o != null) {
                    Voucher voucher = (Voucher) o;
                    if(voucher != null) {
                        showVoucherDetails(view, voucher);
                    }
                }
            }
        };

        mAdapter = new VoucherAdapter(this, items, voucherListener);

        // With the selector hidden, the adapter's organizationListener is left unset.
        if(!hideVoucherCategorySelector) {
            mAdapter.organizationListener = new OnSelectedValueChangeListener() {
                @Override
                public void onSelectedValueChange(Object o) {
                    openOrganization((Supplier)o);
                }

                @Override
                public void onSelectedValueChange(Object o, View view) {
                    openOrganization((Supplier)o);
                }
            };
        }

        rv_vouchers.setAdapter(mAdapter);
        // items is still empty here, so the pool for view type 0 is capped at zero. The posted
        // runnable raises the cap to one when the main thread handles its next queued message.
        rv_vouchers.getRecycledViewPool().setMaxRecycledViews(0, items.size());
        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            @Override
            public void run() {
                rv_vouchers.getRecycledViewPool().setMaxRecycledViews(0, 1);
            }
        };
        handler.post(r);
        rv_vouchers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Example: with took at 25, took / 2 is 12 in integer division. Once the first
                // visible position reaches 12, skip becomes 25, took becomes 50 and the next page
                // is appended, and the following load waits for position 25. With nothing shown
                // the position is -1 and never passes the check.
                int current_item = getCurrentItem(recyclerView);

                // load the next page once half of the loaded items have been scrolled past
                if(took / 2 <= current_item) {
                    skip += take;
                    took += take;
                    getVouchers(false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first child's top is not above the
                // list's top, that is, while the list sits at its start. An empty list counts as
                // being at the top.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                if (swipe_container != null) {
                    swipe_container.setEnabled(topRowVerticalPosition >= 0);
                }
            }
        });

        swipe_container = findViewById(R.id.swipe_container);
        // A refresh restarts from the first page and replaces the list once the response arrives.
        swipe_container.setOnRefreshListener(() -> {
            took = take = 25;
            skip = 0;
            getVouchers(true);
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Both values are in pixels: heightPixels is raw, and 120 * density converts 120 dp.
        // Example: a 2000-pixel-high screen at density 3 gives min(1200, 360), so the pull must
        // travel 360 pixels.
        float screen_height_dp = metrics.heightPixels;
        float desired_dp = screen_height_dp * 0.6F;
        float max_dp = 120 * metrics.density;
        Float topLeftColor_use_dp = Math.min(desired_dp, max_dp);
        swipe_container.setDistanceToTriggerSync(Math.round(topLeftColor_use_dp));
        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // The spinner is shown for the first load, and both onResponse and onFailure turn it off.
        swipe_container.setRefreshing(true);
        getVouchers(true);
    }

    @Override
    public void onResume() {
        // Registers this activity as current on the application context, and clearReferences
        // undoes this on destroy.
        this.applicationContext.setCurrentActivity(this);
        super.onResume();

        // The session is rebuilt on every resume.
        session = new Session(this);
    }

    @Override
    protected void onPause() {
        // The registration is set again on pause rather than cleared; only onDestroy removes it.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * The registration is cleared only if it still points at this activity, so a newer screen that
     * registered itself in the meantime keeps its entry.
     */
    private void clearReferences(){
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)){
            applicationContext.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code, not the request code, is compared against VoucherUpsert. The returned
        // position picks the single row to redraw, and it is -1 when the extra is absent.
        if(resultCode == ActivityRequestCode.VoucherUpsert.getActivityRequestCode()) {
            int position = data.getIntExtra("position", -1);
            mAdapter.notifyItemChanged(position);
        }
    }

    private void init() {
        res = getResources();
        session = new Session(this);
        user = session.getUser();

        tv_no_voucher = findViewById(R.id.tv_no_voucher);
        rv_vouchers = findViewById(R.id.rv_vouchers);
        swipe_container = findViewById(R.id.swipe_container);
        voucher_type_panel = findViewById(R.id.voucher_type_panel);
        rbDiscount = findViewById(R.id.rbDiscount);
        rbAdmission = findViewById(R.id.rbAdmission);
        rbAccommodation = findViewById(R.id.rbAccommodation);
        rbParking = findViewById(R.id.rbParking);
        rbLoyalty = findViewById(R.id.rbLoyalty);

        tv_title = findViewById(R.id.tv_title);
        iv_logo = findViewById(R.id.iv_logo);
    }

    /**
     * Starts Order for the supplier's organizationID with the CLEAR_TOP and NEW_TASK flags, then
     * finishes this screen so that leaving Order does not return here.
     */
    private void openOrganization(Supplier org_item) {
        Intent intent = new Intent(this.getApplicationContext(), Order.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("organizationID", org_item.organizationID);
        startActivity(intent);

        finish();
    }


    /**
     * Sends one asynchronous request with the current organization, category, take and skip,
     * sorted "DESC". The clear flag decides whether the response replaces the list (first load,
     * refresh, category change) or is appended to it (next page). Retrofit delivers these
     * callbacks on the Android main thread, so views are updated directly.
     */
    private void getVouchers(boolean clear){
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient client = retrofitClient.getClient(this).create(UserClient.class);
        retrofit2.Call<List<Voucher>> call = client.GetVouchers(headers, organizationID, voucherCategoryID, true, "DESC", take, skip);
        call.enqueue(new retrofit2.Callback<List<Voucher>>() {
            @Override
            public void onResponse(@NonNull Call<List<Voucher>> call, @NonNull Response<List<Voucher>> response) {
                swipe_container.setRefreshing(false);

                // A successful response with a body is the only case that changes items. The
                // empty-state text shows whenever the list ends up empty, for example when a first
                // page returns no vouchers.
                if (response.body() != null && response.isSuccessful()) {
                   if(clear) {
                       items.clear();
                   }

                    items.addAll(response.body());
                    mAdapter.notifyDataSetChanged();

                    if(items.size() > 0) {
                        tv_no_voucher.setVisibility(View.GONE);
                        rv_vouchers.setVisibility(View.VISIBLE);
                    }
                    else {
                        tv_no_voucher.setVisibility(View.VISIBLE);
                        rv_vouchers.setVisibility(View.GONE);
                    }
                } else if (response.errorBody() != null) {
                    // The dialog is built only when isAuthenticated returns true for the parsed
                    // error. It uses the server's "message" field when present and otherwise the
                    // connection-lost text.
                    JSONObject error = ApiHandler.getJsonObject((response.errorBody()));

                    if(ApiHandler.isAuthenticated(error, Vouchers.this)) {
                        // Any earlier dialog is cancelled first, so at most one error dialog is
                        // open at a time.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(Vouchers.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
                        // The dialog is shown only while the activity is not finishing.
                        if (cxt instanceof Activity) {
                            Activity a = (Activity) cxt;
                            if (a != null && !a.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Voucher>> call, @NonNull Throwable t) {
                swipe_container.setRefreshing(false);

                // A lost connection gets only a short toast, while any other failure gets a dialog
                // that cannot be dismissed by tapping outside it.
                if (t instanceof NoConnectivityException){
                    Toast.makeText(Vouchers.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if(alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(Vouchers.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                // Retry repeats the request with the same clear flag and the
                                // current take and skip, so a failed next-page load retries that
                                // same page.
                                getVouchers(clear);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity) {
                        Activity a = (Activity) cxt;
                        if (a != null && !a.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    private void showVoucherDetails(View v, Voucher voucher){
        // In select mode, the voucher is wrapped in a binder and attached to the launching intent
        // under "voucher". It is then returned with VoucherSelect as the result code, which the
        // caller must read from that binder extra.
        if(closeOnSelect) {
            Intent result = getIntent();

            Bundle b = new Bundle();
            b.putBinder("voucher", new ObjectWrapperForBinder(voucher));
            result.putExtras(b);

            setResult(ActivityRequestCode.VoucherSelect.getActivityRequestCode(), result);
            finish();
        } else {
            // A new popup is built only when none is showing, so a second tap while one is open is
            // ignored.
            if(voucherViewPopup == null || !voucherViewPopup.isShown()) {
                voucherViewPopup = new VoucherViewPopup();
                voucherViewPopup.voucher = voucher;
                voucherViewPopup.organizationListener = new OnSelectedValueChangeListener() {
                    @Override
                    public void onSelectedValueChange(Object o) {
                        openOrganization((Supplier)o);
                    }

                    @Override
                    public void onSelectedValueChange(Object o, View view) {
                        openOrganization((Supplier)o);
                    }
                };
                voucherViewPopup.showPopupWindow(v);
            }
        }
    }

    /**
     * Changing the category clears the list at once and reloads it. skip, take and took are
     * reset here, so the new category loads from its first page.
     */
    public void onTicketTypeChanged(View view) {
        // An id that matches no case keeps the current category, but the reset and reload below
        // still run.
        switch (view.getId()) {
            case R.id.rbDiscount: {
                voucherCategoryID = VoucherCategoryEnum.Discount.getVoucherCategory();
            }
            break;
            case R.id.rbAdmission:{
                voucherCategoryID = VoucherCategoryEnum.Admission.getVoucherCategory();
            }
            break;

            case R.id.rbParking:{
                voucherCategoryID = VoucherCategoryEnum.Parking.getVoucherCategory();
            }
            break;

            case R.id.rbAccommodation:{
                voucherCategoryID = VoucherCategoryEnum.Accommodation.getVoucherCategory();
            }
            break;

            case R.id.rbLoyalty:{
                voucherCategoryID = VoucherCategoryEnum.Loyalty.getVoucherCategory();
            }
            break;
        }

        took = take = 25;
        skip = 0;
        swipe_container.setRefreshing(true);
        items.clear();
        mAdapter.notifyDataSetChanged();

        getVouchers(true);
    }

    private int getCurrentItem(RecyclerView recyclerView){
        // Assumes the list uses a LinearLayoutManager, and returns -1 when no item is visible.
        return ((LinearLayoutManager)recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
    }

    /**
     * Closes the screen without setting any result.
     */
    public void goBack(View view){
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
