/*
 * Lists phone-book contacts with name and number, each with an add button that turns into an added
 * marker once picked. Picked contacts gather in the public selectedUserContacts list, which the
 * screen can read or preset. Each pick is also reported to mListener and redraws the whole list.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;

import java.util.ArrayList;

public class VoucherPhoneAgendaAdapter extends BaseAdapter<UserContact, VoucherPhoneAgendaAdapter.ViewHolder>  {


    public OnSelectedValueChangeListener mListener;
    public ArrayList<UserContact> selectedUserContacts ;


    public VoucherPhoneAgendaAdapter(Context cxt, ArrayList<UserContact> objects) {
        super(objects, cxt);

    }

    @Override
    public long getItemId(int position) {
        // The contact's uid serves as the row id.
        return listItems.get(position).uid;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_phone_agenda, parent, false);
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
        UserContact item = listItems.get(position);
        holder.tvName.setText(item.getName());
        holder.tvNumber.setText(item.phone);

        // Whether a row is selected is looked up in selectedUserContacts rather than stored on the
        // row, so recycled holders show the right button.
        if (checkIfSelected(item)){
            holder.btn_add.setVisibility(View.GONE);
            holder.btn_added.setVisibility(View.VISIBLE);
        }else{
            holder.btn_add.setVisibility(View.VISIBLE);
            holder.btn_added.setVisibility(View.GONE);

        }

        holder.btn_add.setOnClickListener(v -> addContact(item, position));
    }

    /**
     * The list is created on first use. The listener gets only the contact, through its
     * one-argument callback, and notifyDataSetChanged rebinds every row so the picked one switches
     * to its added marker.
     */
    private void addContact(final UserContact contact, int position) {

        if (selectedUserContacts == null) selectedUserContacts = new ArrayList<>();
        selectedUserContacts.add(contact);

        if (mListener != null) mListener.onSelectedValueChange(contact);

        notifyDataSetChanged();
    }

    /**
     * A linear scan matching by uid with equals, so a different object with the same uid counts as
     * selected; a null list means nothing is selected.
     */
    public boolean checkIfSelected(UserContact contact){

        boolean isSelected = false;

        if (selectedUserContacts != null){
            for (UserContact item: selectedUserContacts){
                if (item.uid.equals(contact.uid)){
                    isSelected = true;
                    break;
                }
            }
        }

        return isSelected;
    }


    /**
     * Holds the name and number texts and the two button layouts, of which onBindViewHolder keeps
     * exactly one visible.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvNumber;
        private RelativeLayout btn_add, btn_added;

        ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            btn_add = itemView.findViewById(R.id.btn_add);
            btn_added = itemView.findViewById(R.id.btn_added);
        }
    }
}
