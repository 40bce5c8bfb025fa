/*
 * Shows the delivery employees of the supplier's organization as a searchable, selectable list for
 * an order assignment. Each load calls GetActiveEmployees with the status IDs chosen through three
 * toggles and caches the reply in fullListItems. filter then narrows that cache by the debounced
 * search text before handing rows to the adapter. Picking a row writes the user into the shared
 * assignRequest. The host must set supplier before the view is created and assignRequest before
 * any row is picked.
 */
package com.braralin.www.begourmet.ui.fragments.assignDeliveryTabs;

import android.content.Context;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.DeliveryBoyAdapter;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.Employee;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryBoy extends Fragment {

    /**
     * supplier.organizationID is read by every load, so supplier must be assigned before
     * onViewCreated runs; assignRequest must be set before a row is picked, because the selection
     * handler writes into it.
     */
    public Supplier supplier;
    public OrderRequest pendingOrder;
    public AssignRequest assignRequest;

    private Context context;
    private RecyclerView rv_list;
    private Button btn_online;
    private Button btn_busy;
    private Button btn_offline;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * fullListItems holds the whole list from the last successful response, and filter builds the
     * shown rows from it, so clearing the search brings back every row without a new request.
     */
    private ArrayList<Employee> listItems = new ArrayList<>();
    private ArrayList<Employee> fullListItems = new ArrayList<>();
    private DeliveryBoyAdapter deliveryBoyAdapter;

    /**
     * An empty value means no search is active, and filter then shows fullListItems unchanged.
     */
    private String searchKeyValue = "";
    /**
     * Status IDs sent with each request; it starts with Online only, and onStatusChanged adds or
     * removes IDs with contains checks so each ID appears at most once.
     */
    private List<Integer> userStatusIDs = new ArrayList<>(Arrays.asList(StatusEnum.Online.getStatusID()));

    /**
     * The context is set here. With the no-argument constructor it is taken from the host when
     * the view is created.
     */
    public DeliveryBoy(Context context) {
        this.context = context;
    }

    public DeliveryBoy() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) context = getContext();
        View view = inflater.inflate(R.layout.fragment_assign_delivery_boy, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view == null) return;

        // Returning here leaves deliveryBoyAdapter null, which is why onResume checks it before
        // use.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The adapter starts from listItems; the rows that follow arrive through onNewData, called
        // from filter.
        deliveryBoyAdapter = new DeliveryBoyAdapter(context, listItems, object -> onDeliveryBoySelected(object));
        rv_list = view.findViewById(R.id.rv_list);
        rv_list.setAdapter(deliveryBoyAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // A pull reloads with cleanFilter false, so the current selection is kept when the new
        // list is shown.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            loadDeliveryBoys(false);
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Pull distance: 60% of the parent height, at most 120dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // This reads the parent's height once layout has run, so the height is known. For example,
        // a parent 400 px tall at density 2.0 gives min(240,
        // 240) = 240 px.
        mSwipeRefreshLayout.post(() -> {
            float dragTriggerDistance = Math.min(((View) mSwipeRefreshLayout.getParent()).getHeight() * 0.6f, 120 * metrics.density);
            // setDistanceToTriggerSync takes whole pixels, so the float is rounded; a parent 1000
            // px tall at density 3.0 gives min(600, 360) = 360.
            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(dragTriggerDistance));
        });

        EditText editText = view.findViewById(R.id.etSearch);
        editText.addTextChangedListener(new TextWatcher() {

            private final long DELAY = 500; // Milliseconds

            // Bound to the main looper, so the delayed search runs on the UI thread, where the
            // adapter is updated.
            private final Handler searchHandler = new Handler(Looper.getMainLooper());
            private Runnable workRunnable;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit cancels the search still waiting and schedules a new one, so typing
                // "ann" quickly runs a single search for "ann" 500 ms after the last key, not
                // three.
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

        btn_online = view.findViewById(R.id.btn_online);
        btn_busy = view.findViewById(R.id.btn_busy);
        btn_offline = view.findViewById(R.id.btn_offline);

        btn_online.setOnClickListener(this::onStatusChanged);
        btn_busy.setOnClickListener(this::onStatusChanged);
        btn_offline.setOnClickListener(this::onStatusChanged);
        // The first load passes true, so any selection is cleared when the first list arrives.
        loadDeliveryBoys(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection is cleared each time the tab resumes, once the adapter exists.
        if(deliveryBoyAdapter != null) {
            deliveryBoyAdapter.clearSelection();
        }
    }

    private void filter(boolean clear) {
        // Stays null when the search is empty, which makes the adapter get the full cached list.
        List<Employee> filteredDeliveryBoys = null;

        if (searchKeyValue.length() > 0) {
            // Streams exist only from API 24, the first level above M; older devices fall back to
            // Util.searchEmployee.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Case-insensitive substring match on first name, last name, "first last", phone
                // or email; a null field only fails its own test. For example, "n l" matches "Ann
                // Lee" only through the joined full name.
                filteredDeliveryBoys = fullListItems.stream()
                        .filter(i ->
                                        i.firstName != null && i.firstName.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                                i.lastName != null && i.lastName.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                                i.firstName != null && i.lastName != null && (i.firstName + " " + i.lastName).toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                                i.phone != null && i.phone.toLowerCase().contains(searchKeyValue.toLowerCase()) ||
                                                i.email != null && i.email.toLowerCase().contains(searchKeyValue.toLowerCase())
                        )
                        .collect(Collectors.toList());
            } else {
                filteredDeliveryBoys = Util.searchEmployee(fullListItems, searchKeyValue);
            }
        }

        if (clear) {
            deliveryBoyAdapter.clearSelection();
        }

        if (filteredDeliveryBoys != null) {
            deliveryBoyAdapter.onNewData(filteredDeliveryBoys);
        } else {
            deliveryBoyAdapter.onNewData(fullListItems);
        }
    }

    public void onDeliveryBoySelected(User user) {
        // Replaces any earlier pick on the shared assignRequest with the chosen user.
        assignRequest.user = user;
    }

    private void loadDeliveryBoys(boolean cleanFilter) {
        // A fresh header map and Retrofit service are built on every load.
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient service = retrofitClient.getClient(context).create(OrganizationClient.class);

        service.GetActiveEmployees(
                headers,
                supplier.organizationID,
                UserTypeEnum.DeliveryBoy.getUserType(),
                userStatusIDs != null && userStatusIDs.size() > 0 ? Util.arrayToString(userStatusIDs, ",") : null
        )
                .enqueue(new Callback<List<Employee>>() {
                    @Override
                    public void onResponse(Call<List<Employee>> call, Response<List<Employee>> response) {
                        // The spinner stops whether or not the request succeeded.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (response.body() != null && response.isSuccessful()) {
                            // The cache is replaced rather than appended to, so repeated refreshes
                            // don't duplicate rows, and filter reapplies the current search to the
                            // new data.
                            fullListItems.clear();
                            fullListItems.addAll(response.body());
                            filter(cleanFilter);
                        } else {
                            response.errorBody();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Employee>> call, Throwable t) {
                        // On a network failure only the spinner stops; the previous list stays on
                        // screen.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    public void onStatusChanged(View view) {
        // The three status buttons are handled as CheckBox; by the time the click listener runs,
        // its checked state already reflects the tap.
        CheckBox checkBox = (CheckBox) view;
        boolean isChecked = checkBox.isChecked();
        // Every case follows the same rule for its own status: checked adds the ID if absent,
        // unchecked removes it if present.
        switch (view.getId()) {
            case R.id.btn_online:
                if (isChecked) {
                    if (!userStatusIDs.contains(StatusEnum.Online.getStatusID())) {
                        userStatusIDs.add(StatusEnum.Online.getStatusID());
                    }
                } else {
                    if (userStatusIDs.contains(StatusEnum.Online.getStatusID())) {
                        // Integer.valueOf selects remove(Object); passing a bare int would call
                        // remove(int) and drop the entry at that position instead.
                        userStatusIDs.remove(Integer.valueOf(StatusEnum.Online.getStatusID()));
                    }
                    checkBox.setChecked(false);
                }
                break;
            case R.id.btn_busy:
                if (isChecked) {
                    if (!userStatusIDs.contains(StatusEnum.Busy.getStatusID())) {
                        userStatusIDs.add(StatusEnum.Busy.getStatusID());
                    }
                } else {
                    if (userStatusIDs.contains(StatusEnum.Busy.getStatusID())) {
                        userStatusIDs.remove(Integer.valueOf(StatusEnum.Busy.getStatusID()));
                    }
                    checkBox.setChecked(false);
                }
                break;
            case R.id.btn_offline:
                if (isChecked) {
                    if (!userStatusIDs.contains(StatusEnum.Offline.getStatusID())) {
                        userStatusIDs.add(StatusEnum.Offline.getStatusID());
                    }
                } else {
                    if (userStatusIDs.contains(StatusEnum.Offline.getStatusID())) {
                        userStatusIDs.remove(Integer.valueOf(StatusEnum.Offline.getStatusID()));
                    }
                    checkBox.setChecked(false);
                }
                break;
        }
        // Any toggle reloads from the server with the new status set and keeps the current
        // selection.
        mSwipeRefreshLayout.setRefreshing(true);
        loadDeliveryBoys(false);
    }
}
