/*
 * Shows a user's contacts as cards, built on BaseAdapter, which supplies the listItems list and
 * the cxt context. Binding fills in a display name and a phone line, and each card has three
 * actions. Tapping reports the contact to the OnObjectClickListener and moves a single highlight
 * tracked in selectedPosition. The remove button deletes the contact on the server through the
 * Retrofit UserClient before dropping it from listItems, and the edit button opens the contact
 * editing screen. Server errors open a retry dialog kept in alertDialog, so only one is showing at
 * a time.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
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
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserContactAdapter extends BaseAdapter<UserContact, UserContactAdapter.ViewHolder> {


    /**
     * Adapter position of the highlighted card, or RecyclerView.NO_POSITION before any card is
     * tapped.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    public OnObjectClickListener<UserContact> mListener;
    private Resources res;
    /**
     * Holds the last error dialog so that a new error cancels it before showing another.
     */
    private AlertDialog alertDialog;


    public UserContactAdapter(Context context, ArrayList<UserContact> listItems, OnObjectClickListener<UserContact> lis){
        // The base class receives the list and the context; res is kept for the dialog strings.
        super(listItems, context);
        this.res = context.getResources();
        this.mListener = lis;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_card, parent, false);

        return new ViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserContact uc = listItems.get(position);

        // Uses name when present. Otherwise it joins firstName and lastName with a space and
        // treats a null part as empty. A contact with only a first name shows that name followed
        // by a space, and one with neither shows a single space.
        holder.tv_contact_name.setText(uc.name != null ? uc.name : ((uc.firstName != null ? uc.firstName : "") + " " + (uc.lastName != null ? uc.lastName : "")));

        // Prefers the raw phone string. Otherwise, if formattedPhone holds a number, its full
        // number is formatted with PhoneNumberUtils. From API 21 the overload that takes
        // formattedPhone.regionCode is used; older platforms lack it, so they fall back to the
        // single-argument form. With no phone at all, the text is cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            holder.tv_phone_number.setText(uc.phone != null ? (uc.phone) : ((uc.formattedPhone != null && uc.formattedPhone.phone != null) ? PhoneNumberUtils.formatNumber(uc.formattedPhone.getFullPhoneNumber(), uc.formattedPhone.regionCode) : ""));
        } else {
            holder.tv_phone_number.setText(uc.phone != null ? (uc.phone) : ((uc.formattedPhone != null && uc.formattedPhone.phone != null) ? PhoneNumberUtils.formatNumber(uc.formattedPhone.getFullPhoneNumber()) : ""));
        }

        // Set on every bind so that reused views never keep another card's highlight.
        if (selectedPosition == position) {
            holder.ll_card.setSelected(true);
        } else {
            holder.ll_card.setSelected(false);
        }


        // set delete
        holder.btn_remove.setOnClickListener(v -> removeContact(uc));

        // set edit contact
        holder.btn_edit.setOnClickListener(v -> editContact(uc));

        // The bound position is captured here; it is refreshed whenever selectContact or a removal
        // triggers a rebind.
        holder.relParent.setOnClickListener(v -> selectContact(uc, position));

    }



    class ViewHolder extends RecyclerView.ViewHolder {


        private RelativeLayout relParent;
        private LinearLayout ll_card;

        private TextView tv_contact_name;
        private TextView tv_phone_number;

        private ImageButton btn_remove;
        private ImageButton btn_edit;

        ViewHolder(View itemView) {
            super(itemView);


            relParent = itemView.findViewById(R.id.relParent);
            ll_card = itemView.findViewById(R.id.ll_card);
            tv_contact_name = itemView.findViewById(R.id.tv_contact_name);
            tv_phone_number = itemView.findViewById(R.id.tv_phone_number);

            btn_remove = itemView.findViewById(R.id.btn_remove);
            btn_edit = itemView.findViewById(R.id.btn_edit);

        }

    }

    /**
     * A non-cancellable progress dialog covers the asynchronous DeleteUserContact call and is
     * dismissed in both callbacks. listItems changes only after a successful response with a body.
     */
    private void removeContact(UserContact uc) {

        final ProgressDialog progress = new ProgressDialog(cxt);
        progress.setMessage("Deleting in progress!");
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.show();

        UserClient userClient = new RetrofitClient().getClient(cxt).create(UserClient.class);

        userClient.DeleteUserContact(ApiHandler.getAuthorizeHeader(cxt), uc)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse (Call<BaseResponse> call, Response<BaseResponse> response) {
                        progress.dismiss();
                        if ((response.body() != null) && (response.isSuccessful())) {
                            // Removal is by object, so it does not depend on the position the card
                            // had when it was tapped.
                            listItems.remove(uc);
                            notifyDataSetChanged();
                        } else if(response.errorBody() != null){
                            // Nothing is shown unless ApiHandler.isAuthenticated accepts the error
                            // body. The dialog shows the server's message field when present,
                            // otherwise the connection_lost text.
                            JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                            if (ApiHandler.isAuthenticated(jsonObject, cxt)) {
                                if(alertDialog != null)
                                    alertDialog.cancel();

                                alertDialog = new AlertDialog.Builder(cxt)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            // Try again closes the dialog and repeats the whole
                                            // deletion for the same contact.
                                            dialog.cancel();
                                            removeContact(uc);
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();

                                // Shown only for an Activity context that is not finishing.
                                if(cxt instanceof Activity)
                                    if (!((Activity)cxt == null || ((Activity)cxt).isFinishing()))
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

                            // Other failures get a fixed message with the same retry and close
                            // buttons.
                            alertDialog = new AlertDialog.Builder(cxt)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage("Error on removing contact!")
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        removeContact(uc);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if(cxt instanceof Activity)
                                if (!((Activity)cxt == null || ((Activity)cxt).isFinishing()))
                                    alertDialog.show();
                        }
                    }
                });
    }

    /**
     * The editing screen has the same simple name as the entity class, so it is fully qualified
     * here. The contact goes in as a binder extra under the key userContact. From an Activity, the
     * screen is started for a result with the UserContact request code, so the result returns to
     * that Activity. Any other context starts it with no result.
     */
    private void editContact(UserContact uc) {
        Intent intent = new Intent(this.cxt, com.braralin.www.begourmet.ui.user.contact.UserContact.class);

        Bundle args = new Bundle();
        args.putBinder("userContact", new ObjectWrapperForBinder(uc));
        intent.putExtras(args);

        if(this.cxt instanceof Activity)
            ((Activity)this.cxt).startActivityForResult(intent, ActivityRequestCode.UserContact.getActivityRequestCode());
        else
            this.cxt.startActivity(intent);
    }

    /**
     * The listener is called first, then the old and new cards rebind. For example, moving from
     * card 0 to card 3 clears card 0's highlight and sets card 3's.
     */
    private void selectContact(UserContact uc, int position) {
        mListener.onClick(uc);
        // Updating old as well as new positions
        if (selectedPosition != RecyclerView.NO_POSITION)
            notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }


    /**
     * Validation hooks required by BaseAdapter: this adapter reports every contact and the whole
     * list as invalid, and keeps no validation messages to remove.
     */
    @Override
    protected boolean checkValidity(UserContact object) {
        return false;
    }

    @Override
    protected void removeValidationMessage(UserContact object) {

    }

    @Override
    public boolean isValid() {
        return false;
    }
}
