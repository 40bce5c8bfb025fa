/*
 * Shows a user's saved addresses as cards and handles three actions on each card. Tapping a card
 * reports the address to the OnObjectClickListener and moves a single highlight, tracked by
 * selectedPosition, from the old card to the new one. The remove button sends a delete request
 * through the Retrofit UserClient. Only after the server confirms is the address dropped from the
 * list passed in, and failures open a retry dialog held in alertDialog. The edit button opens the
 * MapSearch activity with the address attached.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.MapSearch;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAddressAdapter extends RecyclerView.Adapter<UserAddressAdapter.ViewHolder> {


    private ArrayList<UserAddress> addressItems;
    private Context context;
    /**
     * Adapter position of the highlighted card, or RecyclerView.NO_POSITION before any card is
     * tapped; at most one card is highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    public OnObjectClickListener<UserAddress> mListener;
    private Resources res;
    /**
     * Holds the last error dialog so that a new error cancels it instead of stacking a second one
     * on top.
     */
    private AlertDialog alertDialog;

    private Session session;
    private User user;
    public Location location;


    public UserAddressAdapter(Context context, ArrayList<UserAddress> addressItems, OnObjectClickListener<UserAddress> lis){
        this.addressItems = addressItems;
        this.context = context;
        this.res = context.getResources();
        this.mListener = lis;

        // The user is read once from the stored session, at construction.
        session = new Session(context);
        user = session.getUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_address_card, parent, false);

        return new ViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserAddress ua = addressItems.get(position);

        holder.tvAddressLine1.setText(ua.getAddressLine1());
        holder.tvAddressLine2.setText(ua.getAddressLine2());

        // Detail and tag may be null; the empty-string fallback clears text left over from a
        // recycled card.
        holder.tvAddressDetail.setText(ua.detail != null ? ua.detail : "");
        holder.tvTag.setText(ua.tag != null ? ua.tag : "");

        // A distance or driving time of zero hides its label. Any other value shows the label
        // again, which matters because views are reused between positions.
        String distance = Util.formatKilometers(ua.getDistance());
        holder.tvDistance.setText(distance);
        String time = Util.formatMinutes(ua.getDrivingTime());
        holder.tvTimeCar.setText(time);

        if (ua.getDistance() == 0) {
            holder.tvDistance.setVisibility(View.GONE);
        } else {
            holder.tvDistance.setVisibility(View.VISIBLE);
        }

        if (ua.getDrivingTime() == 0) {
            holder.tvTimeCar.setVisibility(View.GONE);
        } else {
            holder.tvTimeCar.setVisibility(View.VISIBLE);
        }

        // The card's selected state is set on every bind, so a recycled view never keeps another
        // position's highlight.
        if (selectedPosition == position) {
            holder.ll_card.setSelected(true);
        } else {
            holder.ll_card.setSelected(false);
        }


        // set delete
        holder.btn_remove.setOnClickListener(v -> removeAddress(ua));

        // set edit address
        holder.btn_edit.setOnClickListener(v -> editAddress(ua));

        // The position is captured at bind time; the rebinds triggered by selectAddress and by
        // removal refresh it.
        holder.relParent.setOnClickListener(v -> selectAddress(ua, position));

    }

    @Override
    public int getItemCount() {
        return addressItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {


        private RelativeLayout relParent;
        private LinearLayout ll_card;

        private TextView tvAddressLine1;
        private TextView tvAddressLine2;
        private TextView tvAddressDetail;
        private TextView tvTag;

        private ImageButton btn_remove;
        private ImageButton btn_edit;

        private TextView tvDistance;
        private TextView tvTimeCar;

        ViewHolder(View itemView) {
            super(itemView);


            relParent = itemView.findViewById(R.id.relParent);
            ll_card = itemView.findViewById(R.id.ll_card);
            tvAddressLine1 = itemView.findViewById(R.id.tvAddressLine1);
            tvAddressLine2 = itemView.findViewById(R.id.tvAddressLine2);
            tvAddressDetail = itemView.findViewById(R.id.tvAddressDetail);
            tvTag = itemView.findViewById(R.id.tvTag);

            btn_remove = itemView.findViewById(R.id.btn_remove);
            btn_edit = itemView.findViewById(R.id.btn_edit);

            tvDistance = itemView.findViewById(R.id.tvDistance);
            tvTimeCar = itemView.findViewById(R.id.tvTimeCar);
        }

    }

    /**
     * Deletes one address on the server. A non-cancellable progress dialog covers the call, and
     * each outcome dismisses it first. The list changes only after a successful response with a
     * body, so a failed request leaves the card in place.
     */
    private void removeAddress(UserAddress ua) {

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Deleting in progress!");
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.show();

        UserClient userClient = new RetrofitClient().getClient(context).create(UserClient.class);

        userClient.DeleteUserAddress(ApiHandler.getAuthorizeHeader(context), ua)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse (Call<BaseResponse> call, Response<BaseResponse> response) {
                        progress.dismiss();
                        if ((response.body() != null) && (response.isSuccessful())) {
                            // Removal is by object rather than by position, so it still finds the
                            // address if the list shifted while the request was in flight.
                            // notifyDataSetChanged then rebinds every card with fresh positions.
                            addressItems.remove(ua);
                            notifyDataSetChanged();
                        } else if(response.errorBody() != null){
                            // The error body is parsed as JSON, and a dialog appears only when
                            // ApiHandler.isAuthenticated accepts it. The dialog shows the server's
                            // message field, or the connection_lost text when that field is
                            // absent.
                            JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                            if (ApiHandler.isAuthenticated(jsonObject, context)) {
                                if(alertDialog != null)
                                    alertDialog.cancel();

                                alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            // Try again closes this dialog and repeats the whole
                                            // removal for the same address, with a new progress
                                            // dialog and request.
                                            dialog.cancel();
                                            removeAddress(ua);
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();

                                // The dialog is shown only when the context is an Activity that is
                                // not finishing; otherwise it is created but never displayed.
                                if(context instanceof Activity)
                                    if (!((Activity)context == null || ((Activity)context).isFinishing()))
                                        alertDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure (Call<BaseResponse> call, Throwable t) {

                        progress.dismiss();
                        // On NoConnectivityException no dialog appears.
                        if (!(t instanceof NoConnectivityException)) {
                            if(alertDialog != null)
                                alertDialog.cancel();

                            // Any other failure gets a fixed message with the same try-again and
                            // close buttons.
                            alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage("Error on removing address!")
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        removeAddress(ua);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if(context instanceof Activity)
                                if (!((Activity)context == null || ((Activity)context).isFinishing()))
                                    alertDialog.show();
                        }
                    }
                });
    }

    /**
     * Opens MapSearch to edit the address, passing it as a binder extra under the key userAddress.
     * The activity is started with startActivity, so this adapter receives no result back.
     */
    private void editAddress(UserAddress ua) {
        Intent intent = new Intent(context, MapSearch.class);

        Bundle args = new Bundle();
        args.putBinder("userAddress", new ObjectWrapperForBinder(ua));
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * The listener is called first, then two rebinds move the highlight. For example, moving from
     * card 2 to card 5 rebinds card 2 unselected and card 5 selected. On the first tap there is no
     * old card to refresh.
     */
    private void selectAddress(UserAddress ua, int position) {
        mListener.onClick(ua);
        // Updating old as well as new positions
        if (selectedPosition != RecyclerView.NO_POSITION)
            notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }
}
