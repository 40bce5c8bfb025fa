/*
 * Builds the home screen in onCreate from three parts. The first is a vertical list of
 * organizations filled by one search call. The second is a tab strip bound to a pager whose pages
 * come from the promotion category call. The third is an open-orders strip that is refreshed on
 * every resume. Each server call uses enqueue, and its callback fills its view only for a
 * successful response with a body; failures leave the views as they were. The location listener
 * created here is shared with every promotions tab.
 */
package com.braralin.www.begourmet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.CategoryListResponse;
import com.braralin.www.begourmet.api.LocationVariable;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.OrganizationItemsAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.components.OpenedOrderQuickView;
import com.braralin.www.begourmet.ui.fragments.menuTabs.FragmentTab;
import com.braralin.www.begourmet.ui.notifications.NotificationPopup;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home screen that R.string.mainActivity names: the organizations near the user (the search
 * PopActivity makes, with no key), the promotions by category (a FragmentTab per category), the
 * user's open orders, and the ways to search (PopActivity), to the main organization's profile
 * (RestaurantPage), to the tenant choice (Contracts) and to the account menu (PopupLogin).
 */
public class MainActivity extends BaseActivity {
    /**
     * Cast once in onCreate; it holds the current-activity slot that onResume sets and onDestroy
     * clears.
     */
    protected ApplicationContext applicationContext;
    /**
     * Starts empty and is filled with the search result; its selection is cleared each time the
     * screen resumes.
     */
    private OrganizationItemsAdapter organizationsAdapter;
    private OpenedOrderQuickView openedOrders;
    private ViewPager viewPager;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_home);
        // Must exist before any tab is built, because PromotionsAdapter.getItem hands this same
        // instance to every FragmentTab.
        locationVariableListener = new LocationVariable();

        RecyclerView rvOrganizations = findViewById(R.id.rv_organizations);
        rvOrganizations.setLayoutManager(new LinearLayoutManager(this));
        // An empty list lets the RecyclerView lay out before getOrganizations answers.
        organizationsAdapter = new OrganizationItemsAdapter(new ArrayList<>(), this);
        rvOrganizations.setAdapter(organizationsAdapter);

        openedOrders = findViewById(R.id.opened_orders);
        // Only selection is handled here. updateData does nothing, because getOpenedOrders
        // refreshes the strip on each resume instead.
        openedOrders.onOrderSelectedListener(new BaseInterface<OrderRequest>() {
            @Override
            public void onSelect(OrderRequest order) {
                openOrder(order);
            }

            @Override
            public void updateData() {
            }
        });

        viewPager = findViewById(R.id.view_pager);
        tabs = findViewById(R.id.tabs);
        // TabLayout follows the pager's adapter, so the tabs appear only once
        // getPromotionCategories sets one.
        tabs.setupWithViewPager(viewPager);

        // The profile button shows only for a positive appOrganizationID, so onProfileClick is
        // reachable only when there is an organization to fetch. A null id or 0 hides it.
        findViewById(R.id.btn_profile).setVisibility(appOrganizationID != null && appOrganizationID > 0 ? View.VISIBLE : View.GONE);

        // Both calls run at the same time and fill separate views, so their order of arrival does
        // not matter.
        getOrganizations();
        getPromotionCategories();

        // A push's dialog that NLServiceReceiver hands to the home screen shows as the popup screen.
        String dialog = getIntent().getStringExtra("dialog");
        // A missing extra and the literal text "null" are both ignored.
        if (dialog != null && !dialog.equals("null"))
            startActivityForResult(new Intent(this, NotificationPopup.class).putExtra("dialog", dialog), ActivityRequestCode.NotificationPopup.getActivityRequestCode());
    }

    @Override
    protected void onResume() {
        // Set on every resume, not only at creation, so returning from another screen makes this
        // one current again.
        applicationContext.setCurrentActivity(this);
        super.onResume();
        // Clears the adapter's itemSelected, so a pick from the previous visit does not carry
        // over.
        if (organizationsAdapter != null)
            organizationsAdapter.itemSelected = null;
        // Reloaded on every resume, so an order closed elsewhere disappears when the user comes
        // back.
        getOpenedOrders();
    }

    @Override
    protected void onDestroy() {
        // The slot is cleared only if it still names this screen. The next screen's onResume
        // usually runs before this onDestroy, and its entry must not be wiped.
        if (this.equals(applicationContext.getCurrentActivity()))
            applicationContext.setCurrentActivity(null);
        super.onDestroy();
    }

    private void getOrganizations() {
        // Exactly 0,0 counts as no known position.
        boolean located = latitude != 0 || longitude != 0;
        // Sends category 5, null for every text filter, and 50 and 0 as the last two arguments.
        // With no known position, latitude and longitude also go as null.
        Call<List<Supplier>> call = new RetrofitClient().getClient(this).create(SupplierClient.class).GetPlacesWithSearch(ApiHandler.getBaseHeader(this), 5,
                located ? String.valueOf(latitude) : null, located ? String.valueOf(longitude) : null,
                null, null, null, null, null, null, 50, 0);
        call.enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                // A failed or body-less response leaves the list empty and shows the user nothing.
                if (response.body() != null && response.isSuccessful())
                    organizationsAdapter.onNewData(response.body());
            }

            // Every failure is ignored, including NoConnectivityException from the interceptor, so
            // the list just stays as it was.
            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
            }
        });
    }

    /** One promotions tab per article category of the venues' category (5, as the search uses). */
    private void getPromotionCategories() {
        Call<List<CategoryListResponse>> call = new RetrofitClient().getClient(this).create(ProductClient.class).CategoryList(ApiHandler.getBaseHeader(this), 5);
        call.enqueue(new Callback<List<CategoryListResponse>>() {
            @Override
            public void onResponse(Call<List<CategoryListResponse>> call, Response<List<CategoryListResponse>> response) {
                // This call is made only once, from onCreate, so the pager gets its adapter once.
                // A failed call leaves both the pager and the tab strip empty.
                if (response.body() != null && response.isSuccessful())
                    viewPager.setAdapter(new PromotionsAdapter(getSupportFragmentManager(), response.body()));
            }

            @Override
            public void onFailure(Call<List<CategoryListResponse>> call, Throwable t) {
            }
        });
    }

    private void getOpenedOrders() {
        // When Util.isAuthenticated reports no signed-in user, the strip is hidden and no request
        // is made.
        if (!Util.isAuthenticated(this, null)) {
            openedOrders.setVisibility(View.GONE);
            return;
        }
        // Uses the authorized header, unlike the two public calls above, and passes null as the
        // call's second argument.
        Call<List<OrderRequest>> call = new RetrofitClient().getClient(this).create(ProductClient.class).UserOpenedOrderRequests(ApiHandler.getAuthorizeHeader(this), null);
        call.enqueue(new Callback<List<OrderRequest>>() {
            @Override
            public void onResponse(Call<List<OrderRequest>> call, Response<List<OrderRequest>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    openedOrders.onNewData(response.body());
                    // An empty result hides the strip rather than showing an empty bar. A failed
                    // call keeps whatever visibility the strip already had.
                    openedOrders.setVisibility(response.body().isEmpty() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<OrderRequest>> call, Throwable t) {
            }
        });
    }

    /** Continues an open order on its venue's page, as OrderHistoryQuickView does. */
    private void openOrder(OrderRequest order) {
        // An order without its organization cannot be opened, because Order is chosen by
        // organizationID.
        if (order == null || order.organization == null)
            return;
        Intent intent = new Intent(this, Order.class);
        // CLEAR_TOP brings back an Order screen already in the task and closes the screens above
        // it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("organizationID", order.organization.organizationID);
        Bundle bundle = new Bundle();
        bundle.putBinder("openedOrder", new ObjectWrapperForBinder(order));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onSearchClick(View view) {
        startActivity(new Intent(this, PopActivity.class));
    }

    public void onContractsClick(View view) {
        startActivity(new Intent(this, Contracts.class));
    }

    /** The profile of the app's main organization (R.string.mainOrganizationID), when it has one. */
    public void onProfileClick(View view) {
        // The supplier is fetched fresh on every click. RestaurantPage opens only for a successful
        // answer with a body; failures are silent.
        Call<Supplier> call = new RetrofitClient().getClient(this).create(SupplierClient.class).GetSupplierDetails(ApiHandler.getBaseHeader(this), appOrganizationID);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                if (response.body() != null && response.isSuccessful()) {
                    Intent intent = new Intent(MainActivity.this, RestaurantPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("supplier", new ObjectWrapperForBinder(response.body()));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
            }
        });
    }

    /**
     * Holds the category list from the server and turns each position into a FragmentTab, labelled
     * with that category's title.
     */
    private class PromotionsAdapter extends FragmentPagerAdapter {
        private final List<CategoryListResponse> categories;

        PromotionsAdapter(FragmentManager manager, List<CategoryListResponse> categories) {
            // With this behaviour only the visible tab reaches the resumed state; the neighbouring
            // pages the pager keeps stay merely started.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.categories = categories;
        }

        @Override
        public Fragment getItem(int position) {
            FragmentTab tab = new FragmentTab();
            // The listener is a live object, so it is given as a field; only the category id goes
            // through the arguments bundle.
            tab.locationVariableListener = locationVariableListener;
            Bundle args = new Bundle();
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for a position,
            // so a tab is built once and then reused.
            args.putInt("categoryID", categories.get(position).articleCategoryID);
            tab.setArguments(args);
            return tab;
        }

        @Override
        public int getCount() {
            // Zero categories gives an empty pager and no tabs.
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the category title as the server sent it.
            return categories.get(position).title;
        }
    }
}
