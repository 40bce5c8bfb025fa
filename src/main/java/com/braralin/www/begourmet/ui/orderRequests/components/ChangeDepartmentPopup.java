/*
 * Lets the user pick a department from a searchable, pull-to-refresh list in a full-screen
 * PopupWindow, and reports the chosen ID to mListener. showPopupWindow inflates the layout, sizes
 * its body, starts getDepartments, and wires the search box. It then waits 100 ms on the calling
 * thread's looper before creating the popup, the adapter, its filter and the button handlers.
 * getDepartments replaces the departments field and pushes it into the adapter only if the adapter
 * already exists. A response that arrives earlier is picked up when the adapter is built from
 * departments. context, the adapter, the filter and the swipe layout are all set inside
 * showPopupWindow, so the other methods depend on it having run.
 */
package com.braralin.www.begourmet.ui.orderRequests.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.DepartmentAdapter;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeDepartmentPopup
{
    private PopupWindow popupWindow;
    private RelativeLayout rl_btn_confirm;

    /**
     * Receives the selected department ID when the confirm button is pressed.
     */
    public OnSelectedValueChangeListener<Integer> mListener;

    public List<Supplier> departments = new ArrayList<>();

    private RelativeLayout rl_btn_close;
    private DepartmentAdapter mDepartmentAdapter;
    private Filter filter;
    private RecyclerView rv_list;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private EditText etSearch;
    private Button btn_close_search;
    private Context context;

    /**
     * Starts true even before any popup has been shown.
     */
    private boolean shown = true;
    private Integer selectedDepartmentID;

    public View getView(Context mContext) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the root's layout parameters, which is why
        // showPopupWindow sets them explicitly.
        View view = inflater.inflate(R.layout.component_change_department, null);

        return view;
    }

    public boolean isShown() {
        return shown;
    }

    public void showPopupWindow(final View view) {
        shown = true;
        final View popupView = getView(view.getContext());

        context = view.getContext();

        //  Set LayoutParams
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 100 raw pixels, not density-independent units.
        lp.setMargins(0, 100, 0, 0);
        popupView.setLayoutParams(lp);

        // The cast requires the anchor view's context to be an Activity. Any other context throws
        // ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //  SET BODY HEIGHT AS PERCENT OF SCREEN
        int screenHeight = metrics.heightPixels;
        RelativeLayout body = popupView.findViewById(R.id.rl_body);
        // The body takes 90 percent of the screen height. For example, a 2000 px tall display
        // gives a body of 1800 px.
        if (screenHeight > 0L)
            body.getLayoutParams().height = (int) (screenHeight * 0.9f);

        rv_list = popupView.findViewById(R.id.rv_list);
        rl_btn_close = popupView.findViewById(R.id.rl_btn_close);
        rl_btn_confirm = popupView.findViewById(R.id.rl_btn_confirm);
        etSearch = popupView.findViewById(R.id.etSearch);
        btn_close_search = popupView.findViewById(R.id.btn_close_search);

        mSwipeRefreshLayout = popupView.findViewById(R.id.swipe_container);

        // The request starts before the adapter exists. The departments field carries the result
        // over until the adapter is built.
        getDepartments();

        //  SEARCH HELPER
        etSearch.addTextChangedListener(new TextWatcher()
        {
            Handler searchHandler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (!etSearch.equals(s.toString())) {
                    if (mDepartmentAdapter != null) {

                        // The filter is null until the delayed setup runs, so text typed during
                        // the first 100 ms is not filtered.
                        if (filter != null)
                            filter.filter(s.toString());

                        // The clear button is visible exactly when the search box holds text.
                        if(etSearch.getText().toString().equals("")){
                            btn_close_search.setVisibility(View.GONE);
                        }
                        else {
                            btn_close_search.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    btn_close_search.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        btn_close_search.setOnClickListener(v -> {
            // Setting empty text fires the watcher, which filters again with an empty query and so
            // restores the full list.
            etSearch.setText("");
            btn_close_search.setVisibility(View.GONE);
        });

        //  DELAY BEFORE SHOWING THE POPUP
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                //Instantiates a popup window
                popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                //Close the window when touched outside
                popupWindow.setOutsideTouchable(true);

                // The popup created above is focusable, which lets the search field receive
                // keyboard input. It fills the screen and is anchored to the bottom of the anchor
                // view's window.
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                //Display the content at the bottom of the screen
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                OnSelectedValueChangeListener itemSelection = new OnSelectedValueChangeListener() {
                    @Override
                    public void onSelectedValueChange(Object item) {
                        // The confirm button appears once a positive ID is selected. Selecting a
                        // non-positive ID later does not hide it again.
                        selectedDepartmentID = (Integer) item;
                        if (selectedDepartmentID > 0)
                            rl_btn_confirm.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSelectedValueChange(Object item, View view) {

                    }
                };

                // If the response has already arrived, departments holds the loaded list.
                // Otherwise it is the initial empty list, and onNewData fills the adapter later.
                mDepartmentAdapter = new DepartmentAdapter(context, departments, itemSelection);
                rv_list.setAdapter(mDepartmentAdapter);
                filter = mDepartmentAdapter.getFilter();

                mSwipeRefreshLayout.setOnRefreshListener(() -> {
                    // Refresh reloads the department list.
                    getDepartments();
                });

                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                mSwipeRefreshLayout.post(() -> {
                    // The pull distance is the smaller of 60 percent of the parent's height and
                    // 120 dp. For example, a 1000 px parent at density 2.0 gives min(600, 240),
                    // which is 240 px. Posting waits for layout so that the parent height is
                    // measured.
                    Float modalHeight = Math.min(((View)mSwipeRefreshLayout.getParent()).getHeight() * 0.6f, 120 * displayMetrics.density);

                    mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(modalHeight));
                });

                mSwipeRefreshLayout.setColorSchemeResources(
                        R.color.colorPrimary,
                        android.R.color.holo_green_dark,
                        android.R.color.holo_orange_dark,
                        android.R.color.holo_blue_dark);

                rl_btn_close.setOnClickListener((v -> dismiss()));
                rl_btn_confirm.setOnClickListener(v -> {
                    // Confirm only reports the ID and leaves the popup open, so closing it is up
                    // to the listener's owner.
                    if (mListener != null)
                        mListener.onSelectedValueChange(selectedDepartmentID);
                });

                // Any touch that reaches the root view without being consumed by a child dismisses
                // the popup.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //Close the window when touched
                        dismiss();
                        return true;
                    }
                });

                populateUI();
            }
        }, 100L);
    }

    public void getDepartments() {
        RetrofitClient retrofitClient= new RetrofitClient();
        retrofitClient.getClient(context).create(OrganizationClient.class).GetEmployeeDepartments(ApiHandler.getAuthorizeHeader(context)).enqueue(new Callback<List<Supplier>>() {

            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                // Only a successful, non-empty list replaces departments. An empty list keeps the
                // previous one, and an error body is passed to ApiHandler.isAuthenticated.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    departments = response.body();

                    if (mDepartmentAdapter != null)
                        mDepartmentAdapter.onNewData(departments);
                }
                else {
                    if (response.errorBody() != null)
                    {
                        ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), context);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                // Failures only stop the refresh spinner. Nothing is shown to the user and the
                // list is left unchanged.
                if (!call.isCanceled()) {
                    if (t instanceof IOException) {
                        //Network error
                    } else {
                        //Conversion error
                    }
                }
            }
        });
    }

    public void dismiss() {
        shown = false;
        // popupWindow stays null until the delayed setup runs, so an earlier dismiss only clears
        // shown.
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    private void populateUI() {

    }
}
