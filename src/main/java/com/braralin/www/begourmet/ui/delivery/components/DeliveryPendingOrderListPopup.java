/*
 * Shows the delivery man's pending orders in a full-screen, focusable PopupWindow whose body takes
 * 90% of the screen height. showPopupWindow inflates the layout and looks up its views right away,
 * then after a 100 ms delay creates the window, the adapter and the close, touch and refresh
 * listeners. Pulling down asks the hosting DeliveryRequests activity for pending orders, while
 * refreshList ends the spinner and gives the adapter a new list. dismiss clears the shown flag,
 * closes the window and drops the reference to it.
 */
package com.braralin.www.begourmet.ui.delivery.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.adapters.DeliveryPendingOrderAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.ui.delivery.DeliveryRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * DeliveryPendingOrderListPopup: popup to display pending order list for delivery man
 */

public class DeliveryPendingOrderListPopup {
    /**
     * Handed to the adapter only inside the delayed setup; later changes to the shown rows go
     * through refreshList, not through this field.
     */
    public List<OrderRequest> pendingOrders = new ArrayList<>();
    public OnSelectedValueChangeListener<OrderRequest> mListener;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rv_list;
    private DeliveryPendingOrderAdapter mPendingOrderAdapter;
    private RelativeLayout rl_btn_close;
    private PopupWindow popupWindow;
    /**
     * The field starts false, but both constructors set it true, so a new popup reports shown
     * before showPopupWindow runs; dismiss is the only place that sets it false.
     */
    private boolean shown = false;
    /**
     * Set from the anchor view in showPopupWindow and read later by the adapter and the refresh
     * listener.
     */
    private Context context;

    public DeliveryPendingOrderListPopup() {
        this.shown = true;
    }

    public DeliveryPendingOrderListPopup(List<OrderRequest> pendingOrders, OnSelectedValueChangeListener<OrderRequest> mListener) {
        this.pendingOrders = pendingOrders;
        this.mListener = mListener;
        this.shown = true;
    }

    /**
     * With no parent given to inflate, the root's XML layout params are ignored; showPopupWindow
     * gives it fresh WRAP_CONTENT params with a 100 px top margin.
     */
    public View getView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return mInflater.inflate(R.layout.component_delivery_pending_order_list, null);
    }

    public boolean isShown() {
        return this.shown;
    }

    /**
     * Needs an anchor whose context is an Activity, since the context is cast to read the default
     * display's metrics; another context type throws ClassCastException.
     */
    public void showPopupWindow(final View view) {
        this.shown = true;
        final View popupView = getView(view.getContext());
        this.context = view.getContext();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 100, 0, 0);
        popupView.setLayoutParams(lp);

        // get device size
        DisplayMetrics display = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(display);
        int mDeviceHeight = display.heightPixels;

        RelativeLayout rl_body = popupView.findViewById(R.id.rl_body);
        // A 2400 px tall screen gives the body (int)(2400 * 0.9) = 2160 px; if the height reads as
        // zero the XML height stays.
        if (mDeviceHeight > 0) {
            rl_body.getLayoutParams().height = (int) (mDeviceHeight * 0.90f );
        }

        this.rv_list = popupView.findViewById(R.id.rv_list);
        this.rl_btn_close = popupView.findViewById(R.id.rl_btn_close);
        this.mSwipeRefreshLayout = popupView.findViewById(R.id.swipe_container);

        // Delay popup creation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Created only once the 100 ms delay has passed; it fills the anchor's window, is
                // focusable, and is placed with bottom gravity.
                popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                // Closes the popup window when touch outside.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                // refreshList checks this adapter for null, so data passed before this point is
                // ignored.
                mPendingOrderAdapter = new DeliveryPendingOrderAdapter(pendingOrders, context, mListener);
                rv_list.setAdapter(mPendingOrderAdapter);
                mSwipeRefreshLayout.setOnRefreshListener(() -> {
                    // A context that is not a DeliveryRequests activity makes the pull do nothing,
                    // and the spinner stays on until refreshList clears it.
                    if (context != null && context instanceof Activity
                            && context instanceof DeliveryRequests) {
                        ((DeliveryRequests)context).getPendingOrders();
                    }
                });

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // The pull distance is the smaller of 60% of the parent's height and 120 dp. A
                // 1000 px parent at density 3 gives min(600, 360) = 360. It is set once the
                // parent has been laid out.
                ((View) mSwipeRefreshLayout.getParent()).addOnLayoutChangeListener(
                        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                            Float refreshHeight = Math.min(v.getHeight() * 0.6f, 120f * dm.density);
                            mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(refreshHeight));
                        });

                mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);

                // Close button listener
                rl_btn_close.setOnClickListener(v -> dismiss());

                // Touch outside listener
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    // The event is consumed and the popup closes for every touch that reaches
                    // popupView itself, that is, one no child view handled.
                    public boolean onTouch(View v, MotionEvent event) {
                        dismiss();
                        return true;
                    }
                });

                populateUI();
            }
        }, 100);
    }

    private void populateUI() {
    }

    /**
     * Turns off the refresh spinner first, then feeds the adapter the new orders, with null
     * treated as an empty list. Nothing reaches the list while the adapter is still null.
     */
    public void refreshList(List<OrderRequest> orders) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mPendingOrderAdapter != null) {
            if (orders == null) {
                orders = new ArrayList<>();
            }
            mPendingOrderAdapter.onNewData(orders);
        }
    }

    public void dismiss() {
        this.shown = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // With the reference cleared, a repeated dismiss only sets the flag, and the closed window
        // can be garbage collected.
        popupWindow = null;
    }
}
