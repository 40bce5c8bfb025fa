/*
 * A bottom-sheet dialog that collects how an order request is paid: the payment method, an
 * optional partial amount, and room details or a card option when those methods are picked.
 * Callers fill the public fields orderRequest, isFinalStatus and mListener before the view is
 * created. onViewCreated then seeds selectedPaymentType from the order's payment type, and
 * populateUI fills the amount, the currency and the buttons the supplier allows. Radio clicks, the
 * card-option list and the room text fields all write into the shared selectedPaymentType. confirm
 * validates the input and sends it down one of three routes: a payment QR code, a commit of the
 * whole order, or a partial payment. Results go back through mListener, or the dialog closes when
 * there is no listener.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.CommitOrderRequest;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.PaymentTypeOptionCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.entities.PaymentTypeOption;
import com.braralin.www.begourmet.api.entities.Room;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnRetrofitResponseListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.libraries.PaymentLib;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderRequestPaymentInputDialog extends BottomSheetDialogFragment {

    /**
     * Set true in show and false in dismiss; refresh repopulates the views only while this is
     * true.
     */
    private boolean shown;
    private BottomSheetBehavior mBottomBehavior;
    private Session session;

    private EditText et_amount;
    private EditText et_room;
    private EditText et_room_client;
    private Switch sw_partial_payment;
    private RelativeLayout rl_btn_close;
    private RelativeLayout rl_btn_confirm;
    private RadioButton btn_cash_payment;
    private RadioButton btn_card_payment;
    private RadioButton btn_transfer_payment;
    private RadioButton btn_credit_payment;
    private RadioButton btn_room_service;
    private RadioButton btn_wallet;
    private RadioButton btn_app_card;
    private LinearLayout ll_content;
    private TextView tv_currency;
    private TextView tv_due_amount;
    private LinearLayout ll_room_details;
    private TextView tv_btn_label;
    private LinearLayout ll_card_types;
    private RecyclerView rv_card_types;
    private PaymentTypeOptionCheckboxAdapter cardTypesAdapter;
    /**
     * Read by populateUI, the amount watcher, isValid and all three network routes for dueAmount,
     * currency and articleOrderRequestID; a successful partial payment overwrites its dueAmount
     * and payments in place.
     */
    public OrderRequest orderRequest;
    /**
     * When the partial switch is off, true sends confirm to commitOrder instead of partialPayment;
     * it is also passed on to PaymentLib.partialPayment.
     */
    public boolean isFinalStatus;
    public Integer organizationID;
    /**
     * Label written to tv_btn_label by populateUI; when null, the layout's own text stays.
     */
    public String negativeButtonText = "Cancel";
    /**
     * Receives onItemChanged with a QR code or updated order on success, and onItemHighlight(true,
     * 0, false) on every dismiss; when null, each success simply closes the dialog.
     */
    public OnAdapterItemChangedListener<Object> mListener;
    /**
     * Working selection shared by the click handler, the card-option listener and the room
     * watchers; each checked radio click replaces it with a fresh PaymentType, so room data or a
     * card option from an earlier method does not carry over.
     */
    private PaymentType selectedPaymentType;
    private User user;
    int keyDel;
    String code;


    /**
     * Not cancelable, so a back press or an outside touch does not close the sheet; only the close
     * button or a success path without a listener calls dismiss.
     */
    public static OrderRequestPaymentInputDialog newInstance() {
        OrderRequestPaymentInputDialog dialog = new OrderRequestPaymentInputDialog();
        dialog.setCancelable(false);
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_order_request_payment_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user is read once here; populateUI and getPaymentTypeOptions use this snapshot, so a
        // change to the session while the sheet is open is not seen.
        session = new Session(getContext());
        user = session.getUser();

        ll_content = view.findViewById(R.id.ll_content);
        btn_cash_payment = view.findViewById(R.id.btn_cash_payment);
        btn_card_payment = view.findViewById(R.id.btn_card_payment);
        btn_transfer_payment = view.findViewById(R.id.btn_transfer_payment);
        btn_credit_payment = view.findViewById(R.id.btn_credit_payment);
        btn_room_service = view.findViewById(R.id.btn_room_service);
        btn_wallet = view.findViewById(R.id.btn_wallet);
        btn_app_card = view.findViewById(R.id.btn_app_card);
        et_amount = view.findViewById(R.id.et_amount);
        et_room = view.findViewById(R.id.et_room);
        et_room_client = view.findViewById(R.id.et_room_client);
        sw_partial_payment = view.findViewById(R.id.sw_partial_payment);
        rl_btn_confirm = view.findViewById(R.id.rl_btn_confirm);
        rl_btn_close = view.findViewById(R.id.rl_btn_close);
        tv_currency = view.findViewById(R.id.tv_currency);
        tv_due_amount = view.findViewById(R.id.tv_due_amount);
        ll_room_details = view.findViewById(R.id.ll_room_details);
        tv_btn_label = view.findViewById(R.id.tv_btn_label);
        ll_card_types = view.findViewById(R.id.ll_card_types);
        rv_card_types = view.findViewById(R.id.rv_card_types);

        rl_btn_confirm.setOnClickListener(v -> confirm());
        rl_btn_close.setOnClickListener(v -> dismiss());

        // All seven method buttons share one handler, which tells them apart by view id.
        btn_cash_payment.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_card_payment.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_transfer_payment.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_credit_payment.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_room_service.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_wallet.setOnClickListener(v -> onPaymentMethodClicked(v));
        btn_app_card.setOnClickListener(v -> onPaymentMethodClicked(v));


        // Called by the card-option adapter with the chosen PaymentTypeOption, which is stored on
        // the current selection; if no method is selected yet, the choice is dropped.
        OnSelectedValueChangeListener listener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selected) {
                if (selectedPaymentType != null)
                    selectedPaymentType.option = (PaymentTypeOption) selected;
            }

            @Override
            public void onSelectedValueChange(Object selected, View view) {

            }
        };

        // Starts with an empty list; options are loaded only when an employee picks the Card (pos)
        // method.
        cardTypesAdapter = new PaymentTypeOptionCheckboxAdapter(getContext(), new ArrayList<>(), listener);
        rv_card_types.setAdapter(cardTypesAdapter);

        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the amount left after the typed value, e.g. dueAmount 25.5 and text "10"
                // show 15.5 with the currency code, while "30" shows -4.5 and is only rejected
                // later by isValid. Without an order or due amount it shows 0.
                if (orderRequest != null && orderRequest.dueAmount != null) {
                    // A lone "." is cleared; that setText fires this watcher again with empty
                    // text, which falls to the branch showing the full due amount.
                    if (et_amount.getText() != null && et_amount.getText().toString() != null && et_amount.getText().toString().equals(".")) {
                        et_amount.setText("");
                    }

                    // Empty text, ".", and "-" cannot be parsed as floats, so these show the full
                    // due amount instead of a difference.
                    if (et_amount.getText() != null && et_amount.getText().toString() != null && !et_amount.getText().toString().equals("") && !et_amount.getText().toString().equals(".") && !et_amount.getText().toString().equals("-"))
                        tv_due_amount.setText(String.format("%s %s", Util.round(orderRequest.dueAmount - Float.valueOf(et_amount.getText().toString()), 2), orderRequest.currency.code));

                    else
                        tv_due_amount.setText(String.format("%s %s", orderRequest != null && orderRequest.dueAmount != null ? orderRequest.dueAmount : 0.0F, orderRequest.currency.code));

                } else
                    tv_due_amount.setText(String.format("%s %s", 0, ""));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Mirrors the room number into the selection, creating its Room on first use; text typed
        // before any method is selected is not stored anywhere.
        et_room.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (selectedPaymentType != null) {
                    if (selectedPaymentType.room == null) {
                        selectedPaymentType.room = new Room();
                    }
                    selectedPaymentType.room.number = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Same as the room-number watcher, but for the room client field.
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
                    selectedPaymentType.room.client = s.toString();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Seeds the selection from the order's existing payment type so populateUI can check its
        // button and refill the room fields; with no order payment type nothing is preselected.
        if (orderRequest != null && orderRequest.paymentType != null)
            selectedPaymentType = orderRequest.paymentType.cloneObject();

        // Turning the switch off locks the field and resets it to the full due amount, which the
        // amount watcher then shows as 0 remaining. Turning it on only unlocks the field and keeps
        // the current value.
        sw_partial_payment.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                et_amount.setEnabled(true);
            } else {
                et_amount.setEnabled(false);
                if (orderRequest != null && orderRequest.dueAmount != null)
                    et_amount.setText(String.format("%s", orderRequest.dueAmount));
            }
        });

        // Runs last so the watchers above are attached when the amount and room fields are filled,
        // and the seeded selection exists for setPaymentType.
        populateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fragment's view sits inside the sheet container, and by onStart it is attached, so
        // the behavior can be found there and forced open to full height.
        View parent = (View) requireView().getParent();
        mBottomBehavior = BottomSheetBehavior.from(parent);
        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
        shown = true;
    }

    @Override
    public void dismiss() {
        // The listener hears about every close, including the close button and success paths
        // without a listener.
        if (mListener != null) {
            mListener.onItemHighlight(true, 0, false);
        }
        shown = false;
        super.dismiss();
    }

    /**
     * Example routing: App or Wallet always goes to a QR code; Cash with the switch off and
     * isFinalStatus true commits the order; Cash with the switch on, or off with isFinalStatus
     * false, makes a partial payment.
     */
    public void confirm() {

        if (isValid()) {
            // App and Wallet are matched here on literal type strings, not on PaymentTypeEnum.
            if (selectedPaymentType != null && selectedPaymentType.type != null && (selectedPaymentType.type.equals("App") || selectedPaymentType.type.equals("Wallet"))) {
                generatePaymentQrCode();
            } else if (!sw_partial_payment.isChecked() && isFinalStatus) {
                commitOrder();
            } else {
                partialPayment();
            }

        }
    }

    public void generatePaymentQrCode() {
        // A null amount means no partial amount is sent; when the switch is on, the text has
        // already passed isValid, so it parses.
        Float amountToPay = sw_partial_payment.isChecked() ? Float.valueOf(et_amount.getText().toString()) : null;

        // Only the success callback is handled here. With a listener the sheet stays open and the
        // listener decides what follows.
        PaymentLib.generatePaymentQrCode(getActivity(), orderRequest.articleOrderRequestID, selectedPaymentType, amountToPay, new OnRetrofitResponseListener<PaymentQrCode>() {
            @Override
            public void onSuccess(PaymentQrCode paymentQrCode) {
                if (mListener != null)
                    mListener.onItemChanged(paymentQrCode, 0, false);
                else
                    dismiss();
            }
        });
    }

    public void partialPayment() {

        // Same amount rule as generatePaymentQrCode: null when the switch is off.
        Float amountToPay = sw_partial_payment.isChecked() ? Float.valueOf(et_amount.getText().toString()) : null;
        PaymentLib.partialPayment(getActivity(), orderRequest.articleOrderRequestID, selectedPaymentType, amountToPay, isFinalStatus, new OnRetrofitResponseListener<OrderRequest>() {
            @Override
            public void onSuccess(OrderRequest orderRequestPartialPayment) {
                // Copies the new due amount and payments into the dialog's own order before
                // repopulating. populateUI then resets the amount field to the new due amount and
                // reapplies the method, which clears any chosen card option.
                if (mListener != null) {
                    orderRequest.dueAmount = orderRequestPartialPayment.dueAmount;
                    orderRequest.payments = orderRequestPartialPayment.payments;
                    populateUI();
                    mListener.onItemChanged(orderRequestPartialPayment, 0, false);
                } else
                    dismiss();
            }
        });

    }

    public void commitOrder() {
        ((BaseActivity) getActivity()).showProgress("", "Loading...");
        Map<String, String> authHeader = ApiHandler.getAuthorizeHeader(getContext());
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(getContext()).create(ProductClient.class);
        // Only the order id and selected method are sent; there is no amount, because this route
        // settles the whole order.
        CommitOrderRequest commitOrderRequest = new CommitOrderRequest();
        commitOrderRequest.articleOrderRequestID = orderRequest.articleOrderRequestID;
        commitOrderRequest.paymentType = selectedPaymentType;

        Call<BaseResponse<OrderRequest>> call = productClient.CommitOrder(
                authHeader,
                commitOrderRequest
        );

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                ((BaseActivity) getActivity()).dismissProgress();

                // A successful response hands its payload to the listener, or closes the sheet
                // when there is none.
                if (response.body() != null && response.isSuccessful() && response.body() != null) {
                    if (mListener != null) {
                        mListener.onItemChanged(response.body().payload, 0, false);
                    } else
                        dismiss();
                } else {

                    // Error handling reads the error body. A "dialog" object is shown as a
                    // notification dialog whose three buttons all just close it; otherwise its
                    // "message" is shown as a toast. An error with no error body shows nothing.
                    if (response.errorBody() != null) {
                        JSONObject jsonMessage = ApiHandler.getJsonObject(response.errorBody());

                        if (jsonMessage.optJSONObject("dialog") != null) {
                            JSONObject dialog = jsonMessage.optJSONObject("dialog");

                            if (dialog != null) {
                                CustomDialog customDialog = new Convert<CustomDialog>().fromJSON(dialog.toString(), CustomDialog.class);

                                if (customDialog != null) {
                                    ((BaseActivity) getActivity()).showNotificationDialog(customDialog.title, customDialog.message, customDialog.image, customDialog.gallery, customDialog.positiveButton, customDialog.neutralButton, customDialog.negativeButton,
                                            (dialogInterface, id) -> dialogInterface.dismiss(),
                                            (dialogInterface, id) -> dialogInterface.dismiss(),
                                            (dialogInterface, id) -> dialogInterface.dismiss());
                                }
                            }
                        } else {
                            String message = getResources().getString(R.string.connection_lost);
                            // optString returns the connection_lost text as its fallback when the
                            // body has no message field.
                            if (jsonMessage.optString("message", message) != null)
                                message = jsonMessage.optString("message", message);

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                ((BaseActivity) getActivity()).dismissProgress();
                // On a transport failure the sheet stays open with the same input, so the user can
                // confirm again.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Runs in this order: the partial amount must be filled in and above 0, the amount must not
     * exceed the due amount, and Room payments need the required room fields filled. The first
     * failure shows its message and stops.
     */
    private boolean isValid() {

        // Applies only with the switch on: "", ".", "-", "0" and "-3" are all rejected before any
        // parsing of the amount is used.
        if (sw_partial_payment.isChecked() && (et_amount.getText().toString().equals("") || et_amount.getText().toString().equals(".") || et_amount.getText().toString().equals("-") || Float.valueOf(et_amount.getText().toString()) <= 0)) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.order_request_payment_input_fill_in_amount), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Runs even with the switch off, where the text holds the full due amount and passes.
        // Example: due 20 and "20.01" fails, while "20" passes.
        if (orderRequest != null && orderRequest.dueAmount != null && et_amount.getText().toString() != null && !et_amount.getText().toString().equals("") && !et_amount.getText().toString().equals(".") && Float.valueOf(et_amount.getText().toString()) > orderRequest.dueAmount) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.order_request_payment_input_amount_greater_than_due_amount), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only the Room method checks the fields inside ll_room_details; every other method skips
        // this step.
        if (selectedPaymentType != null && selectedPaymentType.type != null && selectedPaymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()) && !Util.checkFieldsRequired(ll_room_details, getContext())) {
            return false;
        }

        return true;
    }

    /**
     * Lets a caller push new order data into the open sheet; while it is not shown, the call does
     * nothing.
     */
    public void refresh() {
        if (shown)
            populateUI();
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Each call resets the amount field to the full due amount, discarding a typed partial value,
     * and that setText fires the amount watcher. With no order, it shows 0 and a blank currency.
     */
    private void populateUI() {

        if (orderRequest != null) {
            et_amount.setText(String.format("%s", orderRequest.dueAmount));
            tv_currency.setText(String.format("%s", orderRequest.currency.code));

            if (selectedPaymentType != null)
                setPaymentType();
        } else {
            et_amount.setText(String.format("%s", 0));
            tv_currency.setText("");
        }

        if (negativeButtonText != null && tv_btn_label != null)
            tv_btn_label.setText(negativeButtonText);

        // Button visibility changes only when the supplier has a payment-type list; otherwise the
        // layout's defaults stay. Hiding a button does not uncheck it.
        if (user != null && user.supplier != null && user.supplier.paymentTypes != null) {

            //Hide all payment method buttons
            btn_cash_payment.setVisibility(View.GONE);
            btn_card_payment.setVisibility(View.GONE);
            btn_room_service.setVisibility(View.GONE);
            btn_transfer_payment.setVisibility(View.GONE);
            btn_credit_payment.setVisibility(View.GONE);
            btn_wallet.setVisibility(View.GONE);
            btn_app_card.setVisibility(View.GONE);

            // Note the crossed codes: "card" shows the App button and "pos" shows the Card button.
            // Codes not listed in the switch are ignored.
            for (PaymentTypeElement paymentTypeElement : user.supplier.paymentTypes) {
                //Show allowed payment method buttons
                switch (paymentTypeElement.code) {
                    case "cash":
                        btn_cash_payment.setVisibility(View.VISIBLE);
                        break;
                    case "card":
                        btn_app_card.setVisibility(View.VISIBLE);
                        break;
                    case "transfer":
                        btn_transfer_payment.setVisibility(View.VISIBLE);
                        break;
                    case "credit":
                        btn_credit_payment.setVisibility(View.VISIBLE);
                        break;
                    case "room":
                        btn_room_service.setVisibility(View.VISIBLE);
                        break;
                    case "pos":
                        btn_card_payment.setVisibility(View.VISIBLE);
                        break;
                    case "wallet":
                        btn_wallet.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    public void onPaymentMethodClicked(View view) {
        // Both extra panels are hidden first, so only the clicked method's panel can reappear. A
        // click that leaves the button unchecked keeps the previous selection.
        boolean checked = ((RadioButton) view).isChecked();
        ll_room_details.setVisibility(View.GONE);
        ll_card_types.setVisibility(View.GONE);

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.btn_cash_payment:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Cash.getPaymentType();
                    selectedPaymentType.code = "cash";
                    selectedPaymentType.title = "Cash";
                }
                break;

            case R.id.btn_card_payment:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Card.getPaymentType();
                    selectedPaymentType.code = "pos";
                    selectedPaymentType.title = "Card";

                    if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                        // The fresh PaymentType has no option yet, so this clears any highlighted
                        // option before the supplier's pos options are loaded.
                        cardTypesAdapter.selectedItem = selectedPaymentType.option;
                        cardTypesAdapter.notifyDataSetChanged();
                        cardTypesAdapter.onNewData(getPaymentTypeOptions("pos"));

                        // The option panel appears only when the supplier has at least one pos
                        // option; non-employees never see it.
                        if (cardTypesAdapter.listItems != null && cardTypesAdapter.listItems.size() > 0)
                            ll_card_types.setVisibility(View.VISIBLE);
                    }
                }

                break;

            case R.id.btn_app_card:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.App.getPaymentType();
                    selectedPaymentType.code = "card";
                    selectedPaymentType.title = "App";
                }
                break;

            case R.id.btn_transfer_payment:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Transfer.getPaymentType();
                    selectedPaymentType.code = "transfer";
                    selectedPaymentType.title = "Transfer";

                }
                break;

            case R.id.btn_credit_payment:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Credit.getPaymentType();
                    selectedPaymentType.code = "credit";
                    selectedPaymentType.title = "Credit";

                }
                break;
            // Text already in the room fields is not copied into the new PaymentType; only later
            // edits reach selectedPaymentType.room.
            case R.id.btn_room_service:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Room.getPaymentType();
                    selectedPaymentType.code = "room";
                    selectedPaymentType.title = "Room";
                    ll_room_details.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.btn_wallet:
                if (checked) {
                    selectedPaymentType = new PaymentType();
                    selectedPaymentType.type = PaymentTypeEnum.Wallet.getPaymentType();
                    selectedPaymentType.code = "wallet";
                    selectedPaymentType.title = "Wallet";

                }
                break;

        }

    }

    /**
     * setChecked does not fire the buttons' click listeners, so setPaymentMethodView is called to
     * show the matching panel without replacing the seeded selection. A type that matches no
     * PaymentTypeEnum value leaves every button as it was.
     */
    public void setPaymentType() {
        if (selectedPaymentType != null && selectedPaymentType.type != null) {
            if (selectedPaymentType.type.equals(PaymentTypeEnum.Cash.getPaymentType())) {
                btn_cash_payment.setChecked(true);
                setPaymentMethodView(btn_cash_payment);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.Card.getPaymentType())) {
                btn_card_payment.setChecked(true);
                setPaymentMethodView(btn_card_payment);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.Transfer.getPaymentType())) {
                btn_transfer_payment.setChecked(true);
                setPaymentMethodView(btn_transfer_payment);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.Credit.getPaymentType())) {
                btn_credit_payment.setChecked(true);
                setPaymentMethodView(btn_credit_payment);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.Room.getPaymentType())) {
                btn_room_service.setChecked(true);
                // Filling the fields fires the room watchers, which write the same values back
                // into selectedPaymentType.room.
                et_room.setText(selectedPaymentType.room != null && selectedPaymentType.room.number != null ? selectedPaymentType.room.number : "");
                et_room_client.setText(selectedPaymentType.room != null && selectedPaymentType.room.client != null ? selectedPaymentType.room.client : "");
                setPaymentMethodView(btn_room_service);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                btn_wallet.setChecked(true);
                setPaymentMethodView(btn_wallet);
            } else if (selectedPaymentType.type.equals(PaymentTypeEnum.App.getPaymentType())) {
                btn_app_card.setChecked(true);
                setPaymentMethodView(btn_app_card);
            }

        }
    }


    /**
     * Returns the options of the first supplier entry whose code matches, or an empty list when
     * there is no user, no list, no match, or no options, so callers never get null.
     */
    public List<PaymentTypeOption> getPaymentTypeOptions(String code) {

        if (user != null && user.supplier != null && user.supplier.paymentTypes != null) {
            for (PaymentTypeElement paymentTypeElement : user.supplier.paymentTypes) {
                if (paymentTypeElement.code.equals(code)) {
                    return paymentTypeElement.options != null ? paymentTypeElement.options : new ArrayList<>();
                }
            }

        }

        return new ArrayList<>();
    }


    /**
     * Always clears the selection's card option first, so a restored Card payment loses its option
     * and the adapter highlights nothing. Returns whether the button is checked.
     */
    public boolean setPaymentMethodView(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        ll_room_details.setVisibility(View.GONE);

        if (selectedPaymentType != null)
            selectedPaymentType.option = null;

        ll_card_types.setVisibility(View.GONE);

        // Check which radio button was clicked
        switch (view.getId()) {
            // Unlike the Room case, this does not check the button's state; the panel depends only
            // on the user being an employee with pos options.
            case R.id.btn_card_payment:
                if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {

                    // The option was just cleared above, so the adapter is given null here.
                    cardTypesAdapter.selectedItem = selectedPaymentType.option;
                    cardTypesAdapter.notifyDataSetChanged();
                    cardTypesAdapter.onNewData(getPaymentTypeOptions("pos"));

                    if (cardTypesAdapter.listItems != null && cardTypesAdapter.listItems.size() > 0)
                        ll_card_types.setVisibility(View.VISIBLE);
                }
                break;

            // From setPaymentType the button was checked just before, so the room panel shows.
            case R.id.btn_room_service:
                if (checked) {
                    ll_room_details.setVisibility(View.VISIBLE);
                }
                break;
        }
        return checked;
    }


}
