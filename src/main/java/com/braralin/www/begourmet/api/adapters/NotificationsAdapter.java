/*
 * Shows a user's notifications as RecyclerView rows. Each row gets a title, an optional message, a
 * relative age, a status icon chosen from the event name (or from payload fields), and a logo
 * loaded through Picasso. Deleting a row does not remove it locally at once. deleteItem sends the
 * notification's ID to the server through Retrofit, and the item is removed only after a
 * successful reply. Errors and failures show a retry dialog that re-sends the same request. The
 * dialog is held in alertDialog so that a new one cancels the old one first. The view holder sets
 * the res field that these callbacks read strings from.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.NotificationRequest;
import com.braralin.www.begourmet.api.NotificationResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rows are UserNotification objects. The base adapter's validation hooks are stubbed:
 * checkValidity returns false, removeValidationMessage does nothing, and isValid returns true.
 */
public class NotificationsAdapter extends BaseAdapter<UserNotification, NotificationsAdapter.MyViewHolder> {

    /**
     * When false, every bound row hides its message with GONE, so only the title, age and icons
     * take space.
     */
    private boolean showMessage;

    private UserNotification itemSelected;

    public NotificationsAdapter(List<UserNotification> mList, boolean showMessage, Context cxt) {
        super(mList, cxt);
        this.showMessage = showMessage;
        // Stable IDs come from getItemId, which uses userNotificationID. This lets RecyclerView
        // match rows across notifyDataSetChanged, such as the call after a successful delete.
        setHasStableIds(true);
    }

