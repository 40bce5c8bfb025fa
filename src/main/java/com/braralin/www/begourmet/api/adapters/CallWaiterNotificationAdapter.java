/*
 * Lists pending waiter calls. Each row shows the department title, a label with the time since the
 * call that ticks every second, and four action buttons. The read button sends UpdateNotification.
 * The 3, 5 and 7 minute buttons send WaiterConfirmation with that waiting time. When a request
 * succeeds, the notification is removed from the list and, if the context is the Requests screen,
 * that screen reloads the notifications. A progress indicator is shown while a request runs. All
 * failures go through one shared error dialog. Each row's timer follows the row: it is restarted
 * when the row is attached to the window and cancelled when it is detached.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.CallWaiterResponse;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.WaiterConfirmationRequest;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.Requests;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallWaiterNotificationAdapter extends BaseAdapter<UserNotification, CallWaiterNotificationAdapter.ViewHolder> {
    public OnSelectedValueChangeListener listener;
    Runnable workRunnable;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one error dialog is tracked at a time. Both request methods cancel the current one
     * before building the next, so errors that happen back to back don't stack dialogs.
     */
    private AlertDialog alertDialog;

    public CallWaiterNotificationAdapter(Context context, List<UserNotification> list, OnSelectedValueChangeListener listener) {
        super(list, context);
        this.listener = listener;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected boolean checkValidity(UserNotification obj) {
        return false;
    }

    @Override
    protected void removeValidationMessage(UserNotification obj) {

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_call_waiter_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // noti is captured by the timer and by the click handlers, so each of them acts on the
        // notification the row was bound with, not on whatever later sits at that position.
        UserNotification noti = listItems.get(position);
        holder.tv_title.setText(noti.payload.departmentTitle);
        // Holders are reused. Without cancelling here, the timer from the earlier binding would
        // keep writing the previous notification's elapsed time into this row's label.
        if (holder.countDownTimer != null)
            holder.countDownTimer.cancel();
        // 500,000,000 ms is about 5.8 days, and onFinish restarts it, so the one-second tick runs
        // for as long as the row is attached to the window.
        holder.countDownTimer = new CountDownTimer(500000000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A row whose list has left the window (the popup was closed) stops its timer.
                if (!holder.itemView.isAttachedToWindow()) {
                    cancel();
                    return;
                }
                // The elapsed time is worked out again from the notification's timestamp on every
                // tick, so the label stays right even after the timer has been stopped and
                // restarted.
                holder.tv_timing.setText(String.format("%s", Util.getTimeElapsed(noti.timeStamp, new Date())));
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        holder.countDownTimer.start();

        // The minute buttons pass 3, 5 or 7 as the waiting time. Both request methods remove the
        // notification by object, so a row that has shifted position is still removed correctly.
        holder.btn_read.setOnClickListener(view -> readNotification(holder, noti, position));
        holder.btn_3_minutes.setOnClickListener(view -> replyNotification(holder, noti, 3, position));
        holder.btn_5_minutes.setOnClickListener(view -> replyNotification(holder, noti, 5, position));
        holder.btn_7_minutes.setOnClickListener(view -> replyNotification(holder, noti, 7, position));
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer.start();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        // Stops the one-second updates while the row is off screen. Attaching the row again starts
        // them once more.
        super.onViewDetachedFromWindow(holder);
        if (holder.countDownTimer != null)
            holder.countDownTimer.cancel();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the notification ID narrowed to an int.
        return listItems.get(position).userNotificationID.intValue();
    }

    public UserNotification getItem(int position) {
        // Returns null when position is at or past the end of the list, instead of throwing.
        if (listItems != null && listItems.size() > position) {
            return listItems.get(position);
        }
        return null;
    }

    /**
     * Marks one notification through the server with the fixed event name below. Success removes
     * the notification and reloads the list. An error response or a failed call opens the shared
     * dialog, and its try-again button calls this method again with the same arguments.
     */
    private void readNotification(@NonNull ViewHolder holder, UserNotification notification, int pos) {

        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient service = retrofitClient.getClient(cxt).create(OrganizationClient.class);

        NotificationRequest requestModel = new NotificationRequest();
        requestModel.userNotificationID = notification.userNotificationID;
        requestModel.event = "waiterCalled";

        Call<NotificationResponse> call = service.UpdateNotification(headerMap, requestModel);
        call.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {

                // The progress indicator is dismissed first on both the response and the failure
                // path. Otherwise it would stay on screen after an error.
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // A success needs both a 2xx status and a parsed body. The removal is found by
                // equals and followed by a full refresh, because positions after the removed row
                // shift.
                if (response.body() != null && response.isSuccessful()) {
                    listItems.remove(notification);
                    notifyDataSetChanged();
                    if (cxt != null && cxt instanceof Activity) {
                        if (cxt instanceof Requests) {
                            ((Requests) cxt).getCallWaiterNotifications();
                        }
                    }
                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog is built only when ApiHandler.isAuthenticated returns true for
                    // this error. Otherwise the response is left to that helper. The message comes
                    // from the error's "message" field, falling back to the connection-lost text.
                    boolean authenticated = ApiHandler.isAuthenticated(errorObject, cxt);
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(cxt)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    readNotification(holder, notification, pos);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // The dialog is shown only when the context is an Activity. With any other
                        // context it is created but never displayed.
                        if (cxt instanceof Activity) {
                            Activity act = (Activity) cxt;
                            if (act != null) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // A missing connection gets a short toast only, with no retry. Any other failure
                // opens the dialog with a retry button.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(cxt)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                readNotification(holder, notification, pos);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity) {
                        Activity act = (Activity) cxt;
                        if (act != null) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Replies to a call with a waiting time in minutes, taken from the pressed button. It builds
     * the request from the notification's payload and handles the result the same way as
     * readNotification. Here, though, the try-again button only closes the dialog, so the user
     * must press a minute button again.
     */
    private void replyNotification(@NonNull ViewHolder holder, UserNotification notification, int waitingTime, int pos) {

        if (cxt instanceof BaseActivity) {
            ((BaseActivity) cxt).showProgress("", "Loading...");
        }

        WaiterConfirmationRequest waiterConfirmationRequest = new WaiterConfirmationRequest();
        waiterConfirmationRequest.departmentID = notification.payload.departmentID;
        waiterConfirmationRequest.organizationID = notification.payload.organizationID;
        // A missing user ID is sent as 0.
        waiterConfirmationRequest.userID = notification.payload.userID != null ? notification.payload.userID.intValue() : 0;
        waiterConfirmationRequest.userNotificationID = notification.userNotificationID;
        waiterConfirmationRequest.waitingTime = waitingTime;

        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient service = retrofitClient.getClient(cxt).create(OrganizationClient.class);

        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(cxt);

        Call<CallWaiterResponse> call = service.WaiterConfirmation(headerMap, waiterConfirmationRequest);

        call.enqueue(new Callback<CallWaiterResponse>() {
            @Override
            public void onResponse(Call<CallWaiterResponse> call, Response<CallWaiterResponse> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // Unlike readNotification, this only needs a 2xx status. A success with an empty
                // body still removes the row.
                if (response.isSuccessful()) {
                    listItems.remove(notification);
                    notifyDataSetChanged();
                    if (cxt != null && cxt instanceof Activity) {
                        if (cxt instanceof Requests) {
                            ((Requests) cxt).getCallWaiterNotifications();
                        }
                    }
                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(errorObject, cxt);
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", cxt.getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    // This closes the dialog without sending the request again.
                                    dialog.cancel();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity) {
                            Activity act = (Activity) cxt;
                            // The dialog is not shown over an Activity that is finishing.
                            if (act != null && !act.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CallWaiterResponse> call, Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // There is no separate branch for a lost connection here. Every failure opens the
                // dialog, and neither of its buttons retries.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(cxt, R.style.MyDialogTheme)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(cxt.getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> dialog.cancel())
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                if (cxt instanceof Activity) {
                    Activity act = (Activity) cxt;
                    if (act != null && !act.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title, tv_timing;
        /**
         * Each holder owns the timer that drives its label. Binding, attaching and detaching the
         * row replace, restart or cancel this one timer.
         */
        public CountDownTimer countDownTimer;
        public Button btn_read, btn_3_minutes, btn_5_minutes, btn_7_minutes;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_timing = itemView.findViewById(R.id.tv_timing);
            btn_read = itemView.findViewById(R.id.btn_read);
            btn_3_minutes = itemView.findViewById(R.id.btn_3_minutes);
            btn_5_minutes = itemView.findViewById(R.id.btn_5_minutes);
            btn_7_minutes = itemView.findViewById(R.id.btn_7_minutes);
        }
    }


}
