/*
 * Shows reservations in a RecyclerView, one swipeable row per Reservation, and turns row gestures
 * into follow-up actions. onBindViewHolder fills each row from the shared reservationItems list
 * and wires its clicks. Tapping the surface opens ReservationUpsert for a result. The swiped-out
 * panel and the delete button both ask for a reason, then hand off to confirm methods that send
 * the reservation through OrganizationClient.CancelReservation and drop it from the list on
 * success. The chat button opens a wa.me link. Every dialog is stored in the single alertDialog
 * field, so a new dialog replaces the reference to the previous one.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.reservations.ReservationUpsert;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ViewHolder> {
    /**
     * Held by reference rather than copied, so clearAll, onNewData and the removals after a
     * successful request also change the list the caller passed in.
     */
    private ArrayList<Reservation> reservationItems;
    /**
     * Cached once so binding can resolve the corner-radius dimension and the error strings without
     * going back to the context each time.
     */
    private Resources res;
    private Context context;
    /**
     * Shared by the reason prompts and the error dialogs; each new dialog overwrites this
     * reference, and the error path cancels whatever it currently points to before building its
     * own.
     */
    private AlertDialog alertDialog;
    private Session session;
    /**
     * Read from the session once, at construction; the surface click uses it to decide whether the
     * product list is sent to the edit screen.
     */
    private User user;


    public ReservationAdapter(Context context, ArrayList<Reservation> reservationItems) {
        this.reservationItems = reservationItems;
        this.res = context.getResources();
        this.context = context;
        this.session = new Session(context);
        this.user = session.getUser();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reservation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Reservation item = reservationItems.get(position);
        String startYear = DateFormat.getDateInstance(DateFormat.LONG).format(item.startDate);
        String startTime = Util.formatDate(item.startDate, "HH:mm");
        // The reservation number is shown as plain text, or as an empty string when reservationID
        // is null.
        holder.tv_order_no.setText(String.format("%s",
                item != null && item.reservationID != null ? item.reservationID : ""));
        // Contact name followed by " @ " and the department title, for example "Name @ Bar";
        // either part is dropped when it is missing.
        holder.tv_title.setText(((item.contact != null ? item.contact.name : "")
                + (item.department != null && item.department.title != null ? " @" + " " + item.department.title : "")));
        holder.tv_department_title.setText((item.department != null && item.department.title != null && !item.department.title.equals("") ? item.department.title : ""));
        // Pluralises on count, so a count of 1 gives "Booking for 1 person" and a count of 4 gives
        // "Booking for 4 persons".
        holder.tv_person_no.setText(String.format("Booking for %s person%s", item.count, item.count > 1 ? "s" : ""));
        // Day and date of the start, then the start and end times, in the form "EEE, dd MMM @
        // HH:mm - HH:mm".
        holder.tv_date.setText(String.format("%s @ %s", Util.formatDate(item.startDate, "EEE, dd MMM"),
                Util.formatDate(item.startDate, "HH:mm") + " - " + Util.formatDate(item.endDate, "HH:mm")));
        // The hidden panel is pulled out from the left edge. In setBottomViewIds only the second
        // slot gets a view, bottom_wrapper, and -1 leaves each other slot without one.
        holder.relParent.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.relParent.setDragEdges(SwipeLayout.DragEdge.Left);
        holder.relParent.setBottomViewIds(-1, holder.bottom_wrapper.getId(), -1, -1);


        // Compares statusID with each StatusEnum id in turn and sets the label and tint of the
        // first match. Requested uses colorControlActivated, Pending and Accepted are green,
        // Committed uses a grey text colour, and Canceled and Rejected are red.
        if (item.status.statusID == StatusEnum.Requested.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorControlActivated)));
            holder.tv_status_title.setText(StatusEnum.Requested.getStatus());
        } else if (item.status.statusID == StatusEnum.Pending.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green)));
            holder.tv_status_title.setText(StatusEnum.Pending.getStatus());
        } else if (item.status.statusID == StatusEnum.Committed.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.zxing_result_minor_text)));
            holder.tv_status_title.setText(StatusEnum.Committed.getStatus());
        } else if (item.status.statusID == StatusEnum.Canceled.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red)));
            holder.tv_status_title.setText(StatusEnum.Canceled.getStatus());
        } else if (item.status.statusID == StatusEnum.Rejected.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red)));
            holder.tv_status_title.setText(StatusEnum.Rejected.getStatus());
        } else if (item.status.statusID == StatusEnum.Accepted.getStatusID()) {
            holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green)));
            holder.tv_status_title.setText(StatusEnum.Accepted.getStatus());
        }

        // A non-empty logo URL is loaded with rounded corners. The progress animation shows while
        // it loads, and the restaurant drawable is shown if loading fails.
        if (item != null && item.organization != null && item.organization.logo != null && !item.organization.logo.equals("")) {
            Picasso.get()
                    .load(item.organization.logo)
                    .fit()
                    .centerInside()
                    .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_company_logo);
        } else {
            // Without a logo the local restaurant drawable gets the same fit, centring and corner
            // rounding, so every row looks alike.
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .fit()
                    .centerInside()
                    .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                    .into(holder.iv_company_logo);
        }


        // The position is captured at bind time and passed along with the item. The list must
        // be rebound after every change so the index stays in step.
        holder.bottom_wrapper.setOnClickListener(view -> {
            cancelReservation(item, position);
        });


        // Deleting also ends in the CancelReservation request; only the wording of the reason
        // prompt differs from the swipe action.
        holder.ibDelete.setOnClickListener(view -> {
            deleteReservation(item, position);
        });

        // Opens the edit screen for this reservation. The reservation travels as JSON together
        // with its list position, so the result can be matched back to a row.
        holder.relParent.getSurfaceView().setOnClickListener(v -> {
            Intent reservationAddIntent = new Intent(context, ReservationUpsert.class);

            // The product list is attached only for employee users, wrapped in a binder instead of
            // being serialised into the extras.
            if (user!=null && user.userType!=null && Util.isEmployee(user.userType.userTypeID) && user.products != null) {
                Bundle args = new Bundle();
                args.putBinder("products", new ObjectWrapperForBinder(user.products));
                reservationAddIntent.putExtras(args);
            }

            reservationAddIntent.putExtra("reservation", new Convert().toJSONElement(item, Reservation.class));
            reservationAddIntent.putExtra("position", position);
            // SINGLE_TOP reuses the edit screen if it is already on top instead of stacking a
            // second copy.
            reservationAddIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // startActivityForResult needs an Activity. The cast throws when the adapter was built
            // with another kind of context, and that exception is caught and logged instead of
            // crashing.
            try {
                ((Activity) context).startActivityForResult(reservationAddIntent, ActivityRequestCode.ReservationUpsert.getActivityRequestCode());
            } catch (Exception ex) {
                Log.e("ReservationAdapter", "Exception: " + ex.getMessage());
            }
        });

        // The type panel is shown only for the location reservation type and hidden for every
        // other type.
        if (item.reservationType != null) {
            if (item.reservationType.reservationTypeID.equals(ReservationTypeEnum.location)) {
                holder.ll_reservation_type_panel.setVisibility(View.VISIBLE);
            } else {
                holder.ll_reservation_type_panel.setVisibility(View.GONE);
            }
        }

        // The pre-order button shows only when the reservation carries at least one article order
        // detail.
        if (item.articleOrderRequestDetails != null && item.articleOrderRequestDetails.size() > 0) {
            holder.btn_pre_order.setVisibility(View.VISIBLE);
        } else {
            holder.btn_pre_order.setVisibility(View.GONE);
        }

        holder.btn_whatsapp.setOnClickListener(v -> {
            onWhatsappClicked(item);
        });


    }

    @Override
    public int getItemCount() {
        // Row count follows the shared list directly, so every change made to it has to be
        // followed by a notify call.
        return reservationItems.size();
    }

    /**
     * Asks for a deletion reason and, once one is entered, passes it to confirmDeleteReservation.
     */
    public void deleteReservation(Reservation item, int position) {

        final EditText edittext = new EditText(context);
        // The positive listener here is a placeholder. AlertDialog's own handler would close the
        // dialog even with an empty reason, so the real handler is attached to the button after
        // show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for deletion").setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                })
                .setCancelable(false);
        builder.setView(edittext);

        alertDialog = builder.create();
        // The dialog is shown and its button wired only when the context is an Activity; any other
        // context gets no prompt at all.
        if (context instanceof Activity) {
            if ((Activity) context != null) {
                alertDialog.show();
            }

            // getButton returns a button only once the dialog has been shown, which is why this
            // comes after show.
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty reason leaves the dialog open and flags the field; only non-empty
                    // text closes it and sends the request.
                    if (edittext.getText().toString().equals("")) {
                        edittext.setError("Required!");
                    } else {
                        String reason = edittext.getText().toString();
                        alertDialog.dismiss();
                        confirmDeleteReservation(item, position, reason);
                    }
                }
            });
        }
    }


    private void confirmDeleteReservation(Reservation item, int position, String reason) {
        // Each request builds its auth header and API client fresh from the context.
        Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient apiService = RetrofitClient.getClient(context).create(OrganizationClient.class);

        // The reason is written onto the reservation object itself, and that same object is the
        // body of the request and the one removed from the list afterwards.
        item.reason = reason;

        Call<BaseResponse<Reservation>> call = apiService.CancelReservation(header, item);

        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // On success the reservation itself is removed from the list. The only guard is
                    // against an empty list.
                    if (reservationItems.size() > 0) {
                        // remove(Object) finds the entry through equals, so the removal does not
                        // depend on the position captured at bind time.
                        reservationItems.remove(item);
                        notifyDataSetChanged();
                    }
                } else {

                    // The error dialog is shown only when there is an error body and
                    // ApiHandler.isAuthenticated accepts it; every other error case ends silently.
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            // Shows the server's "message" field, or the connection-lost text when
                            // that field is absent.
                            alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Try again restarts from the reason prompt, so the user
                                        // enters the reason again before a new request is sent.
                                        deleteReservation(item, position);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity) {
                                if ((Activity) context != null) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {

                // Only a NoConnectivityException produces feedback, as a short toast; any other
                // failure is dropped without a message.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same flow as deleteReservation with a cancellation title; a valid reason goes to
     * confirmCancelReservation.
     */
    public void cancelReservation(Reservation item, int position) {

        final EditText edittext = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for cancellation").setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                })
                .setCancelable(false);
        builder.setView(edittext);
        alertDialog = builder.create();
        if (context instanceof Activity) {
            if ((Activity) context != null) {
                alertDialog.show();
            }

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (edittext.getText().toString().equals("")) {
                        edittext.setError("Required!");
                    } else {
                        String reason = edittext.getText().toString();
                        alertDialog.dismiss();
                        confirmCancelReservation(item, position, reason);
                    }
                }
            });
        }
    }

    /**
     * Sends the reason through the same CancelReservation call as confirmDeleteReservation and
     * removes the item on success; on error, try again reopens the cancellation prompt.
     */
    private void confirmCancelReservation(Reservation item, int position, String reason) {
        Map<String, String> header = ApiHandler.getAuthorizeHeader(context);
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient apiService = RetrofitClient.getClient(context).create(OrganizationClient.class);

        item.reason = reason;

        Call<BaseResponse<Reservation>> call = apiService.CancelReservation(header, item);

        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (reservationItems.size() > 0) {
                        reservationItems.remove(item);
                        notifyDataSetChanged();
                    }
                } else {

                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, context)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        cancelReservation(item, position);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity) {
                                if ((Activity) context != null) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Empties the shared list and redraws every row at once.
     */
    public void clearAll() {
        reservationItems.clear();
        notifyDataSetChanged();
    }

    public void onNewData(List<Reservation> newData) {
        // The diff is computed before the list is overwritten. After the clear, the old contents
        // would no longer be there to compare against.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(newData, this.reservationItems));
        this.reservationItems.clear();
        this.reservationItems.addAll(newData);
        // Dispatching only after the list holds the new data keeps each reported insert and
        // removal in line with getItemCount.
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Does nothing unless the contact has a non-empty phone; otherwise it opens the wa.me address
     * built from that phone number with an ACTION_VIEW intent.
     */
    public void onWhatsappClicked(Reservation item) {
        if (item != null && item.contact != null) {
            if (item.contact.phone != null && !item.contact.phone.equals("")) {
                Uri uri = Uri.parse("https://wa.me/" + Util.formatPhoneForWhatsapp(item.contact.phone));
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(sendIntent);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is the reservation's own id.
        return reservationItems.get(position).reservationID;
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse the references instead
     * of searching the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_order_no;
        private TextView tv_title;
        private TextView tv_department_title;
        private TextView tv_person_no;
        private TextView tv_date;
        private TextView tv_status_title;
        private RelativeLayout rl_status_panel;
        private ImageView iv_company_logo;
        private RelativeLayout btn_whatsapp;
        private RelativeLayout btn_pre_order;
        private SwipeLayout relParent;
        private LinearLayout bottom_wrapper;
        private ImageButton ibDelete;
        private LinearLayout ll_reservation_type_panel;

        ViewHolder(View v) {
            super(v);
            tv_order_no = (TextView) v.findViewById(R.id.tv_order_no);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_department_title = (TextView) v.findViewById(R.id.tv_department_title);
            tv_person_no = (TextView) v.findViewById(R.id.tv_person_no);
            tv_date = (TextView) v.findViewById(R.id.tv_date);
            tv_status_title = (TextView) v.findViewById(R.id.tv_status_title);
            rl_status_panel = (RelativeLayout) v.findViewById(R.id.rl_status_panel);
            iv_company_logo = (ImageView) v.findViewById(R.id.iv_company_logo);
            btn_whatsapp = (RelativeLayout) v.findViewById(R.id.btn_whatsapp);
            btn_pre_order = (RelativeLayout) v.findViewById(R.id.btn_pre_order);
            relParent = (SwipeLayout) v.findViewById(R.id.relParent);
            bottom_wrapper = (LinearLayout) v.findViewById(R.id.bottom_wrapper);
            ibDelete = (ImageButton) v.findViewById(R.id.ibDelete);
            ll_reservation_type_panel = (LinearLayout) v.findViewById(R.id.ll_reservation_type_panel);
        }
    }

}
