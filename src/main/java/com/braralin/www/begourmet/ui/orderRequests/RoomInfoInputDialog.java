/*
 * Collects a room number and room client for an order's payment in a bottom sheet that back press
 * and outside touches do not close. Callers set orderRequest, and optionally mListener, before
 * showing. onViewCreated sets selectedPaymentType from cloneObject() on the order's payment type,
 * and both text fields then write into that object's room. Confirm checks required fields only
 * when the type is Room, hands selectedPaymentType to mListener, and dismisses. The close button
 * dismisses without calling the listener.
 */
package com.braralin.www.begourmet.ui.orderRequests;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Room;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RoomInfoInputDialog extends BottomSheetDialogFragment
{

    private BottomSheetBehavior mBottomBehavior;

    private boolean shown;
    private LinearLayout ll_content;
    private EditText et_room;
    private EditText et_room_client;
    private RelativeLayout rl_btn_confirm;

    public OnAdapterItemChangedListener<Object> mListener;
    private RelativeLayout rl_btn_close;

    /**
     * A value set here by the caller is replaced in onViewCreated whenever orderRequest has a
     * paymentType.
     */
    public PaymentType selectedPaymentType;
    public OrderRequest orderRequest;
    public Integer organizationID;
    private LinearLayout ll_room_details;

    public static RoomInfoInputDialog newInstance() {
        RoomInfoInputDialog newFragment = new RoomInfoInputDialog();
        newFragment.setCancelable(false);
        return newFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.component_order_request_room_info_input, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ll_content = view.findViewById(R.id.ll_content);
        et_room = view.findViewById(R.id.et_room);
        et_room_client = view.findViewById(R.id.et_room_client);
        rl_btn_confirm = view.findViewById(R.id.rl_btn_confirm);
        rl_btn_close = view.findViewById(R.id.rl_btn_close);
        ll_room_details = view.findViewById(R.id.ll_room_details);


        rl_btn_confirm.setOnClickListener(v -> confirm());
        rl_btn_close.setOnClickListener(v -> dismiss());

        et_room.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keystrokes are stored only when a payment type exists. A Room is created on the
                // first change so that number and client always have a target.
                if (selectedPaymentType != null) {
                    if (selectedPaymentType.room == null) {
                        selectedPaymentType.room = new Room();
                    }

                    if (selectedPaymentType.room != null) {
                        selectedPaymentType.room.number = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_room_client.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (selectedPaymentType != null) {
                    if (selectedPaymentType.room == null) {
                        selectedPaymentType.room = new Room();
                    }

                    if (selectedPaymentType.room != null) {
                        selectedPaymentType.room.client = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if(orderRequest != null && orderRequest.paymentType != null){
            // The watchers are attached before this line, so the setText calls in populateUI pass
            // through them. After populating, selectedPaymentType.room is therefore non-null and
            // holds the displayed strings, even when they are empty.
            selectedPaymentType = orderRequest.paymentType.cloneObject();
        }

        populateUI();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        View view = requireView();

        View parent = (View) view.getParent();
        this.mBottomBehavior = BottomSheetBehavior.from(parent);
        this.mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        shown = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        shown = false;
    }

    public void confirm() {
        if (isValid()) {
            if (mListener != null) {
                // The listener receives the PaymentType object with position 0 and false. The
                // sheet is dismissed only after validation passes, so failing input keeps it open.
                mListener.onItemChanged(selectedPaymentType, 0, false);
            }
            dismiss();
        }

    }

    private boolean isValid()
    {
        // Only the Room payment type has required fields, and they are checked by
        // Util.checkFieldsRequired over the room details layout. A null selection or any other
        // type is always valid.
        if (selectedPaymentType != null && selectedPaymentType.type != null && selectedPaymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()))
            return Util.checkFieldsRequired(ll_room_details, getContext());

        return true;
    }

    public void refresh() {
        // Repaints both fields from selectedPaymentType while the sheet is marked shown.
        if(shown)
            populateUI();
    }

    public boolean isShown()
    {
        return shown;
    }

    private void populateUI() {

        // Without an order or a payment type, the fields keep whatever text they already hold.
        if(orderRequest != null && selectedPaymentType != null){
            et_room.setText(selectedPaymentType.room != null && selectedPaymentType.room.number != null ? selectedPaymentType.room.number : "");
            et_room_client.setText(selectedPaymentType.room != null && selectedPaymentType.room.client != null ? selectedPaymentType.room.client : "");
        }
    }
}
