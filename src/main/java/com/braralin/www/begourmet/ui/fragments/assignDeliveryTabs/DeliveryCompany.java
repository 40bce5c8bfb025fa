/*
 * Shows the supplier organization's delivery partner companies as a searchable, selectable list
 * for an order assignment. Each load calls GetDeliveryPartners for supplier.organizationID and
 * caches the reply in fullListItems. filter narrows that cache by the debounced search text before
 * handing rows to the adapter, which also receives the supplier, the pending order and the shared
 * assignRequest. Picking a company stores it as assignRequest.organization.
 */
package com.braralin.www.begourmet.ui.fragments.assignDeliveryTabs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.DeliveryCompanyAdapter;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorCompany;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryCompany extends Fragment {

    /**
     * supplier must be set before onViewCreated, because the load reads its organizationID;
     * assignRequest must be set before a row is picked.
     */
    public Supplier supplier;
    public OrderRequest pendingOrder;
    public AssignRequest assignRequest;

    private Context context;
    private Resources res;
    private RecyclerView rv_list;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ArrayList<DeliveryProcessorCompany> listItems = new ArrayList<>();
    /**
     * Holds the whole list from the last successful response; filter derives the shown rows from
     * it, so an empty search restores every company without a new request.
     */
    private ArrayList<DeliveryProcessorCompany> fullListItems = new ArrayList<>();
    private DeliveryCompanyAdapter deliveryCompanyAdapter;

    private String searchKeyValue = "";

    /**
     * The context is set here. With the no-argument constructor it is taken from the host when the view is created.
     */
    public DeliveryCompany(Context context) {
        this.context = context;
    }

    public DeliveryCompany() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = getResources();
        if (context == null) context = getContext();
        View view = inflater.inflate(R.layout.fragment_assign_delivery_company, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returning here leaves deliveryCompanyAdapter null, which is why onResume checks it
        // before use.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        deliveryCompanyAdapter = new DeliveryCompanyAdapter(context, listItems, object -> onDeliveryCompanySelected(object));
        // The adapter is given the supplier, the pending order and the assign request, with
        // displayPrice set to false, before it is attached to the list.
        deliveryCompanyAdapter.supplier = supplier;
        deliveryCompanyAdapter.orderRequest = pendingOrder;
        deliveryCompanyAdapter.assignRequest = assignRequest;
        deliveryCompanyAdapter.displayPrice = false;

        rv_list = view.findViewById(R.id.rv_list);
        rv_list.setAdapter(deliveryCompanyAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull reloads with cleanFilter false, so the chosen company stays selected.
            mSwipeRefreshLayout.setRefreshing(true);
            loadDeliveryCompanies(false);
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Pull distance: 60% of the parent height, at most 120dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Read once layout has run, so the parent's height is known; the distance is min(60% of
        // the height, 120dp).
        mSwipeRefreshLayout.post(() -> {
            float dragTriggerDistance = Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.6f, 120 * metrics.density);
            // Rounded because the distance is set in whole pixels; a parent 150 px tall at density
            // 2.0 gives min(90, 240) = 90.
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(dragTriggerDistance));
        });

        EditText editText = view.findViewById(R.id.etSearch);
        editText.addTextChangedListener(new TextWatcher() {

            private final long DELAY = 500; // Milliseconds

            private final Handler searchHandler = new Handler(Looper.getMainLooper());
            private Runnable workRunnable;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit cancels the search still pending and schedules a new one 500 ms later,
                // so only the last text typed in a burst is searched.
                searchHandler.removeCallbacks(workRunnable);
                workRunnable = () -> populateBySearch(s.toString());
                searchHandler.postDelayed(workRunnable, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            private void populateBySearch(String s) {
                searchKeyValue = s;
                // A new search always resets the selection, through filter(true).
                filter(true);
            }
        });
        // The spinner is shown before the first request, and both callbacks turn it off; passing
        // true clears any selection when the list arrives.
        mSwipeRefreshLayout.setRefreshing(true);
        loadDeliveryCompanies(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(deliveryCompanyAdapter != null) {
            // The selection is cleared each time the tab resumes, once the adapter exists.
            deliveryCompanyAdapter.clearSelection();
        }
    }

    private void filter(boolean clear) {
        // Stays null when the search is empty, so the adapter gets the whole cached list.
        List<DeliveryProcessorCompany> filteredSuppliers = null;

        if (searchKeyValue.length() > 0) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Case-insensitive substring match on title, phone or email; a null field only
                // fails its own test, so "express" matches the title "City Express".
                filteredSuppliers = fullListItems.stream()
                        .filter(i -> i.title != null && i.title.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                        i.phone != null && i.phone.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                        i.email != null && i.email.toLowerCase().contains(searchKeyValue.toLowerCase())
                        )
                        .collect(Collectors.toList());
            } else {
                // Before API 24 streams aren't available, so this loop applies the same three
                // tests in the same order and gives the same result.
                filteredSuppliers = new ArrayList<>();
                for (DeliveryProcessorCompany company : fullListItems) {
                    if (company.title != null && company.title.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                            company.phone != null && company.phone.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                            company.email != null && company.email.toLowerCase().contains(searchKeyValue.toLowerCase())
                    ) {
                        filteredSuppliers.add(company);
                    }
                }
            }
        }

        if (clear) {
            deliveryCompanyAdapter.clearSelection();
        }

        if (filteredSuppliers != null) {
            deliveryCompanyAdapter.onNewData(filteredSuppliers);
        } else {
            deliveryCompanyAdapter.onNewData(fullListItems);
        }
    }

    public void onDeliveryCompanySelected(Supplier organization) {
        // Replaces any earlier pick on the shared assignRequest.
        assignRequest.organization = organization;
    }

    private void loadDeliveryCompanies(boolean cleanFilter) {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient service = retrofitClient.getClient(context).create(OrganizationClient.class);
        // Only the organization ID is sent, so the list doesn't depend on the search text;
        // searching happens locally in filter.
        service.GetDeliveryPartners(headers, supplier.organizationID).enqueue(new Callback<List<DeliveryProcessorCompany>>() {
            @Override
            public void onResponse(Call<List<DeliveryProcessorCompany>> call, Response<List<DeliveryProcessorCompany>> response) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (response.body() != null && response.isSuccessful()) {
                    // The cache is replaced rather than appended to, so repeated refreshes don't
                    // duplicate rows, and filter reapplies the current search.
                    fullListItems.clear();
                    fullListItems.addAll(response.body());
                    filter(cleanFilter);
                } else if (response.errorBody() != null) {
                    // When an unsuccessful reply carries an error body, it goes to
                    // ApiHandler.getJsonObject; the shown list is left as it was.
                    ApiHandler.getJsonObject(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<DeliveryProcessorCompany>> call, Throwable t) {
                // On a network failure only the spinner stops; the previous list stays.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
