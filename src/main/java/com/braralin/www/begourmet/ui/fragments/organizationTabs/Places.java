/*
 * Shows the child companies of one supplier in a RecyclerView, with a shimmer skeleton on the
 * first load. When the view is created, it reads the supplier and coordinates from the arguments,
 * builds an adapter with its car time, walk time, share and map controls hidden, shows the
 * skeleton and starts a Retrofit request. The callback refills the shared listItems list and hides
 * the skeleton. setLocation can repeat the request with new coordinates; a new request cancels the
 * pending one under the same name, and onDestroy cancels all of them.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.RestaurantItemsAdapter;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Places extends Fragment {

    private RecyclerViewSkeletonScreen.Builder skeletonScreenBuilder;
    /**
     * Non-null only while placeholders are shown; it is reset to null after hiding, so later hides
     * do nothing.
     */
    private SkeletonScreen skeletonScreen;
    protected ApplicationContext applicationContext;
    private Context context;
    private Resources res;
    public Supplier supplier;
    private Session session;
    private User user;
    /**
     * Pending requests by name; the single key used here is replaced on every request.
     */
    public Map<String, Call> calls = new ArrayMap<>();
    private RestaurantItemsAdapter mAdapter;
    /**
     * Shared with the adapter and refilled in place; it outlives view recreation.
     */
    private List<Supplier> listItems = new ArrayList<>();
    private RecyclerView rv_organizations;
    /**
     * Both stay 0 unless the arguments or setLocation supply values.
     */
    private double latitude;
    private double longitude;
    /**
     * True until the first onResume; since onViewCreated runs earlier, only the first view built
     * gets the skeleton.
     */
    private boolean created = true;

    public Places() {
        //empty constructor for fragment initiation
    }

    /**
     * Context is set through this constructor, or from the activity in onCreate when the
     * no-argument one was used; the session and Retrofit client below use this field.
     */
    public Places(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the application class is ApplicationContext.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        if (context == null)
            context = getActivity();
        res = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_places, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view == null)
            return;

        // No setup for a detached fragment or a finishing activity.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // rv_organizations must be found before the skeleton or closeSkeleton use it.
        init(view);

        session = new Session(context);
        user = session.getUser();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without a wrapped supplier, supplier keeps its previous value, and while that is
            // null no request is sent.
            if (bundle.getBinder("supplier") != null && (ObjectWrapperForBinder) bundle.getBinder("supplier") != null)
                supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("supplier")).getData();
            // These replace any coordinates setLocation stored before the view was created.
            latitude = bundle.getDouble("latitude", 0);
            longitude = bundle.getDouble("longitude", 0);
        }

        // Adapter fields are set before populateOrganizations hands the adapter to the skeleton or
        // the RecyclerView.
        mAdapter = new RestaurantItemsAdapter(listItems);
        mAdapter.hideCarTime = true;
        mAdapter.hideWalkTime = true;
        mAdapter.hideShareButton = true;
        mAdapter.hideMapButton = true;
        mAdapter.location = new com.braralin.www.begourmet.api.entities.Location(latitude, longitude);
        mAdapter.showGallery = true;

        // Skeleton first, so it exists before the async callback tries to close it.
        populateOrganizations();

        getOrganizations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later rebuilt views attach the adapter directly, without placeholders.
        created = false;
    }

    @Override
    public void onDestroy() {
        // Cancelled calls end in onFailure with isCanceled true and show no toast.
        for (Call pendingCall : calls.values())
            pendingCall.cancel();
        super.onDestroy();
    }

    private void init(View view) {
        rv_organizations = view.findViewById(R.id.rv_organizations);
    }

    public void scanQrCode() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // The host activity must be Order, or this cast throws ClassCastException.
            Order orderActivity = (Order) fragmentActivity;
            if (orderActivity != null)
                orderActivity.scanQrCode();
        }
    }

    /**
     * Fetches the child companies of supplier near the current coordinates; the Retrofit callback
     * runs on the main thread.
     */
    private void getOrganizations() {
        if (supplier == null)
            return;

        // BE sure retrofit is initialized
        RetrofitClient retrofit = new RetrofitClient();

        // Remap last call name and cancel it, if the call is still in progress
        String callName = "childrenCompanies";
        // Shares the key of the previous request, so the older one is cancelled and only this one
        // can fill the list.
        Call<List<Supplier>> call = retrofit.getClient(context).create(OrganizationClient.class).GetChildrenCompanies(ApiHandler.getBaseHeader(context), supplier.organizationID, latitude, longitude);
        if (calls != null && calls.containsKey(callName)) {
            Call bufferCall = calls.get(callName);
            if (!bufferCall.isCanceled())
                bufferCall.cancel();
        }
        calls.put(callName, call);

        call.enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                // Only a successful, non-empty body replaces the list; a result of 0 companies
                // leaves the current items shown.
                if (response.body() != null && response.isSuccessful() && response.body().size()>0) {
                    listItems.clear();
                    listItems.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                    closeSkeleton(0);

                } else if (response.errorBody() != null) {
                    // The error body is passed to ApiHandler first; each branch closes the
                    // skeleton.
                    ApiHandler.getJsonObject(response.errorBody());
                    // This uses getContext(), which is null once the fragment is detached, unlike
                    // the context field used elsewhere.
                    Toast.makeText(getContext(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                    closeSkeleton(0);

                } else
                    closeSkeleton(0);
            }

            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
                // A cancel from a newer request or from onDestroy is not reported.
                if (!call.isCanceled()) {
                    Toast.makeText(getContext(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                    closeSkeleton(0);
                }
            }
        });
    }

    private void populateOrganizations() {
        // The first view shows 3 listitem_empty_row placeholders that give way to mAdapter when
        // hidden; a rebuilt view hides any old skeleton and sets the adapter itself.
        if (created) {
            // Make use of skeleton to display temporary placeholders of server data
            skeletonScreenBuilder = Skeleton.bind(rv_organizations).adapter(mAdapter).shimmer(true).angle(20).frozen(false).duration(1200).count(3).load(R.layout.listitem_empty_row);
            skeletonScreen = skeletonScreenBuilder.show();
        } else {
            if (skeletonScreen != null)
                skeletonScreen.hide();
            skeletonScreen = null;
            rv_organizations.setAdapter(mAdapter);
        }

        // Specify the number of recycled views that adapter can take for the very first time
        // that means = the number of items in the list
        rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());

        // Post a message to the UI thread's MessageQueue
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Afterwards limit the pool to a single recycled view
                rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, 1);
            }
        });
    }

    /**
     * Runs after delay ms on the RecyclerView's queue; it does nothing once the skeleton is gone
     * or before the view exists.
     */
    public void closeSkeleton(final int delay) {
        if (rv_organizations != null) {
            rv_organizations.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                        skeletonScreen = null;
                    }
                }
            }, delay);
        }
    }

    public void setLocation(android.location.Location location) {
        // Ignores a null fix and the exact point (0, 0).
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
            return;

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // mAdapter is null before onViewCreated, and with supplier still null no request follows.
        if (mAdapter != null)
            mAdapter.location = new com.braralin.www.begourmet.api.entities.Location(latitude, longitude);

        // Get data from server
        getOrganizations();
    }
}
