/*
 * Reads the assignRequest, orderRequest and supplier binders from the launching intent and gives
 * the same instances to both tab fragments. Each tab fills assignRequest.user or
 * assignRequest.organization on that shared object. Changing pages clears both fields, so at most
 * the choice made on the current page survives. assign checks that one of the two is set, then
 * returns the same object, wrapped in a binder, through setResult and finishes.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.fragments.assignDeliveryTabs.DeliveryBoy;
import com.braralin.www.begourmet.ui.fragments.assignDeliveryTabs.DeliveryCompany;
import com.google.android.material.tabs.TabLayout;

/**
 * Picks who delivers an order, opened by DeliveryInfo for the AssignOrder result: a courier of the
 * supplier (DeliveryBoy tab, sets assignRequest.user) or a delivery company (DeliveryCompany tab,
 * sets assignRequest.organization). Both tabs write into the assignRequest received here, which
 * goes back under the AssignOrder result code.
 */
public class AssignDeliveryOrder extends BaseActivity {

    /**
     * A fresh request is used when the launcher passes none. In that case the result carries only
     * the courier or company chosen here.
     */
    private AssignRequest assignRequest = new AssignRequest();
    private OrderRequest orderRequest;
    private Supplier supplier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_delivery_order);

        Bundle extras = getIntent().getExtras();
        // Each extra is taken only when it is an ObjectWrapperForBinder, so a missing key or a
        // binder of another kind leaves the field at its default.
        if (extras != null && extras.getBinder("assignRequest") instanceof ObjectWrapperForBinder) {
            assignRequest = (AssignRequest) ((ObjectWrapperForBinder) extras.getBinder("assignRequest")).getData();
        }
        if (extras != null && extras.getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            orderRequest = (OrderRequest) ((ObjectWrapperForBinder) extras.getBinder("orderRequest")).getData();
        }
        if (extras != null && extras.getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) extras.getBinder("supplier")).getData();
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        viewPager.setAdapter(new DeliveryTabsAdapter(getSupportFragmentManager()));
        // A tab clears its shown selection when it resumes, so the choice made on the other tab is
        // dropped as well.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                assignRequest.user = null;
                assignRequest.organization = null;
            }
        });
    }

    /**
     * Returns the request with the chosen courier or company; nothing is returned until one is
     * chosen.
     */
    public void assign(View view) {
        // Both fields are null at start and again after every page change, so the user must pick
        // on the tab that is currently shown.
        if (assignRequest.user == null && assignRequest.organization == null) {
            Toast.makeText(this, "Select a courier or a delivery company", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // Wraps the very instance the tabs edited, not a copy, so the caller receives the fields
        // the fragments set.
        bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
        intent.putExtras(bundle);
        // The result code reuses the AssignOrder request code. A caller that only checks for
        // RESULT_OK would not recognise this result.
        setResult(ActivityRequestCode.AssignOrder.getActivityRequestCode(), intent);
        finish();
    }

    public void goBack(View view) {
        finish();
    }

    class DeliveryTabsAdapter extends FragmentPagerAdapter {
        /**
         * Both fragments are built once with the adapter and returned from getItem every time, so
         * they keep the fields set in the constructor below.
         */
        private final DeliveryBoy deliveryBoy = new DeliveryBoy(AssignDeliveryOrder.this);
        private final DeliveryCompany deliveryCompany = new DeliveryCompany(AssignDeliveryOrder.this);

        private DeliveryTabsAdapter(FragmentManager manager) {
            // With this behavior only the page on screen is resumed, which is when a tab clears
            // the selection it shows.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // Assigns the activity's fields as they stand when the adapter is built, which is
            // after onCreate has read the extras.
            deliveryBoy.supplier = supplier;
            deliveryBoy.assignRequest = assignRequest;
            deliveryBoy.pendingOrder = orderRequest;
            deliveryCompany.supplier = supplier;
            deliveryCompany.assignRequest = assignRequest;
            deliveryCompany.pendingOrder = orderRequest;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? deliveryBoy : deliveryCompany;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Couriers" : "Delivery companies";
        }
    }
}
