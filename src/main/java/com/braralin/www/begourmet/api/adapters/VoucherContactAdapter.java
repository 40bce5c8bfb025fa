/*
 * Lists the user's saved contacts as cards with name, phone and email, plus remove and edit
 * buttons. The items and the context come from BaseAdapter. Remove goes through its deleteItem,
 * and edit opens VoucherUpsertContact with the contact attached, expecting a result back when the
 * context is an Activity.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.utils.VoucherUpsertContact;

import java.util.ArrayList;
import java.util.Locale;

public class VoucherContactAdapter extends BaseAdapter<UserContact, VoucherContactAdapter.ViewHolder>  {


    private Resources res;
    private AlertDialog alertDialog;
    public OnObjectClickListener<UserContact> mListener;
    private int selectedPosition = -1;

    public VoucherContactAdapter(Context cxt, ArrayList<UserContact> objects, OnObjectClickListener<UserContact> listener) {
        super(objects, cxt);
        res = cxt.getResources();

        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    protected boolean checkValidity(UserContact item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(UserContact item) {

    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UserContact item = listItems.get(position);

        // Name: if either the first or the last name is present, the two are joined by a space and
        // a missing part becomes empty, so a first name alone ends in a trailing space. Only when
        // both are null is name used.
        holder.tv_contact_name.setText( item.firstName != null || item.lastName != null ?
        String.format("%s %s",  item.firstName != null ? item.firstName : "", item.lastName != null ? item.lastName : "") : item.name);

        // Phone: the raw phone string wins. Otherwise the structured phone is formatted, on
        // Lollipop and later for its region code or, lacking one, the device locale's country,
        // since the region-aware formatNumber overload exists only from that level. With neither,
        // the field is blank.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            holder.tv_phone_number.setText(item.phone != null ? item.phone : (item.formattedPhone != null && item.formattedPhone.phone != null ? PhoneNumberUtils.formatNumber(item.formattedPhone.getFullPhoneNumber(), item.formattedPhone.regionCode != null ?  item.formattedPhone.regionCode : Locale.getDefault().getCountry()): ""));
        else holder.tv_phone_number.setText(item.phone != null ? item.phone : (item.formattedPhone != null && item.formattedPhone.phone != null ? PhoneNumberUtils.formatNumber(item.formattedPhone.getFullPhoneNumber()): ""));


        holder.tv_email.setText(item.email != null ? item.email : "");


        // Listeners capture this row's contact on each bind, so recycled rows act on the contact
        // they currently show.
        holder.btn_remove.setOnClickListener(v -> removeContact(item));
        holder.btn_edit.setOnClickListener(v -> editContact(item));
    }

    private void removeContact(final UserContact contact) {
        deleteItem(contact);
    }

    private void editContact(final UserContact contact){
        Intent intent = new Intent(cxt, VoucherUpsertContact.class);
        Bundle b = new Bundle();
        // The contact is passed in the extras under the key userContact as a binder object
        // wrapping it.
        b.putBinder("userContact", new ObjectWrapperForBinder(contact));

        intent.putExtras(b);

        // Only an Activity can receive the result, so the UpsertContact request code is used
        // there; any other context just starts the screen and gets no result back.
        if(cxt instanceof Activity) ((Activity)cxt).startActivityForResult(intent, ActivityRequestCode.UpsertContact.getActivityRequestCode());
        else cxt.startActivity(intent);
    }


    /**
     * Holds the views of one contact card, found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_contact_name, tv_phone_number, tv_email;
        private LinearLayout ll_card;
        private ImageButton btn_remove, btn_edit;
        private RelativeLayout relParent;

        ViewHolder(View itemView) {
            super(itemView);

            relParent = itemView.findViewById(R.id.relParent);
            ll_card = itemView.findViewById(R.id.ll_card);
            btn_remove = itemView.findViewById(R.id.btn_remove);
            btn_edit = itemView.findViewById(R.id.btn_edit);
            tv_contact_name = itemView.findViewById(R.id.tv_contact_name);
            tv_phone_number = itemView.findViewById(R.id.tv_phone_number);
            tv_email = itemView.findViewById(R.id.tv_email);
        }
    }
}
