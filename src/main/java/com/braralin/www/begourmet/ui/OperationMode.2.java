package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.entities.partials.ArticleOrderRequestPartial;
import com.braralin.www.begourmet.api.enums.DialogCodeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    protected ApplicationContext applicationContext;

    private RecyclerView rv_sales_partner;

    private RelativeLayout rlRadioButton;
    private RadioButton btn_dinein;
    private RadioButton btn_pickup;
    private RadioButton btn_delivery;
    private RadioButton btn_room_service;
    private RadioButton btn_minibar;
    private RadioButton btn_pool_beach;
    private RadioButton btn_pre_order;
    private RadioButton btn_office;
    private RadioButton btn_accommodation;
    private RadioButton btn_subscription;

    private RadioGroup rbgOperationMode;
    private RadioGroup rbgOrderDetailView;

    private RelativeLayout rlPaymentMethod;
    private RelativeLayout btn_order;
    private RelativeLayout btn_pay;

    private RelativeLayout btn_basket;
    private RelativeLayout btn_invite;

    private TextView btn_pay_text;

    private TextView tvAmount;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvPaid;
    private TextView tvVoucherValue;
    private TextView tvDueAmount;
    private TextView tvOrderValue;

    private RelativeLayout rl_radionButton;
    private EditText etDetails;

    private ImageView iv_voucher_logo;
    private LinearLayout ll_voucher;
    private TextView tv_voucher_title;
    private TextView tv_voucher_discount;
    private TextView tv_voucher_type;

    private LinearLayout ll_contact_info_panel;
    private LinearLayout ll_sales_partner_panel;
    private LinearLayout ll_detail_panel;
    private LinearLayout ll_delivery_info;
    private LinearLayout ll_voucher_panel;
    private LinearLayout ll_room_info;
    private LinearLayout ll_office_info;
    private LinearLayout ll_extra_info;
    private LinearLayout ll_timing_info;

    private EditText et_contactName;
    private EditText et_phoneNo;
    private EditText et_roomNo;
    private EditText et_officeNo;
    private EditText et_extra_info;

    private Switch sw_product_view;

    private TextView tv_organization_title;
    private TextView tv_department_title;

    private LinearLayout ll_billing_info;
    private LinearLayout ll_billing_info_card;

    private TextView tv_billing_info_address_line_1;
    private TextView tv_billing_info_address_line_2;
    private TextView tv_billing_info_address_tag;
    private TextView tv_billing_info_panel_label;
    private TextView tv_billing_info_use_delivery_address;

    private TextView tvDistance;
    private TextView tvTimeCar;

    private Button btn_scan_qr_code;

    private TextView tv_contact_info_panel_label;

    private LinearLayout ll_benefits;
    private LinearLayout ll_paymentMethod;
    private RadioGroup rg_payment_methods;
    private RadioButton btn_cash_payment;
    private RadioButton btn_card_payment;
    private RadioButton btn_room_payment;
    private RadioButton btn_wallet_payment;
    private RadioButton btn_app_card_payment;
    private LinearLayout ll_extra_buttons;
    private RadioButton btn_your_order;
    private RadioButton btn_table_order;
    private RelativeLayout rl_order_detail_view_mode;

    private OrderRequest orderRequest;
    private Supplier supplier;
    private User user;
    private Voucher voucher;
    private ArrayList<ArticleOrderRequestDetails> productListFull = new ArrayList<>();
    private boolean dineInPaymentMode = false;

    private Integer articleOrderRequestID;
    private boolean addItemsOnExistingOrder;


    @Override
    public void showDialog(CustomDialog customDialog) {

        // Only a payment confirmation for the order open on this screen is handled here; any other
        // dialog goes to the base class.
        if (customDialog.code == DialogCodeEnum.PaymentCommitted.getDialogCode() &&
                this.orderRequest != null && this.orderRequest.articleOrderRequestID != null) {

            if (customDialog.payload != null) {

                OrderRequest order = new Convert<OrderRequest>().convertTo(customDialog.payload, OrderRequest.class);

                // The payload must refer to this same order ID, otherwise the notification is
                // dropped and not passed on.
                if (order != null && order.articleOrderRequestID.equals(this.orderRequest.articleOrderRequestID)) {
                    showNotificationDialog(customDialog.title,
                            customDialog.message,
                            customDialog.image,
                            customDialog.gallery,
                            customDialog.positiveButton,
                            customDialog.neutralButton,
                            customDialog.negativeButton,
                            (dialogInterface, i) -> {
                                dialogInterface.dismiss();

                                // A remaining due amount means the payment was partial, so the
                                // order is recomputed and stays open; with nothing due the order
                                // is closed.
                                if (order.dueAmount > 0) {
                                    computeOrder();
                                } else {
                                    closeOrder();
                                }
                            },
                            (dialogInterface, i) -> dialogInterface.dismiss(),
                            (dialogInterface, i) -> dialogInterface.dismiss(),
                            null);
                }
                // A payment confirmation with a payload is always consumed here, even when it
                // refers to a different order, so the base dialog is not shown for it.
                return;
            }
        }
        super.showDialog(customDialog);
    }

    /**
     * The shared current-activity reference is cleared only if it still points at this screen, so
     * another activity that has since registered itself is left untouched.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    private void init() {
        rlRadioButton = findViewById(R.id.rl_radionButton);
        btn_dinein = findViewById(R.id.btn_dinein);
        btn_pickup = findViewById(R.id.btn_pickup);
        btn_delivery = findViewById(R.id.btn_delivery);
        btn_room_service = findViewById(R.id.btn_room_service);
        btn_minibar = findViewById(R.id.btn_minibar);
        btn_pool_beach = findViewById(R.id.btn_pool_beach);
        btn_pre_order = findViewById(R.id.btn_pre_order);
        btn_office = findViewById(R.id.btn_office);
        btn_accommodation = findViewById(R.id.btn_accommodation);
        btn_subscription = findViewById(R.id.btn_subscription);
        btn_your_order = findViewById(R.id.btn_your_order);
        btn_table_order = findViewById(R.id.btn_table_order);

        rbgOperationMode = findViewById(R.id.rbgOperationMode);
        rbgOrderDetailView = findViewById(R.id.rbgOrderDetailView);

        rlPaymentMethod = findViewById(R.id.rlPaymentMethod);
        btn_order = findViewById(R.id.btn_order);
        btn_pay = findViewById(R.id.btn_pay);

        btn_pay_text = findViewById(R.id.btn_pay_text);

        btn_basket = findViewById(R.id.btn_basket);
        btn_invite = findViewById(R.id.btn_invite);

        tvAmount = findViewById(R.id.tvAmount);
        tvDiscount = findViewById(R.id.tvDiscount);
        tvTotal = findViewById(R.id.tvTotal);
        tvPaid = findViewById(R.id.tvPaid);
        tvVoucherValue = findViewById(R.id.tvVoucherValue);
        tvDueAmount = findViewById(R.id.tvDueAmount);
        tvOrderValue = findViewById(R.id.tvOrderValue);

        rl_radionButton = findViewById(R.id.rl_radionButton);
        etDetails = findViewById(R.id.etDetails);
        ll_voucher = findViewById(R.id.ll_voucher);
        iv_voucher_logo = findViewById(R.id.iv_voucher_logo);
        tv_voucher_title = findViewById(R.id.tv_voucher_title);
        tv_voucher_type = findViewById(R.id.tv_voucher_type);
        tv_voucher_discount = findViewById(R.id.tv_voucher_discount);

        ll_contact_info_panel = findViewById(R.id.ll_contact_info_panel);
        ll_sales_partner_panel = findViewById(R.id.ll_sales_partner_panel);
        ll_detail_panel = findViewById(R.id.ll_detail_panel);
        ll_delivery_info = findViewById(R.id.ll_delivery_info);
        ll_voucher_panel = findViewById(R.id.ll_voucher_panel);
        ll_room_info = findViewById(R.id.ll_room_info);
        ll_office_info = findViewById(R.id.ll_office_info);
        ll_extra_info = findViewById(R.id.ll_extra_info);
        ll_timing_info = findViewById(R.id.ll_timing_info);

        et_contactName = findViewById(R.id.et_contactName);
        et_phoneNo = findViewById(R.id.et_phoneNo);
        et_roomNo = findViewById(R.id.et_roomNo);
        et_officeNo = findViewById(R.id.et_officeNo);
        et_extra_info = findViewById(R.id.et_extra_info);

        sw_product_view = findViewById(R.id.sw_product_view);

        tv_organization_title = findViewById(R.id.tv_organization_title);
        tv_department_title = findViewById(R.id.tv_department_title);

        ll_billing_info = findViewById(R.id.ll_billing_info);
        ll_billing_info_card = findViewById(R.id.ll_billing_info_card);

        tv_billing_info_address_line_1 = findViewById(R.id.tv_billing_info_address_line_1);
        tv_billing_info_address_line_2 = findViewById(R.id.tv_billing_info_address_line_2);
        tv_billing_info_address_tag = findViewById(R.id.tv_billing_info_address_tag);
        tv_billing_info_panel_label = findViewById(R.id.tv_billing_info_panel_label);
        tv_billing_info_use_delivery_address = findViewById(R.id.tv_billing_info_use_delivery_address);

        tvDistance = findViewById(R.id.tvDistance);
        tvTimeCar = findViewById(R.id.tvTimeCar);

        btn_scan_qr_code = findViewById(R.id.btn_scan_qr_code);

        tv_contact_info_panel_label = findViewById(R.id.tv_contact_info_panel_label);

        ll_benefits = findViewById(R.id.ll_benefits);
        ll_paymentMethod = findViewById(R.id.ll_paymentMethod);
        rg_payment_methods = findViewById(R.id.rg_payment_methods);
        btn_cash_payment = findViewById(R.id.btn_cash_payment);
        btn_card_payment = findViewById(R.id.btn_card_payment);
        btn_room_payment = findViewById(R.id.btn_room_payment);
        btn_wallet_payment = findViewById(R.id.btn_wallet_payment);
        btn_app_card_payment = findViewById(R.id.btn_app_card_payment);
        ll_extra_buttons = findViewById(R.id.ll_extra_buttons);
        rl_order_detail_view_mode = findViewById(R.id.rl_order_detail_view_mode);
        rv_sales_partner = findViewById(R.id.rv_sales_partner);
    }

    private void setPageVisibility() {

        if (dineInPaymentMode) {
            rlPaymentMethod.setVisibility(View.VISIBLE);
            ll_voucher_panel.setVisibility(View.VISIBLE);
            btn_order.setVisibility(View.GONE);
            btn_pay.setVisibility(View.VISIBLE);
            btn_basket.setVisibility(View.VISIBLE);
            btn_invite.setVisibility(View.VISIBLE);
            rl_radionButton.setVisibility(View.GONE);
            rl_order_detail_view_mode.setVisibility(View.VISIBLE);
            // When someone other than the signed-in user created the order, the view switches to
            // the user's own items; otherwise the full order totals are shown.
            if (orderRequest != null && orderRequest.userID != null && user != null && user.userID > 0) {
                if (!orderRequest.userID.equals(user.userID)) {
                    btn_your_order.setChecked(true);
                    onOrderDetailViewClicked(btn_your_order);
                } else {
                    computeTotal();
                }
            } else {
                computeTotal();
            }
        } else if (addItemsOnExistingOrder) {
            rl_order_detail_view_mode.setVisibility(View.GONE);
            rl_radionButton.setVisibility(View.GONE);
            rlPaymentMethod.setVisibility(View.GONE);
            ll_voucher_panel.setVisibility(View.GONE);
            ll_detail_panel.setVisibility(View.GONE);
            ll_contact_info_panel.setVisibility(View.GONE);
        } else {
            rl_radionButton.setVisibility(View.VISIBLE);
            rl_order_detail_view_mode.setVisibility(View.GONE);

            // Employees never see the payment method panel when creating a new order.
            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                rlPaymentMethod.setVisibility(View.GONE);
            }
        }
        // The result of this check is not used, so these lines change nothing.
        if (user != null && user.userType != null) {
            Util.isEmployee(user.userType.userTypeID);
        }
    }

    private boolean prepareDataToCompute() {

        // An employee adding items to an existing order skips fillOrderRequest and goes straight
        // to adding articles.
        if (addItemsOnExistingOrder && articleOrderRequestID != null && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) {
            prepareDataToAddArticles();
        } else {
            fillOrderRequest();

            // An existing order in plain order mode gets articles added to it; everything else is
            // prepared as a new order.
            if (this.orderRequest != null && this.orderRequest.articleOrderRequestID != null && this.orderRequest.operationMode != null && this.orderRequest.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                prepareDataToAddArticles();
            } else {
                prepareDataToCreateOrder();
            }

            // If the order has no organization with an ID, the current supplier is used, when one
            // is known.
            if (this.orderRequest.organization == null ||
                    this.orderRequest.organization.organizationID == null) {
                if (this.supplier != null) {
                    this.orderRequest.organization = this.supplier;
                }
            }
        }

        // When adding to an existing order, the organization check is skipped and the computation
        // always proceeds.
        if (addItemsOnExistingOrder) {
            return true;
        }

        // A computation needs an order whose organization has an ID; without one, computeOrder
        // sends nothing.
        return !(this.orderRequest == null || this.orderRequest.organization == null
                || this.orderRequest.organization.organizationID == null);
    }

    private void computeOrder() {

        boolean compute = false;
        // The compute flag is set only for an existing dine-in order, which is recomputed rather
        // than rebuilt.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null && dineInPaymentMode) {
            compute = true;
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(OperationMode.this).create(ProductClient.class);
        boolean finalCompute = compute;

        // The guard admits a call either when the order is an existing dine-in order being
        // recomputed or when it is not one; as written, both branches pass, so every call reaches
        // prepareDataToCompute.
        if (finalCompute || (!(orderRequest != null && orderRequest.articleOrderRequestID != null && dineInPaymentMode))) {
            if (prepareDataToCompute()) {

                // Both buttons are disabled while the server computes, so the user cannot order or
                // pay on totals that are out of date.
                btn_order.setEnabled(false);
                btn_pay.setEnabled(false);

                // The order is converted to the partial request type before sending, so only the
                // fields that type declares reach the server.
                ArticleOrderRequestPartial articleOrderRequest = new Convert<ArticleOrderRequestPartial>().convertTo(orderRequest, ArticleOrderRequestPartial.class);

                // An existing dine-in order is only recomputed, keeping its product list
                articleOrderRequest.recompute = finalCompute;

                Gson gson = new Gson();
                // This JSON string is built but not used by the request.
                String myData = gson.toJson(articleOrderRequest);

                Call<BaseResponse<OrderRequest>> call = productClient.CalculateOrder(headers, articleOrderRequest);

                // Cancel a computation still in flight before starting a new one
                if (calls != null && calls.containsKey("computeOrder")) {
                    Call<?> cs = calls.get("computeOrder");
                    if (!cs.isCanceled()) {
                        cs.cancel();
                    }
                }

                // The map keeps only the latest computation under this key, and that is the call
                // the next request cancels.
                calls.put("computeOrder", call);

                call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                        // recomputeOrder runs before the status or cancellation checks, so it
                        // fires on every response, including errors and responses to calls that
                        // were later cancelled.
                        recomputeOrder();

                        // An error response is only logged, and the buttons stay disabled.
                        if (response.body() != null && response.body().payload != null && response.isSuccessful()) {

                            // A newer computation cancels this call, so a stale response must not
                            // overwrite the order, the voucher or the product list.
                            if (!call.isCanceled()) {

                                // A fresh computation replaces the whole order with the server's
                                // copy, which can drop any local fields the server does not echo
                                // back.
                                if (!finalCompute) {
                                    orderRequest = response.body().payload;

                                    //Checking Voucher
                                    if (orderRequest.voucher == null || orderRequest.voucher.voucherID == null) {
                                        voucher = null;
                                        fillVoucher();
                                    }

                                    // A missing detail list becomes an empty list, so
                                    // updateProductList never receives null.
                                    productListFull = orderRequest.articleOrderRequestDetails != null ? (ArrayList<ArticleOrderRequestDetails>) orderRequest.articleOrderRequestDetails
                                            : new ArrayList<>();

                                    updateProductList(productListFull);

                                    setRoomInfo();
                                } else {
                                    // A recompute copies only the money fields and the voucher, so
                                    // the local product list and the rest of the order stay as
                                    // they are.
                                    orderRequest.voucher = response.body().payload.voucher;
                                    orderRequest.extraCharges = response.body().payload.extraCharges;
                                    orderRequest.includedTaxes = response.body().payload.includedTaxes;
                                    orderRequest.amount = response.body().payload.amount;
                                    orderRequest.discount = response.body().payload.discount;
                                    orderRequest.total = response.body().payload.total;
                                    orderRequest.dueAmount = response.body().payload.dueAmount;

                                    //Checking Voucher
                                    if (orderRequest.voucher == null || orderRequest.voucher.voucherID == null) {
                                        voucher = null;
                                        fillVoucher();
                                    }
                                    computeTotal();
                                }

                                // The buttons are disabled before the request and re-enabled only
                                // here, so a failure, an error body or a cancelled call leaves
                                // them disabled until a later call succeeds.
                                btn_order.setEnabled(true);
                                btn_pay.setEnabled(true);

                                // Non-empty server warnings are shown as a short toast; the
                                // computed result is still applied.
                                if (response.body().warnings != null && !response.body().warnings.equals("")) {
                                    Toast.makeText(OperationMode.this, response.body().warnings, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } else if (response.errorBody() != null) {
                            Log.d("", "" + ApiHandler.getJsonObject(response.errorBody()).toString());
                        }
                    }

                    // A failed request is ignored, so the buttons stay disabled and nothing is
                    // shown to the user.
                    @Override
                    public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                    }
                });
            }
        }
    }
}
