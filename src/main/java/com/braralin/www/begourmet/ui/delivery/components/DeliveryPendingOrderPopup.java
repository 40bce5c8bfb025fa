/*
 * Offers a pending delivery order to the courier in a full-screen popup with pickup and delivery
 * details, a countdown to the offer's due date, and accept and decline buttons. showPopupWindow
 * inflates the layout, looks up the views at once, and 100 ms later creates the PopupWindow, wires
 * the buttons and fills the views through populateUI; refresh swaps in a new order and refills
 * them. Accept and decline send a request through DeliveryClient, using the context stored by
 * showPopupWindow. On success the countdown is cancelled and mListener receives the accepted
 * order, or null for a decline; null also arrives when the countdown runs out. Server errors and
 * call failures show a dialog whose retry button sends the same request again.
 */
package com.braralin.www.begourmet.ui.delivery.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.StatusDependency;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliveryPendingOrderPopup {
    /**
     * Read only by populateUI to look up the order's status dependency; when it or its nested
     * properties are null, that lookup is skipped.
     */
    public Supplier supplier;
    public OrderRequest activeOrder;
    /**
     * Read only when the delayed runnable in showPopupWindow runs, so a change before that point
     * decides outside-touch handling and touch-to-dismiss.
     */
    public boolean cancelable = true;
    /**
     * Receives the accepted order, or null when the order is declined or the countdown finishes; a
     * null listener means these outcomes are not reported.
     */
    public OnSelectedValueChangeListener<OrderRequest> mListener;
    /**
     * populateUI cancels any previous timer before starting a new one, and a successful accept or
     * decline cancels it too.
     */
    public CountDownTimer countDownTimer;

    /**
     * Set in showPopupWindow and used by both network calls for headers, the Retrofit client, the
     * progress indicator and the dialogs.
     */
    private Context context;
    /**
     * Stays null until the delayed runnable in showPopupWindow creates it, which is why dismiss
     * checks it.
     */
    private PopupWindow popupWindow;
    private TextView tv_pickup_address,tv_pickup_name,tv_delivery_address,tv_delivery_name,
            tv_pickup_time,tv_delivery_time;
    private Button btn_accept,btn_decline;
    /**
     * Holds the latest error dialog; a new one is built only after the previous one is cancelled,
     * so no two stack up.
     */
    private AlertDialog alertDialog;
    private TextView tvCountdownTimer;
    private RelativeLayout rl_timer;
    /**
     * Starts true and is set again by showPopupWindow; only dismiss clears it, so it reflects
     * calls rather than whether the window is on screen.
     */
    private boolean shown = true;

    /**
     * Leaves activeOrder and mListener null; populateUI then fills nothing until refresh supplies
     * an order.
     */
    public DeliveryPendingOrderPopup() {}

    public DeliveryPendingOrderPopup(OrderRequest order, OnSelectedValueChangeListener<OrderRequest> mListener) {
        this.activeOrder = order;
        this.mListener = mListener;
    }

    /**
     * Inflates a fresh layout with no parent on each call, so the caller has to attach layout
     * params itself.
     */
    public View getView(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.component_delivery_pending_order, null);

        return view;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * The anchor view's context is cast to Activity, so the view must belong to an Activity
     * window.
     */
    public void showPopupWindow(final View view) {
        shown = true;
        final View popupView = getView(view.getContext());

        context = view.getContext();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sets a 100-pixel top margin on the popup content.
        layoutParams.setMargins(0, 100, 0, 0);
        popupView.setLayoutParams(layoutParams);

        // get device size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        // The views are looked up right away rather than in the delayed runnable, so a refresh
        // during the 100 ms delay can already fill them.
        tvCountdownTimer = popupView.findViewById(R.id.tvCountdownTimer);
        rl_timer = popupView.findViewById(R.id.rl_timer);
        tv_pickup_address = popupView.findViewById(R.id.tv_pickup_address);
        tv_pickup_name = popupView.findViewById(R.id.tv_pickup_name);
        tv_delivery_address = popupView.findViewById(R.id.tv_delivery_address);
        tv_delivery_name = popupView.findViewById(R.id.tv_delivery_name);
        tv_pickup_time = popupView.findViewById(R.id.tv_pickup_time);
        tv_delivery_time = popupView.findViewById(R.id.tv_delivery_time);
        btn_decline = popupView.findViewById(R.id.btn_decline);
        btn_accept = popupView.findViewById(R.id.btn_accept);

        // The window is created 100 ms later on the current thread's looper; until then
        // popupWindow is null, and a dismiss in that interval finds nothing to close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The focusable flag lets the popup take key and touch input while it fills the
                // screen.
                popupWindow = new PopupWindow(
                        popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);

                popupWindow.setOutsideTouchable(cancelable);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0,0);

                // The handlers read activeOrder when clicked, so a refresh before the tap changes
                // which order is accepted or declined.
                btn_accept.setOnClickListener(innerView -> {
                    assignOrder(activeOrder);
                });

                btn_decline.setOnClickListener(innerView -> {
                    rejectAssignOrder(activeOrder);
                });

                populateUI();

                if(cancelable) {
                    // When cancelable, a touch that reaches the root view closes the popup and is
                    // consumed; the buttons handle their own taps.
                    popupView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View popupView, MotionEvent motionEvent) {
                            dismiss();

                            return true;
                        }
                    });
                }

                // This second fill cancels and restarts the countdown that the first call started.
                populateUI();
            }
        }, 100);
    }

    /**
     * Does nothing while activeOrder is null; otherwise it fills every text field and restarts the
     * countdown from the current order.
     */
    private void populateUI() {
        if(activeOrder != null) {
            // The pickup line falls back to the organization title when the order has no pickup
            // address.
            tv_pickup_address.setText(String.format("%s", activeOrder.pickupAddress != null ? activeOrder.pickupAddress.getAddressLine1() :
                    activeOrder.organization.title));
            // The pickup contact is taken from the pickup address when it has contact info,
            // otherwise from the ordering user; with neither, the field shows just ", ".
            tv_pickup_name.setText(String.format("%s, %s", activeOrder.pickupAddress != null && activeOrder.pickupAddress.contactInfo != null ?
                    activeOrder.pickupAddress.contactInfo.getName() : activeOrder.user != null ? activeOrder.user.getFullName() : "",
                    activeOrder.pickupAddress != null && activeOrder.pickupAddress.contactInfo != null ? activeOrder.pickupAddress.contactInfo.phone :
                            activeOrder.user != null && activeOrder.user.phone != null ? activeOrder.user.phone : ""));
            // deliveryAddress is read without a null check, so the order must carry one.
            tv_delivery_address.setText(String.format("%s", activeOrder.deliveryAddress.getAddress()));
            tv_delivery_name.setText(String.format("%s, %s", activeOrder.contactInfo != null ? activeOrder.contactInfo.getName() : "",
                    activeOrder.contactInfo != null && activeOrder.contactInfo.phone != null ? activeOrder.contactInfo.phone : ""));
            // Uses the assign request's pickup time if present, otherwise the order's due date; a
            // time at or after now shows as HH:mm and a past time as "ASAP". For example, a 14:30
            // pickup shows "14:30" at 14:00 and "ASAP" at 14:45; with neither date the field is
            // empty.
            tv_pickup_time.setText(activeOrder.deliveryInfo != null && activeOrder.deliveryInfo.assignRequest != null && activeOrder.deliveryInfo.assignRequest.pickupTime != null ?
                    activeOrder.deliveryInfo.assignRequest.pickupTime.getTime() >= new Date().getTime() ? Util.formatDate(activeOrder.deliveryInfo.assignRequest.pickupTime, "HH:mm") : "ASAP" :
                    activeOrder.dueDate != null ? activeOrder.dueDate.getTime() >= new Date().getTime() ? Util.formatDate(activeOrder.dueDate, "HH:mm") : "ASAP" : "");
            // Follows the same rule as the pickup time, using the assign request's delivery time
            // before the order's due date.
            tv_delivery_time.setText(activeOrder.deliveryInfo != null && activeOrder.deliveryInfo.assignRequest != null && activeOrder.deliveryInfo.assignRequest.deliveryTime != null ?
                    activeOrder.deliveryInfo.assignRequest.deliveryTime.getTime() >= new Date().getTime() ? Util.formatDate(activeOrder.deliveryInfo.assignRequest.deliveryTime, "HH:mm") : "ASAP" :
                    activeOrder.dueDate != null ? activeOrder.dueDate.getTime() >= new Date().getTime() ? Util.formatDate(activeOrder.dueDate, "HH:mm") : "ASAP" : "");

            if((supplier != null) && (supplier.properties != null) && (supplier.properties.operationMode != null)
                    && (supplier.properties.operationMode.statusDependencies != null)) {
                StatusDependency status = Util.getStatusDependency(supplier.properties.operationMode.statusDependencies, activeOrder.operationMode);
                if((status != null) && (status.statuses != null)) {
                    String value = Util.getRelatedStatus(status.statuses, activeOrder.status.code);
                    if(value != null) {
                        switch (value) {
                            case "Committed": {
                            }
                            break;
                            case "PickedUp": {
                            }
                            break;
                            case "Delivered": {
                            }
                            break;
                        }
                    }
                }
            }

            // Cancels the earlier timer so repeated fills or refreshes never leave two timers
            // writing to the same text view.
            if(countDownTimer != null) {
                countDownTimer.cancel();
            }

            Calendar cal = Calendar.getInstance();
            Calendar result = Calendar.getInstance();

            // A countdown is shown only when the assign request has a due date; otherwise the
            // timer row is hidden.
            if (activeOrder.deliveryInfo != null && activeOrder.deliveryInfo.assignRequest != null &&
                    activeOrder.deliveryInfo.assignRequest.dueDate != null) {
                long now = cal.getTimeInMillis();
                long due = activeOrder.deliveryInfo.assignRequest.dueDate.getTime();
                rl_timer.setVisibility(View.VISIBLE);
                // Runs from now until the due date, ticking every second. A due date already past
                // gives a non-positive duration, which ends the timer at once and fires onFinish.
                countDownTimer = new CountDownTimer(due - now, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // The cast binds before the division, so milliseconds are converted to int
                        // first; 90500 ms remaining becomes 90 seconds.
                        String today_sec = Util.secondsToString((int) millisUntilFinished/1000);
                        tvCountdownTimer.setText(today_sec);
                    }

                    // Expiry reports null, the same result as a decline, so the listener treats an
                    // unanswered offer as not taken.
                    public void onFinish() {
                        if(mListener != null)
                            mListener.onSelectedValueChange(null);
                    }
                }.start();
            } else {
                rl_timer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The views must already be looked up by showPopupWindow; the countdown restarts from the new
     * order's due date.
     */
    public void refresh(OrderRequest order) {
        activeOrder = order;
        populateUI();
    }

    /**
     * Clears the shown flag first, so isShown reports false even if the window was never created.
     */
    public void dismiss() {
        shown = false;
        if(popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Shows progress when hosted by a BaseActivity, sends the order id and the activity's last
     * known coordinates to AcceptRequest, and handles the result asynchronously.
     */
    public void assignOrder(OrderRequest order) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showProgress("", "Loading...");
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        DeliveryClient apiService =
                retrofitClient.getClient(this.context).create(DeliveryClient.class);

        DeliveryProcessorRequest deliveryProcessorRequest = new DeliveryProcessorRequest();
        deliveryProcessorRequest.articleOrderRequestID = order.articleOrderRequestID;
        // Coordinates are attached only for a BaseActivity context; otherwise the request keeps
        // its default values.
        if (context != null && context instanceof BaseActivity) {
            deliveryProcessorRequest.latitude = ((BaseActivity) context).latitude;
            deliveryProcessorRequest.longitude = ((BaseActivity) context).longitude;
        }
        Call<BaseResponse> call = apiService.AcceptRequest(headers, deliveryProcessorRequest);

        // On Android, Retrofit runs these callbacks on the main thread, so they may touch views
        // and show dialogs directly.
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The progress indicator is dismissed first on every outcome.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissProgress();
                }

                // Success needs both a 2xx status and a parsed body; only then is the offer
                // treated as taken and the countdown stopped.
                if (response.body() != null && response.isSuccessful()) {
                    if(countDownTimer != null)
                        countDownTimer.cancel();
                    if(mListener != null)
                        mListener.onSelectedValueChange(order);
                } else if (response.errorBody() != null){
                    // The dialog appears only when ApiHandler.isAuthenticated accepts the parsed
                    // error body; a response with neither a body nor an error body shows nothing.
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                    if(ApiHandler.isAuthenticated(json, context)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        // Shows the server's "message" field when present, else the
                        // connection-lost text, and cannot be dismissed except through its
                        // buttons.
                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(context.getResources().getString(R.string.something_went_wrong))
                                .setMessage(json.optString("message", context.getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    // Retrying calls assignOrder again with the same order, which
                                    // shows progress and builds a new request.
                                    dialog.cancel(); assignOrder(order);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // The dialog is shown only on an Activity that is not finishing, since it
                        // needs a live window to attach to.
                        if(context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissProgress();
                }

                // A connectivity failure only shows a short toast and offers no retry.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, context.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    // Any other failure shows a fixed message with the same retry and close
                    // choices as the error-response dialog.
                    alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                            .setTitle(context.getResources().getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                dialog.cancel(); assignOrder(order);
                            })
                            .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if(context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Mirrors assignOrder but calls RejectRequest, sends no coordinates, and reports null to the
     * listener on success.
     */
    public void rejectAssignOrder(OrderRequest order) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showProgress("", "Loading...");
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        DeliveryClient apiService =
                retrofitClient.getClient(this.context).create(DeliveryClient.class);

        DeliveryProcessorRequest deliveryProcessorRequest = new DeliveryProcessorRequest();
        deliveryProcessorRequest.articleOrderRequestID = order.articleOrderRequestID;
        Call<BaseResponse> call = apiService.RejectRequest(headers, deliveryProcessorRequest);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissProgress();
                }

                // As with accept, success needs a 2xx status and a parsed body.
                if (response.body() != null && response.isSuccessful()) {
                    if(countDownTimer != null)
                        countDownTimer.cancel();
                    // Reports null, the same value the countdown sends on expiry.
                    if(mListener != null)
                        mListener.onSelectedValueChange(null);
                } else if (response.errorBody() != null){
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                    // As in assignOrder, the error dialog depends on ApiHandler.isAuthenticated
                    // accepting the parsed body.
                    if(ApiHandler.isAuthenticated(json, context)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(context.getResources().getString(R.string.something_went_wrong))
                                .setMessage(json.optString("message", context.getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    // Retrying sends a fresh decline for the same order.
                                    dialog.cancel(); rejectAssignOrder(order);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // As in assignOrder, the dialog needs an Activity that is not finishing.
                        if(context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissProgress();
                }

                // A connectivity failure only shows a toast; any other failure gets the retry
                // dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, context.getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                            .setTitle(context.getResources().getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                // Retrying sends the decline again with the same order.
                                dialog.cancel(); rejectAssignOrder(order);
                            })
                            .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if(context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }
}
