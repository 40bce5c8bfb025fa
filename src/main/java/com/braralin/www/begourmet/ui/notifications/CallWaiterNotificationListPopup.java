/*
 * Shows a full-screen popup that lists waiter-call notifications, with pull-to-refresh, a close
 * button and a "read all" action. showPopupWindow inflates the layout and finds its views at once,
 * then builds the PopupWindow and the adapter 100 ms later. refreshList pushes new data into that
 * adapter and stops the refresh spinner, so it has no list to update before the delayed step has
 * run. Reloading goes through the host context's Requests.getCallWaiterNotifications.
 * markAllAsRead sends one Retrofit update request and, when it fails, offers a retry dialog that
 * runs the same method again.
 */
package com.braralin.www.begourmet.ui.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.adapters.CallWaiterNotificationAdapter;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallWaiterNotificationListPopup {
    private Context context;
    private Resources res;
    private PopupWindow popupWindow;

    private RecyclerView rv_list;
    private RelativeLayout rl_btn_close;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout rl_read_all;
    private CallWaiterNotificationAdapter mCallWaiterNotificationAdapter;

    /**
     * Holds the last error dialog so it can be cancelled before a new one is built, which keeps at
     * most one of them open.
     */
    private AlertDialog alertDialog;
    /**
     * True from construction until dismiss is called, whether or not the window has actually been
     * displayed.
     */
    private boolean shown;

    /**
     * Handed to the adapter when the delayed step runs, so replacing this list before then changes
     * what is first shown.
     */
    public List<UserNotification> notifications = new ArrayList<>();
    public OnSelectedValueChangeListener<UserNotification> mListener;

    public CallWaiterNotificationListPopup(){
        shown = true;
    }

    public CallWaiterNotificationListPopup(List<UserNotification> notifications, OnSelectedValueChangeListener<UserNotification> listener){
        this.notifications = notifications;
        this.mListener = listener;
        shown = true;
    }

    public View getView(Context context){
        // Inflating with a null parent drops the layout root's own layout params, which is why
        // showPopupWindow sets them itself.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.component_call_waiter_notification_list, null);
        return popupView;
    }

    public boolean isShown() {
        return shown;
    }

    public void showPopupWindow(View view) {
        shown = true;
        final View popupView = getView(view.getContext());

        context = view.getContext();
        res = context.getResources();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 100 top margin is in raw pixels, not dp.
        llp.setMargins(0, 100, 0, 0);

        popupView.setLayoutParams(llp);

        // The view's context must be an Activity, or this cast throws ClassCastException.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        RelativeLayout rl_body = popupView.findViewById(R.id.rl_body);

        // The body gets 90% of the display height, e.g. 2000 px gives 1800 px; a zero height
        // leaves the layout's own value.
        if(height > 0) {
            rl_body.getLayoutParams().height = (int) (height * .9f);
        }

        rv_list = popupView.findViewById(R.id.rv_list);
        rl_btn_close = popupView.findViewById(R.id.rl_btn_close);
        rl_read_all = popupView.findViewById(R.id.rl_read_all);
        mSwipeRefreshLayout = popupView.findViewById(R.id.swipe_container);

        // The Handler uses the calling thread's Looper. Until this runnable runs, popupWindow and
        // the adapter are null, so dismiss only clears the flag and refreshList only stops the
        // spinner.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

                // The adapter receives the notifications field as it stands when this runnable
                // runs, not when showPopupWindow was called.
                mCallWaiterNotificationAdapter = new CallWaiterNotificationAdapter(context, notifications, mListener);
                rv_list.setAdapter(mCallWaiterNotificationAdapter);

                mSwipeRefreshLayout.setOnRefreshListener(() -> {
                    // A reload is requested only when the context is an Activity that also
                    // implements Requests. Otherwise the spinner keeps turning until refreshList
                    // is called.
                    if(context != null && context instanceof Activity && context instanceof Requests){
                        ((Requests)context).getCallWaiterNotifications();
                    }
                });

                // The trigger distance is recomputed on every layout of the parent: 60% of its
                // height, capped at 120 dp. For example, a 1000 px parent at density 2 gives
                // min(600, 240) = 240 px.
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                ((View) mSwipeRefreshLayout.getParent()).addOnLayoutChangeListener((pv, l, t, r, b, ol, ot, or, ob) -> {
                    Float triggerDistance = (pv.getHeight() * 0.6f);
                    triggerDistance = Math.min(triggerDistance, 120 * metrics.density);
                    mSwipeRefreshLayout.setDistanceToTriggerSync(Math.round(triggerDistance));
                });

                mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                        android.R.color.holo_orange_dark,
                        android.R.color.holo_blue_dark);

                rl_btn_close.setOnClickListener(v -> {
                    dismiss();
                });

                rl_read_all.setOnClickListener(v -> {
                    markAllAsRead(v);
                });

                // Any touch that reaches the root view and is not consumed by a child closes the
                // popup, and the event is consumed.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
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

    public void refreshList(List<UserNotification> notifications){
        // The spinner is stopped before the adapter check, so it ends even when the adapter has
        // not been created yet.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if(mCallWaiterNotificationAdapter != null){
            // A null list becomes an empty one, so the adapter always receives a list and the
            // shown items are cleared.
            if(notifications == null){
                notifications = new ArrayList<>();
            }

            mCallWaiterNotificationAdapter.onNewData(notifications);
        }
    }

    public void dismiss(){
        // The flag is cleared even when the window was never created.
        shown = false;
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    public void markAllAsRead(View v){
        // Progress is shown before the list is checked; the final else branch closes it when no
        // request is sent.
        if (context instanceof BaseActivity ) {
            ((BaseActivity) context).showProgress("", "Loading...");
        }
        Map<String,String> headers= ApiHandler.getAuthorizeHeader(context);
        final OrganizationClient apiService = new RetrofitClient().getClient(context).create(OrganizationClient.class);

        // A request is sent only when the adapter holds at least one item.
        if(mCallWaiterNotificationAdapter != null && mCallWaiterNotificationAdapter.listItems != null && mCallWaiterNotificationAdapter.listItems.size() > 0) {
            NotificationRequest model = new NotificationRequest();
            // The request carries no notification IDs, only the event name.
            model.userNotificationIDs = null;
            model.event = "waiterCalled";

            Call<NotificationResponse> call = apiService.UpdateNotifications(headers, model);
            call.enqueue(new Callback<NotificationResponse>() {
                @Override
                public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                    // Progress is closed before the result is inspected, on success and on error
                    // alike.
                    if(context instanceof BaseActivity){
                        ((BaseActivity)context).dismissProgress();
                    }

                    if(response.body() != null && response.isSuccessful()){
                        if(mCallWaiterNotificationAdapter != null && mCallWaiterNotificationAdapter.listItems != null) {
                            // Items are cleared locally so the list empties at once, before the
                            // host's reload returns.
                            mCallWaiterNotificationAdapter.listItems.clear();
                            mCallWaiterNotificationAdapter.notifyDataSetChanged();
                        }

                        if(context != null && context instanceof Activity && context instanceof Requests) {
                            ((Requests)context).getCallWaiterNotifications();
                        }
                    }else{
                        // No dialog appears when there is no error body, or when
                        // ApiHandler.isAuthenticated returns false for it.
                        if(response.errorBody() != null) {
                            JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                            if (ApiHandler.isAuthenticated(jObjError, context)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                // The message comes from the error JSON's "message" field and
                                // falls back to the connection_lost string.
                                alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain,
                                                (dialog, which) -> {
                                                    dialog.cancel();
                                                    // Retry reruns the whole method, including the
                                                    // progress dialog and the item check.
                                                    markAllAsRead(v);
                                                })
                                        .setNegativeButton(R.string.close,
                                                (dialog, which) -> {
                                                    dialog.cancel();
                                                })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                                if(context instanceof Activity) {
                                    Activity activity = (Activity)context;
                                    // The dialog is shown only while the activity is not
                                    // finishing.
                                    if(activity != null && !activity.isFinishing()) {
                                        alertDialog.show();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<NotificationResponse> call, Throwable t) {
                    if(context instanceof BaseActivity){
                        ((BaseActivity)context).dismissProgress();
                    }

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    // A transport failure always gets a dialog with the fixed connection_lost
                    // message and the same retry behaviour.
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                        markAllAsRead(v);
                                    })
                            .setNegativeButton(R.string.close,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                    })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if(context instanceof Activity) {
                        Activity activity = (Activity)context;
                        if(activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            });
        } else if (context instanceof BaseActivity) {
            // nothing to mark, so no request will close the progress
            ((BaseActivity) context).dismissProgress();
        }
    }
}
