/*
 * Displays a single order read-only: onCreate inflates the layout, init binds the views and
 * attaches adapters holding empty lists, and populateUI copies the order's logo, address, delivery
 * person, notes, status history, line items, charges, taxes and totals into them. The order
 * arrives wrapped in an ObjectWrapperForBinder under the extras key "orderRequest". The same
 * orderRequest field is read again by onDeliveryBoyPhoneClicked to dial the assigned delivery
 * person. Sections whose data is absent are hidden with View.GONE, and money lines append the
 * order's currency code, or nothing when it is missing.
 */
package com.braralin.www.begourmet.ui.orders;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.adapters.StatusHistoryAdapter;
import com.braralin.www.begourmet.api.entities.OrderExtraCharge;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OrderView extends BaseActivity {

    private Context cxt = this;
    private ImageView iv_logo;
    private TextView tv_order_no, tv_delivery_info, tv_delivery_boy_info, delivery_boy_label, tv_observation,
            tv_amount,
            tv_discount, tv_voucher, tv_total, tv_due_amount, tv_paid, tv_shipper;
    public RelativeLayout btn_delivery_boy_phone;
    private LinearLayout button_panel, delivery_info_panel, observation_panel, order_details_panel;
    private RecyclerView rv_status_list, rv_order_details, rv_extra_charges, rv_included_taxes, rv_cumulative_extra_charges;
    private StatusHistoryAdapter mStatusHistoryAdapter;
    private ArticleOrderRequestDetailAdapter mArticleOrderRequestDetailAdapter;
    private ExtraChargeAdapter mExtraChargeAdapter, mIncludedTaxesAdapter, mCumulativeExtraChargeAdapter;
    private OrderRequest orderRequest;
    private Session session;
    private User user;
    private Resources res;
    private AlertDialog alertDialog;
    /**
     * Request code handed to ActivityCompat.requestPermissions when the call permission is
     * missing.
     */
    private final static int REQUEST_PHONE_CALL = 1;
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 0;
    private static final String CALL_PHONE = "CALL_PHONE";
    private int articleOrderRequestID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_view);
        // init runs right after setContentView because findViewById needs the inflated layout, and
        // before populateUI, which writes into the views and adapters that init creates.
        init();
        res = getResources();
        session = new Session(this);
        user = session.getUser();

        // The order is unwrapped only when the binder under "orderRequest" is an
        // ObjectWrapperForBinder; with no extras or another type, populateUI is never called and
        // the screen keeps its layout defaults with empty lists.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
                orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras()
                        .getBinder("orderRequest")).getData();
                populateUI();
            }
        }
    }

    private void init() {
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_delivery_info = (TextView) findViewById(R.id.tv_delivery_info);
        tv_delivery_boy_info = (TextView) findViewById(R.id.tv_delivery_boy_info);
        delivery_boy_label = (TextView) findViewById(R.id.delivery_boy_label);
        btn_delivery_boy_phone = (RelativeLayout) findViewById(R.id.btn_delivery_boy_phone);
        tv_observation = (TextView) findViewById(R.id.tv_observation);
        tv_amount = (TextView) findViewById(R.id.tv_amount);
        tv_discount = (TextView) findViewById(R.id.tv_discount);
        tv_voucher = (TextView) findViewById(R.id.tv_voucher);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_due_amount = (TextView) findViewById(R.id.tv_due_amount);
        button_panel = (LinearLayout) findViewById(R.id.button_panel);
        delivery_info_panel = (LinearLayout) findViewById(R.id.delivery_info_panel);
        observation_panel = (LinearLayout) findViewById(R.id.observation_panel);
        order_details_panel = (LinearLayout) findViewById(R.id.order_details_panel);
        rv_status_list = (RecyclerView) findViewById(R.id.rv_status_list);
        rv_order_details = (RecyclerView) findViewById(R.id.rv_order_details);
        rv_extra_charges = (RecyclerView) findViewById(R.id.rv_extra_charges);
        rv_cumulative_extra_charges = (RecyclerView) findViewById(R.id.rv_cumulative_extra_charges);
        rv_included_taxes = (RecyclerView) findViewById(R.id.rv_included_taxes);

        // Every adapter here starts with an empty list so each RecyclerView has an adapter before
        // the order is known; populateUI later replaces the lists through onNewData, and any list
        // the order leaves null stays empty.
        mArticleOrderRequestDetailAdapter = new ArticleOrderRequestDetailAdapter(new ArrayList<>(),
                null, true, this, null, false, null);
        mArticleOrderRequestDetailAdapter.showExpanded = true;
        rv_order_details.setAdapter(mArticleOrderRequestDetailAdapter);

        mExtraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        rv_extra_charges.setAdapter(mExtraChargeAdapter);

        mCumulativeExtraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        rv_cumulative_extra_charges.setAdapter(mCumulativeExtraChargeAdapter);

        mIncludedTaxesAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        // Three ExtraChargeAdapter instances share one class; only this one is flagged as showing
        // included taxes, while the other two list the order's own extra charges and the charges
        // derived from the line items.
        mIncludedTaxesAdapter.isIncludedTax = true;
        rv_included_taxes.setAdapter(mIncludedTaxesAdapter);

        mStatusHistoryAdapter = new StatusHistoryAdapter(new ArrayList<>(), this);
        rv_status_list.setAdapter(mStatusHistoryAdapter);
    }

    private void populateUI() {
        if (orderRequest != null) {

            // All three charge adapters get the same currency code before any data reaches them; a
            // null currency or code falls back to an empty string.
            mExtraChargeAdapter.currencyCode = orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : "";
            mCumulativeExtraChargeAdapter.currencyCode = orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : "";
            mIncludedTaxesAdapter.currencyCode = orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : "";

            // A remote logo is loaded when the organization has one, with the restaurant drawable
            // shown if loading fails; otherwise that drawable is loaded directly, and the progress
            // animation shows meanwhile in both cases.
            if (orderRequest.organization != null && orderRequest.organization.logo != null) {
                Picasso.get()
                        .load(orderRequest.organization.logo)
                        .error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_logo);
            } else {
                Picasso.get()
                        .load(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_logo);
            }

            // For articleOrderRequestID 1234 this reads "Order no: #1234".
            tv_order_no.setText(String.format("Order no: #%s", orderRequest.articleOrderRequestID));

            // The address panel is shown only when an address exists and its first line is
            // non-empty; lines one and two are joined by a space and the detail is appended only
            // when non-null, so "Main St 5", "Apt 2" and detail "Back door" give "Main St 5 Apt 2
            // Back door".
            if (orderRequest.deliveryAddress != null && !orderRequest.deliveryAddress.getAddressLine1().equals("")) {
                delivery_info_panel.setVisibility(View.VISIBLE);
                tv_delivery_info.setText(
                        (orderRequest.deliveryAddress.getAddressLine1() + " " + orderRequest.deliveryAddress.getAddressLine2())
                                + (orderRequest.deliveryAddress.detail != null ? " " + orderRequest.deliveryAddress.detail : ""));
                // The delivery person's row needs the whole chain deliveryInfo, assignOrder and
                // user to be present; a missing phone leaves the text ending in ", " after the
                // full name and does not touch the call button, so its visibility then comes from
                // the layout.
                if (orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null && orderRequest.deliveryInfo.assignOrder.user != null) {
                    delivery_boy_label.setVisibility(View.VISIBLE);
                    tv_delivery_boy_info.setVisibility(View.VISIBLE);
                    tv_delivery_boy_info.setText(String.format("%s, %s", orderRequest.deliveryInfo.assignOrder.user.getFullName(), (orderRequest.deliveryInfo.assignOrder.user.phone != null ? orderRequest.deliveryInfo.assignOrder.user.phone : "")));
                    if (orderRequest.deliveryInfo.assignOrder.user.phone != null) {
                        btn_delivery_boy_phone.setVisibility(View.VISIBLE);
                    }
                } else {
                    delivery_boy_label.setVisibility(View.GONE);
                    tv_delivery_boy_info.setVisibility(View.GONE);
                }
            } else {
                delivery_info_panel.setVisibility(View.GONE);
            }

            // Null and empty notes both hide the observation panel.
            if (orderRequest.detail != null && !orderRequest.detail.equals("")) {
                observation_panel.setVisibility(View.VISIBLE);
                tv_observation.setText(orderRequest.detail);
            } else {
                observation_panel.setVisibility(View.GONE);
            }

            // Each list is handed over only when non-null; a null list leaves its adapter with the
            // empty list from init.
            if (orderRequest.statusHistory != null) {
                mStatusHistoryAdapter.onNewData(orderRequest.statusHistory);
            }

            if (orderRequest.articleOrderRequestDetails != null) {
                mArticleOrderRequestDetailAdapter.onNewData(orderRequest.articleOrderRequestDetails);
            }

            if (orderRequest.extraCharges != null) {
                mExtraChargeAdapter.onNewData(orderRequest.extraCharges);
            }

            if (orderRequest.includedTaxes != null) {
                mIncludedTaxesAdapter.onNewData(orderRequest.includedTaxes);
            }

            // These charges are derived from the line items rather than read from the order, and
            // are passed on only when at least one results; otherwise the adapter keeps its empty
            // list.
            List<OrderExtraCharge> myExtraCharges = Util.getComputedExtraChargesSplitted(orderRequest.articleOrderRequestDetails);
            if (myExtraCharges != null && myExtraCharges.size() > 0) {
                mCumulativeExtraChargeAdapter.onNewData(myExtraCharges);
            }

            // The pre-discount amount is shown only when something separates it from the total: a
            // discount above zero or at least one extra charge. With no discount and no extra
            // charges only the total line appears.
            if ((orderRequest.discount != null && orderRequest.discount.amount > 0) || (orderRequest.extraCharges != null && orderRequest.extraCharges.size() > 0)) {
                tv_amount.setText(String.format("Amount: %s %s", Util.formatValue(orderRequest.amount), orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tv_amount.setVisibility(View.VISIBLE);
            } else {
                tv_amount.setVisibility(View.GONE);
            }

            // The minus sign is part of the format string, so the discount amount is taken as a
            // positive number and rendered as "Discount: -" followed by the formatted value and
            // the currency code.
            if (orderRequest.discount != null && orderRequest.discount.amount > 0) {
                tv_discount.setVisibility(View.VISIBLE);
                tv_discount.setText(String.format("Discount: -%s %s", Util.formatValue(orderRequest.discount.amount), orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            } else {
                tv_discount.setVisibility(View.GONE);
            }

            // Total is hidden only when the order has no total value at all; a zero total is still
            // displayed.
            if (orderRequest.total != null) {
                tv_total.setVisibility(View.VISIBLE);
                tv_total.setText(String.format("Total: %s %s", Util.formatValue(orderRequest.total), orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            } else {
                tv_total.setVisibility(View.GONE);
            }
        }
        }


        public void close (View v){
            finish();
        }

        /**
         * Without the CALL_PHONE permission this only asks for it and starts no call; once
         * granted, a tap passes the null checks on the delivery person's phone and starts an
         * ACTION_CALL intent for its tel: URI, which dials directly rather than opening the
         * dialer.
         */
        public void onDeliveryBoyPhoneClicked (View v) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.CALL_PHONE },
                        REQUEST_PHONE_CALL);

            } else {
                // ACTION_CALL raises SecurityException when the permission is not held at launch
                // time; it is caught and logged, so the tap then has no visible effect.
                try {
                    if (orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                            orderRequest.deliveryInfo.assignOrder.user != null && orderRequest.deliveryInfo.assignOrder.user.phone != null) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + orderRequest.deliveryInfo.assignOrder.user.phone));
                        startActivity(callIntent);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        public void callService (View view) {
        }

        public void messageDriver (View view) {
        }
    }