    @Override
    public Context getContext() {
        // Returns the context given to the constructor. The network callbacks also use it for
        // dialogs, toasts and auth headers.
        return cxt;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        UserNotification item = listItems.get(position);

        // Title falls back from the payload title to the department title, then to an empty
        // string. A null payload also gives an empty string, so every bind writes a title.
        holder.tvTitle.setText((item.payload != null ? (item.payload.title != null ? item.payload.title : (item.payload.departmentTitle != null ? item.payload.departmentTitle : "")) : ""));

        // Message prefers the payload's message, then the notification's own message, then an
        // empty string.
        holder.tvMessage.setText((item.payload != null && item.payload.message != null ? item.payload.message : (item.message != null ? item.message : "")));

        if (showMessage)
            holder.tvMessage.setVisibility(View.VISIBLE);
        else
            holder.tvMessage.setVisibility(View.GONE);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Age in milliseconds between now and the notification's time stamp. A time stamp in the
        // future gives a negative value, which the check below skips.
        long duration = new Date().getTime() - item.timeStamp.getTime();

        // Units come from integer division, and the largest nonzero unit is shown. For 90,000,000
        // ms: second = 90,000, minute = 1,500, hour = 25, day = 1, so the text is "1 day ago".
        if (duration > 0) {
            long second = duration / 1000;
            long minute = second / 60;
            long hour = minute / 60;
            long day = hour / 24;
            if (day > 0) {
                // The plural "s" is added only when the count is not 1: 2 gives "2 days ago", 1
                // gives "1 day ago".
                holder.tvDate.setText(day + String.format(" day%s ago", day == 1 ? "" : "s"));
            } else if (hour > 0) {
                holder.tvDate.setText(hour + String.format(" hour%s ago", hour == 1 ? "" : "s"));
            } else if (minute > 0) {
                holder.tvDate.setText(minute + String.format(" minute%s ago", minute == 1 ? "" : "s"));
            } else if (second > 0) {
                holder.tvDate.setText(second + String.format(" second%s", second == 1 ? "" : "s"));
            }
        }

        // A null event sets no icon. Most order events come in pairs (order and order-detail) that
        // share one status icon.
        if ((item.event) != null) {

            switch (item.event) {

                // Both this event and the "order_request_delivery" pair below use the delivered
                // icon.
                case "order_request_delivered": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_delivered);
                }
                break;
                case "order_request_canceled":
                case "order_request_detail_canceled": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_canceled);
                }
                break;
                case "order_request_accepted":
                case "order_request_detail_accepted": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_accepted);
                }
                break;
                case "order_request_processing":
                case "order_request_detail_processing": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_processing);
                }
                break;
                case "order_request_processed":
                case "order_request_detail_processed": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_processed);
                }
                break;
                case "order_request_picked":
                case "order_request_detail_pickedup": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_picked_up);
                }
                break;
                case "order_request_delivery":
                case "order_request_detail_delivered": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_delivered);
                }
                break;
                case "order_request_committed":
                case "order_request_detail_committed": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_status_committed);
                }
                break;
                // Waiter call and waiter confirmation events share the empty bell icon.
                case "waiterCalled":
                case "waiterConfirmed": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_bell_empty);
                }
                break;
                // Payment events take their icon from payload.paymentType. An unrecognised type
                // falls back to the generic ordering icon, and a null type sets no icon.
                case "payment_committed":
                case "reservation_payment_committed":
                case "waiterPayment": {

                    if (item.payload.paymentType != null)
                        switch (item.payload.paymentType) {
                            case "App": {
                                holder.llImage.setBackgroundResource(R.drawable.ic_card_online);
                            }
                            break;
                            case "Card": {
                                holder.llImage.setBackgroundResource(R.drawable.ic_card_waiter);
                            }
                            break;
                            case "Cash": {
                                holder.llImage.setBackgroundResource(R.drawable.ic_cash);
                            }
                            break;
                            case "Room": {
                                holder.llImage.setBackgroundResource(R.drawable.ic_room);
                            }
                            break;
                            case "Wallet": {
                                holder.llImage.setBackgroundResource(R.drawable.ic_wallet);
                            }
                            break;
                            default:
                                holder.llImage.setBackgroundResource(R.drawable.orderingorder);
                        }
                }
                break;
                // All six reservation events share one reservations icon.
                case "reservation_added":
                case "reservation_accepted":
                case "reservation_updated":
                case "reservation_canceled":
                case "reservation_requested":
                case "reservation_rejected": {
                    holder.llImage.setBackgroundResource(R.drawable.ic_reservations);
                }
                break;
                // Any other event uses the payload's operation mode, so "Pool-Beach" gets the
                // pool/beach icon. Unrecognised modes get the generic ordering icon, and a null
                // payload or mode sets none.
                default: {
                    if ((item.payload) != null)
                        if (item.payload.operationMode != null)
                            switch (item.payload.operationMode) {
                                case "Order": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_dine);
                                }
                                break;
                                case "Pickup": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_pick_up);
                                }
                                break;
                                case "Minibar": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_minibar);
                                }
                                break;
                                case "Delivery": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_delivery);
                                }
                                break;
                                case "Accommodation": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_accommodation);
                                }
                                break;
                                case "Pool-Beach": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_pool_beach);
                                }
                                break;
                                case "Room-service": {
                                    holder.llImage.setBackgroundResource(R.drawable.ic_operation_mode_room);
                                }
                                break;
                                default:
                                    holder.llImage.setBackgroundResource(R.drawable.orderingorder);
                            }
                }
            }
        }

        // Picasso loads the logo asynchronously into llLogo. It shows an animated placeholder
        // while loading and a restaurant drawable if loading fails. With no logo, no request is
        // made.
        if ((item.payload) != null && item.payload.logo != null)
            Picasso.get().load(item.payload.logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(holder.llLogo);

    }

    @Override
    protected void removeValidationMessage(UserNotification item) {

    }

    @Override
    protected boolean checkValidity(UserNotification item) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * The retry dialog from the most recent failed update. It is kept so each new error can cancel
     * it before building another, leaving one on screen.
     */
    private AlertDialog alertDialog;

    /**
     * Deleting a row means marking it viewed on the server. The position is turned into the item
     * now, and the later removal is by object, so rows that shift in the meantime do not matter.
     */
    @Override
    public void deleteItem(int position) {
        SetNotificationAsViewed(listItems.get(position));
    }

    /**
     * Builds a Retrofit client with authorization headers for each call and sends only the
     * notification's ID. The call is enqueued asynchronously, and the list changes only inside the
     * callbacks.
     */
    private void SetNotificationAsViewed(UserNotification item) {

        Map<String, String> headersMap = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient client = retrofitClient.getClient(cxt).create(UserClient.class);

        NotificationRequest model = new NotificationRequest();
        model.userNotificationID = item.userNotificationID;

        Call<NotificationResponse> call = client.UpdateNotification(headersMap, model);

        call.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                // Success needs both a successful status and a parsed body. Then the item is
                // removed and the whole list redrawn.
                if (response.body() != null && response.isSuccessful()) {
                    listItems.remove(item);
                    notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    // The error body is parsed to JSON and passed to ApiHandler.isAuthenticated. A
                    // dialog is built only when that returns true.
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    boolean isAuthenticated = ApiHandler.isAuthenticated(jObjError, cxt);

                    if (isAuthenticated) {
                        if (alertDialog != null) alertDialog.cancel();

                        // The dialog shows the server's "message" field, or the connection-lost
                        // text when that field is absent. It is not cancelable, so the user must
                        // pick a button.
                        alertDialog = new AlertDialog.Builder(cxt)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Try again re-runs the whole request for the same item. If
                                    // that fails too, its dialog replaces this one.
                                    SetNotificationAsViewed(item);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // A dialog needs a live Activity window. For any other context, or an
                        // activity that is finishing or destroyed, the dialog is built but never
                        // shown.
                        if (cxt instanceof Activity && !((Activity) cxt).isFinishing() && !((Activity) cxt).isDestroyed())
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                // No connectivity gets only a short toast with no retry. Any other failure gets
                // the same retry dialog as an error reply, with the fixed connection-lost message.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(cxt)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                SetNotificationAsViewed(item);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity && !((Activity) cxt).isFinishing() && !((Activity) cxt).isDestroyed())
                        alertDialog.show();
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The stable row ID is the notification's own ID, read as an int and widened to long.
        return listItems.get(position).userNotificationID.intValue();
    }

    /**
     * Looks up the row views once per inflated item layout, so binding only sets their content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvMessage, tvDate;
        private ImageView llLogo;
        private RelativeLayout llImage;
        private LinearLayout relParent;

        MyViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvDate = view.findViewById(R.id.tvDate);
            llImage = view.findViewById(R.id.llImage);
            llLogo = view.findViewById(R.id.llLogo);
            relParent = view.findViewById(R.id.relParent);
            // The adapter's shared resources are assigned here. res is therefore set only once the
            // first holder exists, which happens before any row can be deleted.
            res = view.getResources();
        }
    }
}
