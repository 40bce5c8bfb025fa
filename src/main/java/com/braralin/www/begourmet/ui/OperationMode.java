package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.BenefitAdapter;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.adapters.SupplierCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.RecyclerViewReadyCallback;
import com.braralin.www.begourmet.ui.orderRequests.OrderRequestPaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.QrCodePaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.RoomInfoInputDialog;
import com.braralin.www.begourmet.ui.vouchers.VoucherInputDialog;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.TimeSelector;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that shows the basket for one operation mode and builds or extends an order request.
 * Totals are recomputed through computeOrder whenever products, distance or lifecycle state
 * change.
 */
public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {
    public static final int RequestPermissionCode = 1;
    ArrayAdapter<TimeSelector> adapterDueDate, adapterDueTime;
    private boolean addItemsOnExistingOrder;
    private AlertDialog alertDialog;
    protected ApplicationContext applicationContext;
    private Integer articleOrderRequestID;
    private UserAddress billingInfo;
    private RadioButton btn_accommodation;
    private RadioButton btn_app_card_payment;
    private RelativeLayout btn_basket;
    private RadioButton btn_card_payment;
    private RadioButton btn_cash_payment;
    private RadioButton btn_delivery;
    private RadioButton btn_dinein;
    private RelativeLayout btn_invite;
    private RadioButton btn_minibar;
    private RadioButton btn_office;
    private RelativeLayout btn_order;
    private RelativeLayout btn_pay;
    private TextView btn_pay_text;
    private RadioButton btn_pickup;
    private RadioButton btn_pool_beach;
    private RadioButton btn_pre_order;
    private RadioButton btn_room_payment;
    private RadioButton btn_room_service;
    private Button btn_scan_qr_code;
    private RadioButton btn_subscription;
    private RadioButton btn_table_order;
    private RadioButton btn_wallet_payment;
    private RadioButton btn_your_order;
    private ExtraChargeAdapter cumulativeExtraChargeAdapter;
    private UserAddress deliveryAddress;
    private BaseListener distanceListener;
    Spinner dt_dueDate;
    Spinner dt_dueTime;
    private EditText etDetails;
    private EditText et_contactName;
    private EditText et_extra_info;
    private EditText et_officeNo;
    private EditText et_phoneNo;
    private EditText et_roomNo;
    private Float geographicDistance;
    private ExtraChargeAdapter includedTaxesAdapter;
    private ExtraChargeAdapter extraChargeAdapter;
    private ImageView iv_voucher_logo;
    private LinearLayout ll_benefits;
    private LinearLayout ll_billing_info;
    private LinearLayout ll_billing_info_card;
    private LinearLayout ll_contact_info_panel;
    private LinearLayout ll_delivery_info;
    private LinearLayout ll_detail_panel;
    private LinearLayout ll_extra_buttons;
    private LinearLayout ll_extra_info;
    private LinearLayout ll_office_info;
    private LinearLayout ll_paymentMethod;
    private LinearLayout ll_room_info;
    private LinearLayout ll_sales_partner_panel;
    private LinearLayout ll_timing_info;
    private LinearLayout ll_voucher;
    private LinearLayout ll_voucher_panel;
    private BenefitAdapter mBenefitAdapter;
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private String operationMode;
    private String orderDetailView;
    private OrderRequest orderRequest;
    private OrderRequestPaymentInputDialog orderRequestPaymentInputDialog;
    private QRCode qrCode;
    private QrCodePaymentInputDialog qrCodePaymentInputDialog;
    private RadioGroup rbgOperationMode;
    private RadioGroup rbgOrderDetailView;
    private Runnable recomputeRunnable;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    private Resources res;
    private RadioGroup rg_payment_methods;
    private RelativeLayout rlPaymentMethod;
    private RelativeLayout rlRadioButton;
    private RelativeLayout rl_order_detail_view_mode;
    private RelativeLayout rl_radionButton;
    private RoomInfoInputDialog roomInfoInputDialog;
    private RecyclerView rvBenefits;
    private RecyclerView rvCumulativeExtraCharges;
    private RecyclerView rvExtraCharges;
    private RecyclerView rvIncludedTaxes;
    private RecyclerView rvProducts;
    private RecyclerView rv_sales_partner;
    private SupplierCheckboxAdapter salesPartnerAdapter;
    private QRCode scannedQrCode;
    private Date selectedDate;
    private Session session;
    private Supplier supplier;
    private Switch sw_product_view;
    private TextView tvAmount;
    private TextView tvDiscount;
    private TextView tvDistance;
    private TextView tvDueAmount;
    private TextView tvOrderValue;
    private TextView tvPaid;
    private TextView tvTimeCar;
    private TextView tvTotal;
    private TextView tvVoucherValue;
    private TextView tv_billing_info_address_line_1;
    private TextView tv_billing_info_address_line_2;
    private TextView tv_billing_info_address_tag;
    private TextView tv_billing_info_panel_label;
    private TextView tv_billing_info_use_delivery_address;
    private TextView tv_contact_info_panel_label;
    private TextView tv_delivery_address_tag;
    private TextView tv_department_title;
    private TextView tv_organization_title;
    private TextView tv_voucher_discount;
    private TextView tv_voucher_title;
    private TextView tv_voucher_type;
    public PaymentType paymentType;
    private User user;
    private Voucher voucher;
    private boolean voucherApplied;
    private VoucherInputDialog voucherInputDialog;
    HashMap<String, String> validationMessages = new HashMap<>();
    ExternalLocation externalLocation = new ExternalLocation();
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private ArrayList<ArticleOrderRequestDetails> productListFull = new ArrayList<>();
    private boolean dineInPaymentMode = false;
    private Context cxt = this;
    private String currencyCode = "";
    private Location checkLocation = null;
    private boolean idleMode = false;
    private String VOUCHER_INPUT_DIALOG = "VOUCHER_INPUT_DIALOG";
    private String ROOM_INFO_INPUT_DIALOG = "ROOM_INFO_INPUT_DIALOG";
    private String QRCODE_PAYMENT_INPUT_DIALOG = "QRCODE_PAYMENT_INPUT_DIALOG";
    private String ORDER_REQUEST_PAYMENT_INPUT_DIALOG = "ORDER_REQUEST_PAYMENT_INPUT_DIALOG";
    private List<Supplier> salesPartnerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) this.getApplicationContext();
        setContentView(R.layout.activity_operation_mode);
        // The progress indicator goes up before init() and the intent parsing, so the user sees
        // feedback while the views and data are prepared.
        showProgress("", "Loading...");
        init();
        session = new Session(this);
        user = session.getUser();
        res = getResources();
        // Objects passed through a binder wrapper are read only when the extra really is an
        // ObjectWrapperForBinder. instanceof is false for a missing extra, so an absent key is
        // skipped instead of failing on the cast.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            externalLocation.organization = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner")).getData();
        }
        // false only when the scanned QR code points to a partner department
        boolean isUserMode = true;
        if (getIntent().getStringExtra("qrCode") != null) {
            Convert<QRCode> c = new Convert<>();
            qrCode = (QRCode) c.fromJSON(getIntent().getStringExtra("qrCode"), QRCode.class);
            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            // A missing QR code, or one without a partner department, keeps the screen in user
            // mode. Only a partner department switches it off.
            isUserMode = (scannedQrCode == null || scannedQrCode.partnerDepartmentID == null);
        }
        if (getIntent().getStringExtra("deliveryAddress") != null) {
            Convert<UserAddress> c = new Convert<>();
            deliveryAddress = (UserAddress) c.fromJSON(getIntent().getStringExtra("deliveryAddress"), UserAddress.class);
            populateDeliveryAddress();
        }


        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData();
            paymentType = orderRequest.paymentType != null ? orderRequest.paymentType.cloneObject() : null;
            voucher = orderRequest.voucher != null ? orderRequest.voucher.cloneObject() : null;
            // A voucher counts as already applied only when the order request carries one with a
            // paid value. Otherwise it is held but still open.
            if (orderRequest != null && orderRequest.voucher != null && orderRequest.voucher.paid != null)
                voucherApplied = true;
            // The external location from an existing order replaces the one built from the
            // "partner" extra above, so the order's own partner wins.
            if (orderRequest != null && orderRequest.externalLocation != null)
                externalLocation = orderRequest.externalLocation;
        } else
            articleOrderRequestID = getIntent().getIntExtra("articleOrderRequestID", 0);
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("productList") instanceof ObjectWrapperForBinder) {
            productList = (ArrayList<ArticleOrderRequestDetails>) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("productList")).getData();
            // productListFull is a second list holding the same items as productList. Clearing or
            // refilling productList later leaves this full set in place.
            productListFull = new ArrayList<>();
            productListFull.addAll(productList);
        }
        if (getIntent().getStringExtra("operationMode") != null) {
            operationMode = getIntent().getStringExtra("operationMode");
        }
        // Both flags default to false when the intent does not set them.
        dineInPaymentMode = getIntent().getBooleanExtra("dineInPaymentMode", false);
        addItemsOnExistingOrder = getIntent().getBooleanExtra("addItemsOnExistingOrder", false);

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("dueDate") instanceof ObjectWrapperForBinder) {
            selectedDate = (Date) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("dueDate")).getData();
        }

        dt_dueDate = (Spinner) findViewById(R.id.dt_dueDate);
        dt_dueTime = (Spinner) findViewById(R.id.dt_dueTime);


        // Every quantity or total change goes back through computeOrder, so the summary panels
        // always match the list.
        OnArticleOrderRequestDetailListener lst = new OnArticleOrderRequestDetailListener() {
            @Override
            public void onAddQuantity(Integer productID) {
                computeOrder();
            }

            @Override
            public void onSubstractQuantity(Integer productID) {
                computeOrder();
            }

            @Override
            public void onTotalChanged() {
                computeOrder();
            }

            @Override
            public void onChangeData(List newData, ArticleOrderRequestDetails mOrderRequestDetails, OrderRequest mOrderRequest) {
                // The list is refilled in place rather than replaced. mWishListAdapter was built
                // with this same instance and would keep showing the old items if the field were
                // reassigned. A null newData leaves the list empty.
                productList.clear();
                if (newData != null)
                    productList.addAll(newData);
                // The partner organization ID is passed only when the external location, its
                // organization and its ID are all present. Otherwise null is sent, meaning no
                // partner.
                ProductSession.updateProductSession(cxt, productList, mOrderRequestDetails.organizationID, externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null ? externalLocation.organization.organizationID : null, operationMode);
                // The product cache is checked only for a non-empty operation mode. A changed list
                // from the cache is copied into productList in place and followed by a recompute.
                if (operationMode != null && !operationMode.equals(""))
                    ProductSession.checkCacheProductByOperationMode(OperationMode.this, mOrderRequestDetails.organizationID, externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null ? externalLocation.organization.organizationID : null, operationMode, new OnProductListChangedListener() {
                        @Override
                        public void onChanged() {

                        }

                        @Override
                        public void onChangeProductList(List list) {
                            productList.clear();
                            productList.addAll(list);
                            computeOrder();
                        }

                        @Override
                        public void onUpdateQuantity(int position, Float totalPrice) {

                        }
                    });
                computeOrder();
            }
        };
        mWishListAdapter = new ArticleOrderRequestDetailAdapter(productList, supplier, dineInPaymentMode, this, lst, false, validationMessages);
        // The adapter's due date falls back to the current time when no order request or due date
        // was passed in.
        mWishListAdapter.dueDate = orderRequest != null && orderRequest.dueDate != null ? orderRequest.dueDate : Calendar.getInstance().getTime();
        mWishListAdapter.showPaidButton = true;
        mWishListAdapter.showExpanded = false;
        // geographicDistance has not been set at this point in onCreate.
        mWishListAdapter.geographicDistance = geographicDistance;
        // Swiping rows is enabled only for employee users.
        mWishListAdapter.allowSwipe = user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID);

        rvProducts = findViewById(R.id.rvProducts);
        rvProducts.setAdapter(mWishListAdapter);
        mBenefitAdapter = new BenefitAdapter(this, new ArrayList<>(), null);
        rvBenefits = findViewById(R.id.rvBenefits);
        rvBenefits.setAdapter(mBenefitAdapter);
        cumulativeExtraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        cumulativeExtraChargeAdapter.supplier = supplier;
        rvCumulativeExtraCharges = findViewById(R.id.rvCumulativeExtraCharges);
        rvCumulativeExtraCharges.setAdapter(cumulativeExtraChargeAdapter);

        extraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        extraChargeAdapter.supplier = supplier;
        rvExtraCharges = findViewById(R.id.rvExtraCharges);
        rvExtraCharges.setAdapter(extraChargeAdapter);

        includedTaxesAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        includedTaxesAdapter.supplier = supplier;
        // This adapter shows taxes already included in prices, separate from the extra charges
        // added on top.
        includedTaxesAdapter.isIncludedTax = true;
        rvIncludedTaxes = findViewById(R.id.rvIncludedTaxes);
        rvIncludedTaxes.setAdapter(includedTaxesAdapter);

        // An order request that already has an ID is always shown in user mode. Otherwise,
        // user-mode accounts first look for an open order. Everyone else gets a fresh order
        // populated directly.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {
            populateOrderRequest(true);
        } else {
            if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                checkOpenedOrder(isUserMode);
            } else {
                populateOrderRequest(isUserMode);
                // isUserMode is false only when scannedQrCode was parsed with a partner department
                // ID, so scannedQrCode is non-null on this path.
                if (!isUserMode)
                    getPartnerDetails(scannedQrCode.partnerDepartmentID, true);
            }
        }

        // Employees and default users can type the contact name and phone themselves. The panel
        // label's click listener is removed for them, so it no longer opens anything.
        if (user != null && user.userType != null && (Util.isEmployee(user.userType.userTypeID) || Util.isDefaultUser(user.userType.userTypeID))) {
            et_contactName.setEnabled(true);
            et_phoneNo.setEnabled(true);
            tv_contact_info_panel_label.setText(res.getString(R.string.operation_mode_contact_info_panel_label_waiter));
            tv_contact_info_panel_label.setOnClickListener(null);
        }


        distanceListener = new BaseListener() {
            @Override
            public void onSuccess(Object data) {
                // Distance and driving time both come from deliveryAddress. A value of 0 hides its
                // text view instead of showing zero, and the totals are recomputed because they
                // can depend on distance.
                tvDistance.setText(Util.formatKilometers(deliveryAddress.getDistance()));
                tvTimeCar.setText(Util.formatMinutes(deliveryAddress.getDrivingTime()));
                if (deliveryAddress.getDistance() == 0)
                    tvDistance.setVisibility(View.GONE);
                else
                    tvDistance.setVisibility(View.VISIBLE);
                if (deliveryAddress.getDrivingTime() == 0)
                    tvTimeCar.setVisibility(View.GONE);
                else
                    tvTimeCar.setVisibility(View.VISIBLE);
                computeOrder();
            }

            @Override
            public void onFailed(Object obj) {
            }
        };

        OnSelectedValueChangeListener salesPartnerListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selectedItem) {
                orderRequest.salesPartner = (Supplier) selectedItem;
            }

            @Override
            public void onSelectedValueChange(Object selectedItem, View view) {

            }
        };
        // Picking a sales partner writes the choice straight onto orderRequest.salesPartner.
        salesPartnerAdapter = new SupplierCheckboxAdapter(cxt, salesPartnerList, salesPartnerListener);
        rv_sales_partner.setAdapter(salesPartnerAdapter);

        // The first computeOrder runs only after all adapters are attached, because the totals are
        // pushed into them.
        computeOrder();
        setPageVisibility();
        populatePaymentMethod();
        // The extra buttons and the sales partner list are loaded only for employees.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            ll_extra_buttons.setVisibility(View.VISIBLE);
            getSalesPartners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applicationContext.setCurrentActivity(this);
        // The user is reloaded from the session on every resume, so changes made on other screens
        // are picked up.
        user = session.getUser();

        // A recompute runs only when returning from a pause. The first resume after onCreate skips
        // it, because onCreate has already computed.
        if (idleMode) {
            computeOrder();
            idleMode = false;
        }
    }

    @Override
    protected void onPause() {
        idleMode = true;
        // Any pending recompute is dropped so it cannot touch the views while the screen is
        // paused. onResume recomputes instead.
        if (handler != null)
            handler.removeCallbacks(recomputeRunnable);
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The pending recompute is removed before references are cleared, so it cannot run against
        // released fields.
        if (handler != null)
            handler.removeCallbacks(recomputeRunnable);
        clearReferences();
        super.onDestroy();
    }

}
