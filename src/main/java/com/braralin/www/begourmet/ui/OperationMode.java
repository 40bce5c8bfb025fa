package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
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
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Participant;
import com.braralin.www.begourmet.api.Payment.PayLoad;
import com.braralin.www.begourmet.api.Payment.PaymentOrder;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeRequest;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.ProductSession;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.WalletPaymentRequest;
import com.braralin.www.begourmet.api.WalletPaymentResponse;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.BenefitAdapter;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.adapters.SupplierCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.Location;
import com.braralin.www.begourmet.api.entities.OfficeInfo;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.entities.RoomInfo;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.entities.partials.ArticleOrderRequestPartial;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.DialogCodeEnum;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.OrderViewEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.RecyclerViewReadyCallback;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.orderRequests.OrderRequestPaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.QrCodePaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.RoomInfoInputDialog;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.user.address.UserAddressList;
import com.braralin.www.begourmet.ui.user.contact.UserContactList;
import com.braralin.www.begourmet.ui.vouchers.VoucherInputDialog;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.DateRange;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.TimeSelector;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Screen that shows the basket for one operation mode and builds or extends an order request.
 * Totals are recomputed through computeOrder whenever products, distance or lifecycle state
 * change.
 *
 * Screen where the user picks an operation mode, a payment type and a delivery address before
 * ordering. Results from child screens are told apart by resultCode, not requestCode, so each
 * child must finish with its own ActivityRequestCode value as the result.
 *
 * Screen for choosing an operation mode. It resolves a scanned table or partner department through
 * GetBranch, narrows the allowed operation modes and then either stays here or hands off to the
 * Order screen.
 */
public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {
    /**
     * Request code passed to ActivityCompat.requestPermissions by checkPermission when storage
     * write access has not been granted, which happens just before an invitation image is shared.
     */
    public static final int RequestPermissionCode = 1;
    /**
     * Day and time spinner adapters, rebuilt on every initializeDueDate call and, for the time
     * adapter, again on every day pick; fillOrderRequest reads the selected item of adapterDueTime
     * to set the order's due date.
     */
    ArrayAdapter<TimeSelector> adapterDueDate, adapterDueTime;
    /**
     * Read from the intent. When true for an employee with an articleOrderRequestID, the screen
     * only appends products to that order: setPageVisibility hides the mode, payment, voucher,
     * detail and contact panels, prepareDataToCompute reports ready without an organization check,
     * and order skips validation and goes straight to addArticles.
     */
    private boolean addItemsOnExistingOrder;
    /**
     * The one tracked alert dialog. Each error path cancels the previous instance before building
     * a new one, so repeated failures and retries do not stack dialogs on top of each other.
     */
    private AlertDialog alertDialog;
    protected ApplicationContext applicationContext;
    /**
     * Order id read from the intent only when no orderRequest extra was passed, with 0 when that
     * extra is absent as well; fillOrderRequest copies it into a new request only for employees
     * and only when it is above zero.
     */
    private Integer articleOrderRequestID;
    /**
     * Billing address for in-app card payments, chosen by populateBillingInfo, selectBillingInfo
     * or billingInfoUseDeliveryAddress; initializePayment sends it and stops when the gateway
     * requires a billing address but this one has no userAddressID.
     */
    private UserAddress billingInfo;
    /**
     * Operation mode radio buttons; setOperationMode maps each OperationModeEnum value to one of
     * them, and onOperationModeChanged switches on their view ids to show the panels of that mode.
     */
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
    /**
     * Label inside the pay button, rewritten by computeTotal either to the amount due with its
     * currency or to the close-order text.
     */
    private TextView btn_pay_text;
    private RadioButton btn_pickup;
    private RadioButton btn_pool_beach;
    private RadioButton btn_pre_order;
    private RadioButton btn_room_payment;
    private RadioButton btn_room_service;
    /**
     * Hidden by populateOrderRequest when an existing order already fixes the organization and
     * department, since no new location can be scanned then.
     */
    private Button btn_scan_qr_code;
    private RadioButton btn_subscription;
    private RadioButton btn_table_order;
    private RadioButton btn_wallet_payment;
    private RadioButton btn_your_order;
    /**
     * Shows the per-product extra charges that Util.getComputedExtraChargesSplitted derives from
     * productList; computeTotal empties it in the personal dine-in view so only this user's
     * figures remain.
     */
    private ExtraChargeAdapter cumulativeExtraChargeAdapter;
    /**
     * Delivery address: from the intent, from the address screens through onActivityResult, or a
     * copy of the profile address made by populateDeliveryAddress. Its location is the point used
     * for distance checks in delivery mode.
     */
    private UserAddress deliveryAddress;
    /**
     * Callback handed to computeGoogleDistance; on success it refreshes the distance and driving
     * time labels, hides each one that is zero, and recomputes the order with the new distance.
     */
    private BaseListener distanceListener;
    Spinner dt_dueDate;
    Spinner dt_dueTime;
    private EditText etDetails;
    private EditText et_contactName;
    private EditText et_extra_info;
    private EditText et_officeNo;
    private EditText et_phoneNo;
    private EditText et_roomNo;
    /**
     * Distance from checkLocation to the supplier's location, mirrored into the wish list adapter;
     * validateOrder compares it with the visibilityArea property to reject deliveries that are too
     * far away.
     */
    private Float geographicDistance;
    /**
     * Three ExtraChargeAdapter instances share one class: this one gets isIncludedTax set in
     * onCreate and shows orderRequest.includedTaxes, the next one shows orderRequest.extraCharges,
     * and the cumulative one shows per-product charges.
     */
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
    /**
     * Renders productList; its listener, built in onCreate, recomputes the order after every
     * quantity or total change and after the whole list is replaced.
     */
    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    /**
     * Operation mode currently selected
     */
    private String operationMode;
    /**
     * Order detail view: null until a view radio is handled, then TableOrder or YourOrder.
     * YourOrder narrows productList to this user's lines, hides the voucher value, uses the
     * participant's share as the amount due and makes initializePayment send the user id.
     */
    private String orderDetailView;
    /**
     * The request being built and the latest server copy of it. CalculateOrder (outside recompute
     * mode), GetOpenOrder, GetOrder and CreateOrder replace it as a whole, so values that exist
     * only in the form must be written by fillOrderRequest before each call.
     */
    private OrderRequest orderRequest;
    private OrderRequestPaymentInputDialog orderRequestPaymentInputDialog;
    /**
     * Target location for the order: organization, department, titles and the list of allowed
     * operation modes. validateOrder needs non-zero organization and department ids here and an
     * organization equal to the supplier's.
     */
    private QRCode qrCode;
    private QrCodePaymentInputDialog qrCodePaymentInputDialog;
    private RadioGroup rbgOperationMode;
    private RadioGroup rbgOrderDetailView;
    /**
     * Pending timer task created by recomputeOrder; onPause and onDestroy remove it so no
     * recompute fires while the screen is hidden or gone.
     */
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
    /**
     * Result of the last scan or location lookup, kept apart from qrCode through cloneObject. The
     * mode handlers and validateOrder test this field to decide whether another scan is needed,
     * while qrCode is overwritten with the chosen department.
     */
    private QRCode scannedQrCode;
    /**
     * Due date from the intent or from the last picked time slot; initializeDueDate uses it to
     * preselect the matching day and time in the two spinners.
     */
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
    /**
     * Payment type currently selected
     */
    public PaymentType paymentType;
    private User user;
    /**
     * The voucher the user has selected
     */
    private Voucher voucher;
    /**
     * True when the incoming order already carried a voucher with a paid value; in dine-in payment
     * mode computeTotal then hides the voucher panel once that voucher shows a positive paid
     * amount.
     */
    private boolean voucherApplied;
    private VoucherInputDialog voucherInputDialog;
    /**
     * Passed to the wish list adapter. validateOrder refuses to continue while it holds any entry
     * and shows the first key and value; it is cleared when a time slot is picked and when product
     * options come back.
     */
    HashMap<String, String> validationMessages = new HashMap<>();
    /**
     * Partner location: organization from the partner extra or from the order, and the department
     * that getPartnerDetails resolves. A non-null partner organization id also keys the product
     * session cache, and most scan rules branch on whether a partner is set.
     */
    ExternalLocation externalLocation = new ExternalLocation();
    /**
     * productList is what the adapter shows and what is sent to the server; productListFull holds
     * every line of the order, so the YourOrder view can be filtered from it and TableOrder
     * restored.
     */
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private ArrayList<ArticleOrderRequestDetails> productListFull = new ArrayList<>();
    /**
     * In that mode an existing order is only recomputed, and setPageVisibility shows the pay,
     * basket and invite buttons instead of the order button.
     */
    private boolean dineInPaymentMode = false; //Check if payment mode is Dine-in
    /**
     * This activity as a Context; dialogs are shown only after checking it is an Activity that is
     * not finishing.
     */
    private Context cxt = this;
    /**
     * Currency shown next to amounts, chosen in computeTotal from the order's currency, then the
     * supplier's, else empty.
     */
    private String currencyCode = "";
    /**
     * Point compared with the supplier location: the delivery address location in delivery mode,
     * otherwise the device location from targetLocation when one is known, else null.
     */
    private Location checkLocation = null;
    /**
     * Set by onPause; onResume then runs one computeOrder and clears it, because the pause removed
     * the scheduled recompute and the totals may have aged.
     */
    private boolean idleMode = false;
    /**
     * Fragment tags for the dialogs shown by selectVoucher, showRoomInfoInputDialog,
     * showPaymentQrCode and payOrder.
     */
    private String VOUCHER_INPUT_DIALOG = "VOUCHER_INPUT_DIALOG";
    private String ROOM_INFO_INPUT_DIALOG = "ROOM_INFO_INPUT_DIALOG";
    private String QRCODE_PAYMENT_INPUT_DIALOG = "QRCODE_PAYMENT_INPUT_DIALOG";
    private String ORDER_REQUEST_PAYMENT_INPUT_DIALOG = "ORDER_REQUEST_PAYMENT_INPUT_DIALOG";
    /**
     * Sales partners fed to salesPartnerAdapter; getSalesPartners loads them only for employees,
     * and the picked partner is written into orderRequest.salesPartner.
     */
    private List<Supplier> salesPartnerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application object that holds the current-activity pointer used by onResume, onPause,
        // clearReferences and the fallback dialogs in getTableDetails and getPartnerDetails.
        applicationContext = (ApplicationContext) this.getApplicationContext();
        setContentView(R.layout.activity_operation_mode);
        // The loading indicator stays up until populateOrderRequest or one of the network
        // callbacks dismisses it.
        showProgress("", "Loading...");
        // Views are bound first because populateDeliveryAddress and the setup below write into
        // them.
        init();
        session = new Session(this);
        user = session.getUser();
        res = getResources();
        // Objects arrive wrapped in ObjectWrapperForBinder; a missing or differently typed binder
        // leaves supplier null and the partner unset.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            externalLocation.organization = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner")).getData();
        }
        // false only when the scanned QR code points to a partner department
        boolean isUserMode = true;
        // A QR code passed as JSON becomes qrCode plus a clone in scannedQrCode; only a code that
        // carries a partnerDepartmentID takes the screen out of user mode.
        if (getIntent().getStringExtra("qrCode") != null) {
            Convert<QRCode> c = new Convert<>();
            qrCode = c.fromJSON(getIntent().getStringExtra("qrCode"), QRCode.class);
            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            isUserMode = (scannedQrCode == null || scannedQrCode.partnerDepartmentID == null);
        }
        // populateDeliveryAddress runs here before the wish list adapter and distanceListener are
        // created, so its recompute step is skipped at this point.
        if (getIntent().getStringExtra("deliveryAddress") != null) {
            Convert<UserAddress> c = new Convert<>();
            deliveryAddress = c.fromJSON(getIntent().getStringExtra("deliveryAddress"), UserAddress.class);
            populateDeliveryAddress();
        }


        // An existing order brings its own payment type and voucher as clones, so edits on this
        // screen stay local until fillOrderRequest or pay writes them back; a voucher with a paid
        // value marks it as already applied.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData();
            paymentType = orderRequest.paymentType != null ? orderRequest.paymentType.cloneObject() : null;
            voucher = orderRequest.voucher != null ? orderRequest.voucher.cloneObject() : null;
            if (orderRequest != null && orderRequest.voucher != null && orderRequest.voucher.paid != null)
                voucherApplied = true;
            if (orderRequest != null && orderRequest.externalLocation != null)
                externalLocation = orderRequest.externalLocation;
        } else
            articleOrderRequestID = getIntent().getIntExtra("articleOrderRequestID", 0);
        // productListFull starts with the same entries, so the YourOrder filter has data before
        // the first server response arrives.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("productList") instanceof ObjectWrapperForBinder) {
            productList = (ArrayList<ArticleOrderRequestDetails>) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("productList")).getData();
            productListFull = new ArrayList<>();
            productListFull.addAll(productList);
        }
        if (getIntent().getStringExtra("operationMode") != null) {
            operationMode = getIntent().getStringExtra("operationMode");
        }
        // Both flags default to false; dineInPaymentMode selects the pay layout in
        // setPageVisibility and the recompute path in computeOrder.
        dineInPaymentMode = getIntent().getBooleanExtra("dineInPaymentMode", false);
        addItemsOnExistingOrder = getIntent().getBooleanExtra("addItemsOnExistingOrder", false);

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("dueDate") instanceof ObjectWrapperForBinder) {
            selectedDate = (Date) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("dueDate")).getData();
        }

        dt_dueDate = (Spinner) findViewById(R.id.dt_dueDate);
        dt_dueTime = (Spinner) findViewById(R.id.dt_dueTime);


        // Each quantity or total change from the list triggers a server recompute; onChangeData
        // also rewrites the cached basket before recomputing.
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
                // The list object is kept and refilled rather than replaced, so the fields and
                // adapter that were given productList keep pointing at the same list.
                productList.clear();
                if (newData != null)
                    productList.addAll(newData);
                // The basket is cached per organization of the changed line, partner organization
                // (or null without a partner) and operation mode.
                ProductSession.updateProductSession(cxt, productList, mOrderRequestDetails.organizationID, externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null ? externalLocation.organization.organizationID : null, operationMode);
                // With a mode chosen, the cache for that mode is checked and a list returned by
                // the callback replaces productList and recomputes; computeOrder below runs in
                // either case.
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
        // The adapter receives productList and validationMessages, the same objects this screen
        // later clears and refills.
        mWishListAdapter = new ArticleOrderRequestDetailAdapter(productList, supplier, dineInPaymentMode, this, lst, false, validationMessages);
        // Prices are shown for the order's due date, or for the current time when the order has
        // none.
        mWishListAdapter.dueDate = orderRequest != null && orderRequest.dueDate != null ? orderRequest.dueDate : Calendar.getInstance().getTime();
        mWishListAdapter.showPaidButton = true;
        mWishListAdapter.showExpanded = false;
        // Still null here; onOperationModeChanged, populateDeliveryAddress and validateOrder set
        // it later once a check point is known.
        mWishListAdapter.geographicDistance = geographicDistance;
        // Swiping rows is allowed only for employees.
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
        includedTaxesAdapter.isIncludedTax = true;
        rvIncludedTaxes = findViewById(R.id.rvIncludedTaxes);
        rvIncludedTaxes.setAdapter(includedTaxesAdapter);

        // Start path: an existing order is shown at once; a user-mode user first asks the server
        // for an open order at this supplier; everyone else is populated directly, and a partner
        // QR code also loads the partner department.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {
            populateOrderRequest(true);
        } else {
            if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                checkOpenedOrder(isUserMode);
            } else {
                populateOrderRequest(isUserMode);
                if (!isUserMode)
                    getPartnerDetails(scannedQrCode.partnerDepartmentID, true);
            }
        }

        // Employees and default users fill the contact fields themselves; the label gets the
        // waiter text and loses its click action.
        if (user != null && user.userType != null && (Util.isEmployee(user.userType.userTypeID) || Util.isDefaultUser(user.userType.userTypeID))) {
            et_contactName.setEnabled(true);
            et_phoneNo.setEnabled(true);
            tv_contact_info_panel_label.setText(res.getString(R.string.operation_mode_contact_info_panel_label_waiter));
            tv_contact_info_panel_label.setOnClickListener(null);
        }


        // Distance callback for computeGoogleDistance; a zero distance or driving time hides its
        // label, and the order is recomputed afterwards.
        distanceListener = new BaseListener() {
            @Override
            public void onSuccess(Object data) {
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

        // Picking a sales partner writes straight into orderRequest, so orderRequest must already
        // exist when the list is used.
        OnSelectedValueChangeListener salesPartnerListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selectedItem) {
                orderRequest.salesPartner = (Supplier) selectedItem;
            }

            @Override
            public void onSelectedValueChange(Object selectedItem, View view) {

            }
        };
        salesPartnerAdapter = new SupplierCheckboxAdapter(cxt, salesPartnerList, salesPartnerListener);
        rv_sales_partner.setAdapter(salesPartnerAdapter);

        // First calculation, then the layout for the incoming mode flags, then the payment panel
        // for the initial payment type.
        computeOrder();
        setPageVisibility();
        populatePaymentMethod();
        // Employees get the extra buttons and the sales partner list.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            ll_extra_buttons.setVisibility(View.VISIBLE);
            getSalesPartners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as current and re-reads the user from the session on every resume, so
        // a login or contact change saved by another screen applies here.
        applicationContext.setCurrentActivity(this);
        user = session.getUser();

        // After a pause the scheduled recompute was removed, so one recompute runs now and the
        // flag is reset.
        if (idleMode) {
            computeOrder();
            idleMode = false;
        }
    }

    @Override
    protected void onPause() {
        // Stops the recompute timer while hidden and flags the screen for a recompute on resume.
        idleMode = true;
        if (handler != null)
            handler.removeCallbacks(recomputeRunnable);
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is removed before clearing references, so a posted recompute cannot run on a
        // destroyed screen.
        if (handler != null)
            handler.removeCallbacks(recomputeRunnable);
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void showDialog(CustomDialog customDialog) {

        // A PaymentCommitted dialog for this screen's order is handled here: the payload is
        // converted to an OrderRequest and, when the ids match, the positive button recomputes if
        // money is still due or closes the order when nothing is left, e.g. dueAmount 4.5
        // recomputes and 0 closes.
        if (customDialog.code == DialogCodeEnum.PaymentCommitted.getDialogCode() &&
                this.orderRequest != null && this.orderRequest.articleOrderRequestID != null) {

            if (customDialog.payload != null) {

                OrderRequest order = new Convert<OrderRequest>().convertTo(customDialog.payload, OrderRequest.class);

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
                // With a payload present the dialog is consumed here even when it belongs to
                // another order; every other dialog goes to the base class.
                return;
            }
        }
        super.showDialog(customDialog);
    }

    private void clearReferences() {
        // Clears the application's current-activity pointer only when it still points at this
        // screen, so a newer screen that already registered itself is left alone.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * Binds every view once; rlRadioButton and rl_radionButton refer to the same layout id, one
     * used for visibility checks and one for showing and hiding.
     */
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

    /**
     * Chooses one of three layouts from the mode flags: paying an open dine-in order, adding items
     * to an existing order, or the normal ordering layout.
     */
    private void setPageVisibility() {

        // Pay layout: pay, basket and invite buttons and the order view switch replace the order
        // button and the mode radios. When the order was opened by another user, the personal view
        // is selected so this user sees only their own lines; otherwise totals are drawn directly.
        if (dineInPaymentMode) {
            rlPaymentMethod.setVisibility(View.VISIBLE);
            ll_voucher_panel.setVisibility(View.VISIBLE);
            btn_order.setVisibility(View.GONE);
            btn_pay.setVisibility(View.VISIBLE);
            btn_basket.setVisibility(View.VISIBLE);
            btn_invite.setVisibility(View.VISIBLE);
            rl_radionButton.setVisibility(View.GONE);
            rl_order_detail_view_mode.setVisibility(View.VISIBLE);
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
            // Adding items hides the view switch, the mode radios and the payment, voucher, detail
            // and contact panels, leaving the product list and totals.
            rl_order_detail_view_mode.setVisibility(View.GONE);
            rl_radionButton.setVisibility(View.GONE);
            rlPaymentMethod.setVisibility(View.GONE);
            ll_voucher_panel.setVisibility(View.GONE);
            ll_detail_panel.setVisibility(View.GONE);
            ll_contact_info_panel.setVisibility(View.GONE);
        } else {
            // Normal layout: mode radios visible and view switch hidden; employees never see the
            // payment panel here.
            rl_radionButton.setVisibility(View.VISIBLE);
            rl_order_detail_view_mode.setVisibility(View.GONE);

            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                rlPaymentMethod.setVisibility(View.GONE);
            }
        }
        if (user != null && user.userType != null) {
            Util.isEmployee(user.userType.userTypeID);
        }
    }

    /**
     * Brings orderRequest up to date before a calculation and reports whether it can be sent: in
     * add-items mode always, otherwise only once an organization id is known, taken from the
     * supplier when the request has none.
     */
    private boolean prepareDataToCompute() {

        // An employee adding to a known order only needs the id, mode, organization, products and
        // a due date of now.
        if (addItemsOnExistingOrder && articleOrderRequestID != null && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) {
            prepareDataToAddArticles();
        } else {
            // Form values go in first; an already created dine-in order then takes the
            // add-articles shape, anything else the create shape with timestamps, details and
            // contact.
            fillOrderRequest();

            if (this.orderRequest != null && this.orderRequest.articleOrderRequestID != null && this.orderRequest.operationMode != null && this.orderRequest.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                prepareDataToAddArticles();
            } else {
                prepareDataToCreateOrder();
            }

            if (this.orderRequest.organization == null ||
                    this.orderRequest.organization.organizationID == null) {
                if (this.supplier != null) {
                    this.orderRequest.organization = this.supplier;
                }
            }
        }

        if (addItemsOnExistingOrder) {
            return true;
        }

        return !(this.orderRequest == null || this.orderRequest.organization == null
                || this.orderRequest.organization.organizationID == null);
    }

    /**
     * Sends the current request to CalculateOrder and shows the result. compute becomes true only
     * for an existing dine-in order in payment mode; that request is marked recompute, and the
     * response only patches totals and voucher, keeping the loaded lines and participants.
     */
    private void computeOrder() {

        boolean compute = false;
        if (orderRequest != null && orderRequest.articleOrderRequestID != null && dineInPaymentMode) {
            compute = true;
        }

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(OperationMode.this).create(ProductClient.class);
        boolean finalCompute = compute;

        // Both the recompute case and every other state reach the request here;
        // prepareDataToCompute can still stop it when no organization is known.
        if (finalCompute || (!(orderRequest != null && orderRequest.articleOrderRequestID != null && dineInPaymentMode))) {
            if (prepareDataToCompute()) {

                // Order and pay stay disabled while a calculation is in flight, so neither action
                // runs on totals that are about to change.
                btn_order.setEnabled(false);
                btn_pay.setEnabled(false);

                // The request is sent as an ArticleOrderRequestPartial converted from
                // orderRequest, with the recompute flag set on that copy only.
                ArticleOrderRequestPartial articleOrderRequest = new Convert<ArticleOrderRequestPartial>().convertTo(orderRequest, ArticleOrderRequestPartial.class);

                // An existing dine-in order is only recomputed, keeping its product list
                articleOrderRequest.recompute = finalCompute;

                Gson gson = new Gson();
                String myData = gson.toJson(articleOrderRequest);

                Call<BaseResponse<OrderRequest>> call = productClient.CalculateOrder(headers, articleOrderRequest);

                // Cancel a computation still in flight before starting a new one
                if (calls != null && calls.containsKey("computeOrder")) {
                    Call<?> cs = calls.get("computeOrder");
                    if (!cs.isCanceled()) {
                        cs.cancel();
                    }
                }

                // The call is stored under a single key, so the cancel step above targets
                // whichever calculation was started last.
                calls.put("computeOrder", call);

                call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                        // Every response, successful or not, schedules the next periodic
                        // recompute.
                        recomputeOrder();

                        // An error response is logged and shown, and the buttons are enabled again.
                        if (response.body() != null && response.body().payload != null && response.isSuccessful()) {

                            if (!call.isCanceled()) {

                                // Full mode: the server request replaces the local one, its line
                                // list becomes the full list, the adapter and totals are redrawn,
                                // and an empty room field is filled from the order.
                                if (!finalCompute) {
                                    orderRequest = response.body().payload;

                                    //Checking Voucher
                                    if (orderRequest.voucher == null || orderRequest.voucher.voucherID == null) {
                                        voucher = null;
                                        fillVoucher();
                                    }

                                    productListFull = orderRequest.articleOrderRequestDetails != null ? (ArrayList<ArticleOrderRequestDetails>) orderRequest.articleOrderRequestDetails
                                            : new ArrayList<>();

                                    updateProductList(productListFull);

                                    setRoomInfo();
                                } else {
                                    // Recompute mode copies only voucher, extra charges, included
                                    // taxes, amount, discount, total and due amount into the
                                    // loaded order, then redraws totals locally.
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

                                // The buttons are disabled before the request and re-enabled
                                // here, or on an error body or failure below; a cancelled call
                                // leaves them to the newer call.
                                btn_order.setEnabled(true);
                                btn_pay.setEnabled(true);

                                // Server warnings are shown as a short toast after a successful
                                // calculation.
                                if (response.body().warnings != null && !response.body().warnings.equals("")) {
                                    Toast.makeText(OperationMode.this, response.body().warnings, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } else if (response.errorBody() != null) {
                            // The error body is logged; its message field is shown when present,
                            // otherwise the connection-lost text, and only a call that was not
                            // cancelled re-enables the buttons.
                            JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                            Log.d("", "" + errObj.toString());
                            if (!call.isCanceled()) {
                                btn_order.setEnabled(true);
                                btn_pay.setEnabled(true);
                                Toast.makeText(OperationMode.this, errObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // A failed request that was not cancelled enables the buttons again and shows
                    // a short message.
                    @Override
                    public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                        if (!call.isCanceled()) {
                            btn_order.setEnabled(true);
                            btn_pay.setEnabled(true);
                            Toast.makeText(OperationMode.this, getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Redraws the totals block from orderRequest without a server call. Dine-in payment mode reads
     * a participant or order summary; every other case reads the order fields directly and needs
     * orderRequest to be set. It also sets the payment panel, the benefits list and the pay button
     * text.
     */
    private void computeTotal() {

        if (orderRequest != null && orderRequest.currency != null) {
            currencyCode = orderRequest.currency.code;
        }else if (supplier != null && supplier.currency != null) {
            currencyCode = supplier.currency.code;
        } else {
            currencyCode = "";
        }

        // Each line starts visible except the discount; the branches below hide whatever has no
        // value.
        tvAmount.setVisibility(View.VISIBLE);
        tvDiscount.setVisibility(View.GONE);
        tvTotal.setVisibility(View.VISIBLE);
        tvPaid.setVisibility(View.VISIBLE);
        tvVoucherValue.setVisibility(View.VISIBLE);
        tvDueAmount.setVisibility(View.VISIBLE);
        tvOrderValue.setVisibility(View.VISIBLE);

        // Amount on the pay button: the whole order's due amount unless the personal view replaces
        // it further down.
        Float totalDueAmount = 0f;
        if (orderRequest != null && orderRequest.dueAmount != null) {
            totalDueAmount = orderRequest.dueAmount;
        }

        // Per-product extra charges are refreshed only when there are products; an empty list
        // keeps the previous rows.
        if (this.productList != null && this.productList.size() > 0) {
            cumulativeExtraChargeAdapter.onNewData(Util.getComputedExtraChargesSplitted(this.productList));
        }

        if (orderRequest != null && orderRequest.extraCharges != null && orderRequest.extraCharges.size() > 0) {
            extraChargeAdapter.onNewData(orderRequest.extraCharges);
        } else {
            extraChargeAdapter.onNewData(new ArrayList<>());
        }

        if (orderRequest != null && orderRequest.includedTaxes != null && orderRequest.includedTaxes.size() > 0) {
            includedTaxesAdapter.onNewData(orderRequest.includedTaxes);
        } else {
            includedTaxesAdapter.onNewData(new ArrayList<>());
        }

        Participant summary;
        // Dine-in payment: once a view other than TableOrder is set, this user's participant
        // summary is used and the charge and tax lists are emptied; otherwise the whole order
        // summary is used.
        if (orderRequest != null && this.dineInPaymentMode) {
            if (this.orderDetailView != null && !this.orderDetailView.equals(OrderViewEnum.TableOrder.getOrderView())) {
                summary = orderRequest.getParticipantSummary(this.user.userID);
                this.cumulativeExtraChargeAdapter.onNewData(new ArrayList<>());
                this.extraChargeAdapter.onNewData(new ArrayList<>());
                this.includedTaxesAdapter.onNewData(new ArrayList<>());
            } else {
                summary = orderRequest.getOrderSummary();
            }

            if (summary.amount != null && summary.amount > 0) {
                tvAmount.setText("Amount: " + Util.formatValue(summary.amount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            } else {
                tvAmount.setVisibility(View.GONE);
            }


            if (summary.discount != null && summary.discount != null && summary.discount > 0) {
                tvDiscount.setText("Discount: -" + Util.formatValue(summary.discount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            // This hides the voucher line only in the YourOrder view; with no view set, the
            // voucher branch runs.
            if ((this.orderDetailView != null) && (this.orderDetailView == null || this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()))) {
                tvVoucherValue.setVisibility(View.GONE);
            } else {

                // A voucher line appears only when the voucher paid a positive amount, labelled
                // Loyalty for the loyalty category and Voucher otherwise, with the voucher's
                // symbol taking precedence over the order currency.
                if (this.orderRequest.voucher != null) {
                    if (this.orderRequest.voucher.paid != null && this.orderRequest.voucher.paid > 0) {
                        if (this.dineInPaymentMode && this.voucherApplied) {
                            this.ll_voucher_panel.setVisibility(View.GONE);
                        }
                        tvVoucherValue.setText(
                                ((this.orderRequest.voucher.voucherCategory != null && this.orderRequest.voucher.voucherCategory.voucherCategoryID.equals(VoucherCategoryEnum.Loyalty.getVoucherCategory())) ? "Loyalty: -" : "Voucher: -")
                                        + Util.formatValue(this.orderRequest.voucher.paid) + " " + ((this.orderRequest.voucher.symbol != null) ? this.orderRequest.voucher.symbol : ((orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : "")))
                        );
                    } else {
                        tvVoucherValue.setVisibility(View.GONE);
                    }
                } else {
                    tvVoucherValue.setVisibility(View.GONE);
                }

            }

            // With earlier payments, subtotal, paid and remaining total are shown, e.g. summary
            // total 40, paid 15 and dueAmount 25 print Subtotal 40, Paid 15 and Total 25; without
            // payments only the total is shown, and it is hidden when the total is zero.
            if (summary.paid != null && summary.paid > 0) {

                tvTotal.setText("Subtotal: " + Util.formatValue(summary.total) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvPaid.setText("Paid: " + Util.formatValue(summary.paid) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDueAmount.setText("Total: " + Util.formatValue(summary.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));

                tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));

            } else {

                tvTotal.setVisibility(View.GONE);
                tvPaid.setVisibility(View.GONE);

                if (summary.total != null && summary.total > 0) {
                    tvDueAmount.setText("Total: " + Util.formatValue(summary.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                } else {
                    tvDueAmount.setVisibility(View.GONE);
                }
                tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
            }

            // in the personal view only this participant's share is due
            if (this.orderDetailView != null && this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView())) {
                totalDueAmount = summary.dueAmount;
            }

            // The payment panel shows for non-employees while anything is due; a zero due hides it
            // for everyone.
            if (totalDueAmount.floatValue() != 0) {
                if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                    rlPaymentMethod.setVisibility(View.GONE);
                } else {
                    rlPaymentMethod.setVisibility(View.VISIBLE);
                }
            } else {
                rlPaymentMethod.setVisibility(View.GONE);
            }

        } else {

            // Ordering case: figures come straight from orderRequest, and the paid line is never
            // shown.
            tvPaid.setVisibility(View.GONE);
            if (orderRequest.amount != null && orderRequest.amount > 0) {
                tvAmount.setText("Amount: " + Util.formatValue(orderRequest.amount) + " " + currencyCode);
            } else {
                tvAmount.setVisibility(View.GONE);
            }

            Float dueAmount = orderRequest.dueAmount;

            if ((this.orderDetailView != null) && (this.orderDetailView == null || this.orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()))) {
                tvVoucherValue.setVisibility(View.GONE);
            } else {
                if (orderRequest != null && orderRequest.voucher != null && orderRequest.voucher.paid != null && orderRequest.voucher.paid > 0) {
                    tvVoucherValue.setVisibility(View.VISIBLE);
                    tvVoucherValue.setText(
                            ((this.orderRequest.voucher.voucherCategory != null && this.orderRequest.voucher.voucherCategory.voucherCategoryID.equals(VoucherCategoryEnum.Loyalty.getVoucherCategory())) ? "Loyalty: -" : "Voucher: -")
                                    + Util.formatValue(orderRequest.voucher.paid) + " " + ((this.orderRequest.voucher.symbol != null) ? this.orderRequest.voucher.symbol: currencyCode)
                    );
                } else {
                    tvVoucherValue.setVisibility(View.GONE);
                }
            }


            // The discount line reads orderRequest.discount.amount and appears only when it is
            // positive.
            if (orderRequest.discount != null && orderRequest.discount != null && orderRequest.discount.amount > 0) {
                tvDiscount.setText("Discount: -" + Util.formatValue(orderRequest.discount.amount) + " " + (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : ""));
                tvDiscount.setVisibility(View.VISIBLE);
            } else {
                tvDiscount.setVisibility(View.GONE);
            }

            // Subtotal appears only when something is due and the total differs from it, e.g.
            // total 25 with due 20 after a voucher prints Subtotal 25 and Total 20, while total 20
            // with due 20 hides the subtotal.
            if (dueAmount != null && dueAmount > 0) {
                if (!orderRequest.total.equals(dueAmount)) {
                    tvTotal.setText("Subtotal: " + Util.formatValue(orderRequest.total) + " " + currencyCode);
                } else {
                    tvTotal.setVisibility(View.GONE);
                }
            } else {
                tvTotal.setVisibility(View.GONE);
            }
            tvDueAmount.setText("Total: " + Util.formatValue(dueAmount) + " " + currencyCode);
            tvOrderValue.setText(Util.formatValue(orderRequest.dueAmount) + " " + currencyCode);

            // Payment panel visibility is changed here only outside the Order mode; for Order the
            // dine-in branch of onOperationModeChanged decides.
            if (this.operationMode != null && !this.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                if (orderRequest.dueAmount.floatValue() != 0) {
                    if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                        rlPaymentMethod.setVisibility(View.GONE);
                    } else {
                        rlPaymentMethod.setVisibility(View.VISIBLE);
                    }

                } else {
                    rlPaymentMethod.setVisibility(View.GONE);
                }
            }


        }

        // benefits
        if (orderRequest != null && orderRequest.benefits != null && orderRequest.benefits.size() > 0) {
            ll_benefits.setVisibility(View.VISIBLE);
            mBenefitAdapter.onNewData(orderRequest.benefits);
        } else {
            ll_benefits.setVisibility(View.GONE);
        }

        if (this.btn_pay_text != null) {
            // A positive amount gives a pay label with the formatted amount and currency; zero or
            // less shows the close-order label instead.
            if (totalDueAmount > 0) {
                btn_pay_text.setText(String.format("Pay %s %s",
                        Util.formatValue(totalDueAmount),
                        currencyCode != null ? currencyCode : ""));
            } else {
                btn_pay_text.setText("Close order");
            }
        }


    }

    /**
     * Asks GetOpenOrder whether the user already has an open order at this supplier before the
     * screen is populated; without a supplier it does nothing and leaves the progress indicator as
     * is.
     */
    private void checkOpenedOrder(boolean isSetOperationMode) {

        if (supplier == null) return;
        showProgress("", "Loading...");
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        new RetrofitClient();
        RetrofitClient.getClient(OperationMode.this).create(ProductClient.class).GetOpenOrder(headers, supplier.organizationID).enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                // An open order takes over: qrCode is rebuilt from its department and organization
                // with the order's mode as the only allowed mode, its partner location is adopted,
                // and scannedQrCode gets a clone.
                if (response.body() != null && response.body().articleOrderRequestID != null) {
                    orderRequest = response.body();

                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = orderRequest.department != null ? orderRequest.department.organizationID : null;
                    qrCode.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
                    qrCode.departmentTitle = orderRequest.department != null ? orderRequest.department.title : null;
                    qrCode.title = orderRequest.organization != null ? orderRequest.organization.title : null;

                    if (orderRequest.operationMode != null) {
                        ArrayList<String> operationmode = new ArrayList<>();
                        operationmode.add(orderRequest.operationMode);

                        qrCode.operationMode = operationmode;
                    }
                    if (orderRequest != null && orderRequest.externalLocation != null) {
                        externalLocation = orderRequest.externalLocation;
                    }
                    scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                }
                // Population runs whether or not an open order was found, which also dismisses the
                // loading indicator; in partner mode the partner department is loaded as well.
                populateOrderRequest(isSetOperationMode);
                if (!isSetOperationMode && scannedQrCode != null) {
                    getPartnerDetails(scannedQrCode.partnerDepartmentID, true);
                }
            }


            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {

                // On failure a non-cancelable dialog offers a retry with the same flag, shown only
                // while this screen is not finishing.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                alertDialog = new AlertDialog.Builder(OperationMode.this)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            checkOpenedOrder(isSetOperationMode);

                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity) {

                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Builds the day and time spinners from the supplier's opening hours. The due date is cleared
     * first, so only a slot picked from these spinners sets it again through fillOrderRequest.
     */
    private void initializeDueDate() {

        if (orderRequest != null) {
            orderRequest.dueDate = null;
        }

        // Day slots come from the opening hours available from now on; with no opening hours both
        // spinners end up empty.
        List<DateRange> availableHours = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        if (supplier != null && supplier.openingHours != null && supplier.openingHours.size() > 0) {
            availableHours = Util.getAvailableHours(supplier.openingHours, cal);
        }
        List<TimeSelector> timeSlots = new ArrayList<>();
        if (availableHours != null && availableHours.size() > 0) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            for (DateRange dr : availableHours) {
                startCal.setTime(dr.startDate);
                endCal.setTime(dr.endDate);
                TimeSelector.generateDateSlots(startCal, endCal, true, timeSlots);
            }
        }

        adapterDueDate = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        adapterDueDate.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueDate.setAdapter(adapterDueDate);

        // Preselects the day of selectedDate by matching its start of day in the slot list with
        // the given date pattern.
        if (selectedDate != null && timeSlots.size() > 0) {
            Date startOfDay = Util.startOfDay(selectedDate);
            TimeSelector selector = Util.getTimeSelector(timeSlots, startOfDay, "dd.MM.yyyy HH:mm");
            if (selector != null) {
                int spinnerPosition = adapterDueDate.getPosition(selector);
                if (spinnerPosition >= 0) {
                    dt_dueDate.setSelection(spinnerPosition);
                }
            }
        }

        // Picking a day rebuilds the time slots for that day, or for the current time when the
        // picked day is not in the future.
        dt_dueDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TimeSelector selector = (TimeSelector) adapterView.getSelectedItem();
                if (selector == null) return;
                if (orderRequest != null && orderRequest.dueDate != null) {
                    orderRequest.dueDate = null;
                }
                Calendar cal = Calendar.getInstance();
                // A day not after the current time keeps the current time as the reference passed
                // to getAvailableHours.
                if (selector.date.after(cal.getTime())) {
                    cal.setTime(selector.date);
                }
                List<DateRange> availableHours = Util.getAvailableHours(supplier.openingHours, cal);
                List<TimeSelector> timeSlots = new ArrayList<>();
                if (availableHours != null && availableHours.size() > 0) {
                    Calendar startCal = Calendar.getInstance();
                    Calendar endCal = Calendar.getInstance();
                    for (DateRange dr : availableHours) {
                        startCal.setTime(dr.startDate);
                        endCal.setTime(dr.endDate);
                        // A range running into the next day ends at midnight of its start day
                        if (endCal.getTime().getDay() > cal.getTime().getDay()) {

                            // The end is rebuilt from the start day; with HOUR_OF_DAY set to 24
                            // the lenient Calendar rolls to 00:00 of the next day, so 18:00 to
                            // 02:00 becomes 18:00 to midnight. Days here are compared with
                            // Date.getDay, which is the day of the week.
                            endCal.setTime(startCal.getTime());
                            endCal.set(Calendar.MILLISECOND, 0);
                            endCal.set(Calendar.SECOND, 0);
                            endCal.set(Calendar.MINUTE, 0);
                            endCal.set(Calendar.HOUR_OF_DAY, 24);
                        }
                        // Only ranges that start or end on the reference weekday produce slots,
                        // with dueDateQuantum as the step and getExecutionTime passed along.
                        if (cal.getTime().getDay() == startCal.getTime().getDay() || cal.getTime().getDay() == endCal.getTime().getDay()) {
                            TimeSelector.generateTimeSlots(startCal, endCal, dueDateQuantum(), true, getExecutionTime(), timeSlots, false);
                        }
                    }
                }
                adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
                dt_dueTime.setAdapter(adapterDueTime);
                // The previously chosen time is reselected when it exists in the new list.
                if (selectedDate != null && timeSlots.size() > 0) {
                    TimeSelector timeSelector = Util.getTimeSelector(timeSlots, selectedDate, "dd.MM.yyyy HH:mm");
                    if (timeSelector != null) {
                        int spinnerPosition = adapterDueTime.getPosition(timeSelector);
                        if (spinnerPosition >= 0) {
                            dt_dueTime.setSelection(spinnerPosition);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Initial time slots for the current day, built the same way as in the day listener above.
        timeSlots = new ArrayList<>();
        if (availableHours != null && availableHours.size() > 0) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            for (DateRange dr : availableHours) {
                startCal.setTime(dr.startDate);
                endCal.setTime(dr.endDate);
                // A range running into the next day ends at midnight of its start day
                if (endCal.getTime().getDay() > cal.getTime().getDay()) {

                    endCal.setTime(startCal.getTime());
                    endCal.set(Calendar.MILLISECOND, 0);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.HOUR_OF_DAY, 24);
                }
                if (cal.getTime().getDay() == startCal.getTime().getDay() || cal.getTime().getDay() == endCal.getTime().getDay()) {
                    TimeSelector.generateTimeSlots(startCal, endCal, dueDateQuantum(), true, getExecutionTime(), timeSlots, false);
                }
            }
        }
        adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        dt_dueTime.setAdapter(adapterDueTime);

        // The spinner keeps this last adapter, the one with the dropdown layout.
        adapterDueTime = new ArrayAdapter<>(OperationMode.this, R.layout.spinner_item, timeSlots);
        adapterDueTime.setDropDownViewResource(R.layout.item_spinner_dropdown);
        dt_dueTime.setAdapter(adapterDueTime);

        if (orderRequest != null && orderRequest.dueDate != null && timeSlots.size() > 0) {
            TimeSelector timeSelector = Util.getTimeSelector(timeSlots, orderRequest.dueDate, "dd.MM.yyyy HH:mm");
            if (timeSelector != null) {
                int spinnerPosition = adapterDueTime.getPosition(timeSelector);
                if (spinnerPosition >= 0) {
                    dt_dueTime.setSelection(spinnerPosition);
                }
            }
        }
        // Picking a time stores it, moves the adapter's price date to it, clears the list's
        // validation messages and recomputes the order for that time.
        dt_dueTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TimeSelector selector = (TimeSelector) adapterView.getSelectedItem();
                if (selector == null) return;

                selectedDate = selector.date;
                mWishListAdapter.dueDate = selector.date;
                validationMessages.clear();
                computeOrder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reloads the whole order by id and redraws it; it does nothing without an existing order id.
     */
    private void getFullOrder() {
        if (orderRequest == null || orderRequest.articleOrderRequestID == null) return;
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        new RetrofitClient();
        RetrofitClient.getClient(OperationMode.this).create(ProductClient.class).GetOrder(headers, orderRequest.articleOrderRequestID).enqueue(new retrofit2.Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                // The server order replaces the local one and its lines become the full list; the
                // current view is reapplied, which filters and redraws, and an open payment dialog
                // gets the new order and refreshes.
                if (response.body() != null && response.isSuccessful()) {
                    orderRequest = response.body();

                    productListFull = orderRequest.articleOrderRequestDetails != null ? (ArrayList<ArticleOrderRequestDetails>) orderRequest.articleOrderRequestDetails : new ArrayList<>();
                    onOrderDetailViewClicked(orderDetailView != null && orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView()) ? btn_your_order : btn_table_order);

                    if (orderRequestPaymentInputDialog != null && orderRequestPaymentInputDialog.isShown()) {
                        orderRequestPaymentInputDialog.orderRequest = orderRequest;
                        orderRequestPaymentInputDialog.refresh();
                    }
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // The retry dialog appears only when ApiHandler accepts the error as coming
                    // from an authenticated session.
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    getFullOrder();

                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {

                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage("Could not retrieve order!")
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            getFullOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                            dialog.cancel();
                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                if (cxt instanceof Activity) {

                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Checks the radio for the stored mode and applies it with bypassQrCode true, so restoring a
     * mode never asks for a scan merely because nothing was scanned. Pre order is restored only
     * when the order itself is a pre order; an unknown mode changes nothing.
     */
    public void setOperationMode() {
        if (operationMode == null) return;

        if (operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
            btn_dinein.setChecked(true);
            onOperationModeChanged(btn_dinein, true);
        } else if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
            btn_delivery.setChecked(true);
            onOperationModeChanged(btn_delivery, true);
        } else if (operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
            btn_pickup.setChecked(true);
            onOperationModeChanged(btn_pickup, true);
        } else if (operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())) {
            btn_room_service.setChecked(true);
            onOperationModeChanged(btn_room_service, true);
        } else if (operationMode.equals(OperationModeEnum.Minibar.getOperationsMode())) {
            btn_minibar.setChecked(true);
            onOperationModeChanged(btn_minibar, true);
        } else if (operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())) {
            btn_pool_beach.setChecked(true);
            onOperationModeChanged(btn_pool_beach, true);
        } else if (orderRequest != null && orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()) && operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
            btn_pre_order.setChecked(true);
            onOperationModeChanged(btn_pre_order, true);
        } else if (operationMode.equals(OperationModeEnum.Office.getOperationsMode())) {
            btn_office.setChecked(true);
            onOperationModeChanged(btn_office, true);
        } else if (operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {
            btn_accommodation.setChecked(true);
            onOperationModeChanged(btn_accommodation, true);
        } else if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode())) {
            btn_subscription.setChecked(true);
            onOperationModeChanged(btn_subscription, true);
        }
    }

    /**
     * A user click drops any voucher from both the order and the screen before the mode change,
     * then lets the QR rules ask for a scan.
     */
    public void onOperationModeClicked(View view) {
        if (orderRequest != null) {
            orderRequest.voucher = null;
        }
        this.voucher = null;
        onOperationModeChanged(view, false);
    }

    public void onBackPressed(View view) {
        finish();
    }

	/**
	 * Applies a mode: resets the detail panels, sets the field for the checked button, shows that
	 * mode's panels, decides whether a new QR scan is needed, rebuilds the due date spinners,
	 * reloads the cached basket and recomputes.
	 */
	public void onOperationModeChanged(View v, final boolean bypassQrCode) {
		final boolean checked = ((RadioButton) v).isChecked();
		ll_detail_panel.setVisibility(View.GONE);
		ll_delivery_info.setVisibility(View.GONE);
		ll_timing_info.setVisibility(View.GONE);
		ll_contact_info_panel.setVisibility(View.GONE);
        ll_office_info.setVisibility(View.GONE);
        ll_room_info.setVisibility(View.GONE);
		ll_extra_info.setVisibility(View.GONE);
        // A new order loses its payment type on every mode change; an existing order keeps it.
        if (orderRequest==null||orderRequest.articleOrderRequestID==null) {
            paymentType=null;
        }
        populatePaymentMethod();
        if (user==null||user.userType==null||!Util.isEmployee(user.userType.userTypeID)) {
            rlPaymentMethod.setVisibility(View.VISIBLE);
        }
		ll_voucher_panel.setVisibility(View.VISIBLE);
		user = session.getUser();
        // Default check point is the device location; delivery replaces it with the address
        // location.
        if(targetLocation !=null){
            checkLocation=new Location(targetLocation.getLatitude(),targetLocation.getLongitude());
        }
        else{
            checkLocation=null;
        }
		switch(v.getId()) {
		case R.id.btn_accommodation:
			// Scan when scanning is not disabled and one holds: nothing was scanned, the flag does
			// not bypass and the order has no department; the scanned code has no modes or lacks
			// this mode; the scanned department is the supplier itself without a partner; or a
			// partner has no department yet. Otherwise qrCode takes the scanned department.
			if (checked) {
				operationMode = OperationModeEnum.Accommodation.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
                ll_room_info.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
				showTimingInfo();

				// Ask for a new QR code when none fits this operation mode
				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
					 (externalLocation.organization != null && externalLocation.department == null))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}

				// Due date spinners are rebuilt after the mode is set, because dueDateQuantum and
				// getExecutionTime read the mode's properties.
				initializeDueDate();
			}
            // Contact and room fields are refreshed on both check and uncheck events; setRoomInfo
            // only fills an empty field.
            setContactInfo();
            setRoomInfo();
			break;
		case R.id.btn_delivery:
			if (checked) {
				operationMode = OperationModeEnum.Delivery.getOperationsMode();
                ll_delivery_info.setVisibility(View.VISIBLE);
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);
				// Delivery and pickup use the supplier itself as department, so these cases never
				// ask for a scan.
				if (supplier != null && supplier.organizationID != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = supplier.organizationID;
				}

                // The delivery address is the check point; populateDeliveryAddress below
                // recomputes the distance and the order.
                checkLocation=deliveryAddress!=null?deliveryAddress.location:null;
                mWishListAdapter.dueDate=new Date();
                initializeDueDate();
                populateDeliveryAddress();
			}
            setContactInfo();
			break;
		case R.id.btn_dinein:
			if (checked) {
				operationMode = OperationModeEnum.Order.getOperationsMode();
				// Dine-in outside payment mode needs no payment method: payment and voucher panels
				// are hidden and any voucher is removed, which also recomputes.
				if (!dineInPaymentMode) {
					rlPaymentMethod.setVisibility(View.GONE);
					ll_voucher_panel.setVisibility(View.GONE);
					voucher = null;
					populateVoucher();
				}
				// Unlike the other table modes, dine-in has no rule for a partner without a
				// department.
				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}
                // With the due date cleared, prepareDataToCreateOrder falls back to the current
                // time.
                mWishListAdapter.dueDate=new Date();
                if(orderRequest!=null)
                    orderRequest.dueDate=null;
			}
			break;
		case R.id.btn_pickup:
			if (checked) {
				operationMode = OperationModeEnum.Pickup.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);
				if (supplier != null && supplier.organizationID != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = supplier.organizationID;
				}
                initializeDueDate();
			}
            setContactInfo();
			break;
		// Subscription shows only the detail and extra info panels and never asks for a scan.
		case R.id.btn_subscription:
			if (checked) {
				operationMode = OperationModeEnum.Subscription.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_room_service:
			if (checked) {
				operationMode = OperationModeEnum.RoomService.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				showTimingInfo();
				ll_extra_info.setVisibility(View.VISIBLE);

				if (!scanQrCodeDisabled(operationMode) &&
					((scannedQrCode == null && !bypassQrCode &&
					  (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
					 (scannedQrCode != null && scannedQrCode.operationMode == null) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
					 (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
					 (externalLocation.organization != null && externalLocation.department == null))) {
					scanQrCode();
				} else if (scannedQrCode != null) {
					if (qrCode == null) {
						qrCode = new QRCode();
					}
					qrCode.departmentID = scannedQrCode.departmentID;
				}
                initializeDueDate();
			}
            setContactInfo();
			break;
        case R.id.btn_minibar:
            if (checked) {
                operationMode = OperationModeEnum.Minibar.getOperationsMode();
                // Minibar shows no detail panel of its own but uses the same scan rules as room
                // service.
                if (!scanQrCodeDisabled(operationMode) &&
                        ((scannedQrCode == null && !bypassQrCode &&
                                (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                        (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                        (externalLocation.organization != null && externalLocation.department == null))) {
                    scanQrCode();
                } else if (scannedQrCode != null) {
                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = scannedQrCode.departmentID;
                }
                initializeDueDate();
            }
            setContactInfo();
            break;
        case R.id.btn_office:
            if (checked) {
                operationMode = OperationModeEnum.Office.getOperationsMode();
                ll_detail_panel.setVisibility(View.VISIBLE);
                ll_contact_info_panel.setVisibility(View.VISIBLE);
                ll_office_info.setVisibility(View.VISIBLE);
                ll_extra_info.setVisibility(View.VISIBLE);
                showTimingInfo();
                if (!scanQrCodeDisabled(operationMode) &&
                        ((scannedQrCode == null && !bypassQrCode &&
                                (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                        (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode!=null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                        (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                        (externalLocation.organization != null && externalLocation.department == null))) {
                    scanQrCode();
                } else if (scannedQrCode != null) {
                    if (qrCode == null) {
                        qrCode = new QRCode();
                    }
                    qrCode.departmentID = scannedQrCode.departmentID;
                }
                initializeDueDate();
            }
            setContactInfo();
            // Office also fills the office field from the partner department or the QR department
            // title when it is empty.
            setOfficeInfo();
            break;
		case R.id.btn_pre_order:
			if (checked) {
				// Pre order shows contact and detail fields, no timing spinner, and clears the due
				// date.
				operationMode = OperationModeEnum.PreOrder.getOperationsMode();
				ll_detail_panel.setVisibility(View.VISIBLE);
				ll_contact_info_panel.setVisibility(View.VISIBLE);
				ll_extra_info.setVisibility(View.VISIBLE);
                setContactInfo();
                if(orderRequest!=null)
                    orderRequest.dueDate=null;
            }
			break;
            case R.id.btn_pool_beach:
                if (checked) {
                    operationMode = OperationModeEnum.PoolBeach.getOperationsMode();
                    ll_detail_panel.setVisibility(View.VISIBLE);
                    showTimingInfo();
                    // Pool and beach applies the supplier-department rule even when a partner is
                    // set.
                    if (!scanQrCodeDisabled(operationMode) &&
                            ((scannedQrCode == null && !bypassQrCode &&
                                    (orderRequest==null||orderRequest.department==null||orderRequest.department.organizationID == null)) ||
                            (scannedQrCode != null && scannedQrCode.operationMode == null) ||
                            (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) ||
                            (scannedQrCode != null && scannedQrCode.departmentID != null && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) ||
                            (externalLocation.organization != null && externalLocation.department == null))) {
                        scanQrCode();
                    } else if (scannedQrCode != null) {
                        if (qrCode == null) {
                            qrCode = new QRCode();
                        }
                        qrCode.departmentID = scannedQrCode.departmentID;
                    }
                    mWishListAdapter.dueDate=new Date();
                    initializeDueDate();
                }
                break;
            default:
                break;
		}

        // Distance is recomputed whenever a check point and a supplier location both exist.
        if (checkLocation!=null&&supplier!=null&&supplier.getGeographicLocation()!=null) {
            geographicDistance=checkLocation.getDistance(supplier.location.getLatitude(),supplier.location.getLongitude());
            mWishListAdapter.geographicDistance=geographicDistance;
        }
		// With a mode set, the cached basket for it is checked and a list returned by the callback
		// replaces productList and recomputes.
		if (operationMode != null && !operationMode.equals("")) {
			ProductSession.checkCacheProductByOperationMode(this,
					supplier.organizationID,
					externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null ?
							externalLocation.organization.organizationID : null,
					operationMode,
					new OnProductListChangedListener() {
						@Override
						public void onUpdateQuantity(int position, Float newQuantity) {
						}
						@Override
						public void onChanged() {

						}

						@Override
						public void onChangeProductList(List _productList) {
							productList.clear();
							productList.addAll(_productList);
							computeOrder();
						}
					});
		}
		// A recompute runs in any case with the new mode.
		computeOrder();

		// Billing panel, payment buttons and the sales partner panel then follow the supplier's
		// properties for this mode.
		displayBillingInfo();
		populatePaymentTypes();
		ll_sales_partner_panel.setVisibility(View.GONE);
		if (supplier!=null&&operationMode!=null){
			OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
			if(operationModeProperties!=null&&operationModeProperties.selectSalesPartner!=null&&operationModeProperties.selectSalesPartner.value!=null&&operationModeProperties.selectSalesPartner.value){
				ll_sales_partner_panel.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Shows the timing panel when allowSelectionOfDueDate is true or absent from the mode's
     * properties, and when supplier or mode is unknown; a false value or no properties for the
     * mode leave it hidden.
     */
    private void showTimingInfo() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            if ((operationModeProperties != null && operationModeProperties.allowSelectionOfDueDate != null && operationModeProperties.allowSelectionOfDueDate.value != null && operationModeProperties.allowSelectionOfDueDate.value.booleanValue()) || (operationModeProperties != null && operationModeProperties.allowSelectionOfDueDate == null)) {
                ll_timing_info.setVisibility(View.VISIBLE);
            }
        } else
            ll_timing_info.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the payment buttons whose codes Util.getPaymentTypes returns for the supplier and
     * mode; other codes are ignored. Codes differ from type names: pos is the Card button and card
     * is the App button.
     */
    private void populatePaymentTypes() {
        btn_cash_payment.setVisibility(View.GONE);
        btn_card_payment.setVisibility(View.GONE);
        btn_room_payment.setVisibility(View.GONE);
        btn_wallet_payment.setVisibility(View.GONE);
        btn_app_card_payment.setVisibility(View.GONE);
        ArrayList<PaymentTypeElement> paymentTypes = Util.getPaymentTypes(supplier.paymentTypes, operationMode);
        for (PaymentTypeElement code: paymentTypes) {
            switch (code.code) {
                case "pos": //Card (Pos)
                    btn_card_payment.setVisibility(View.VISIBLE);
                    break;
                case "cash":
                    btn_cash_payment.setVisibility(View.VISIBLE);
                    break;
                case "room":
                    btn_room_payment.setVisibility(View.VISIBLE);
                    break;
                case "wallet":
                    btn_wallet_payment.setVisibility(View.VISIBLE);
                    break;
                case "card":
                    btn_app_card_payment.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * True when the partner's properties for this mode, or else the supplier's, set disableScan;
     * the partner is checked first.
     */
    private boolean scanQrCodeDisabled(String operationMode) {
        if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null) {
            OperationModeProperty operationModeProperties= externalLocation.organization.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.disableScan != null && operationModeProperties.disableScan.value != null && operationModeProperties.disableScan.value.booleanValue()) return true;
        }
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.properties != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.disableScan != null && operationModeProperties.disableScan.value != null && operationModeProperties.disableScan.value.booleanValue()) return true;
        }
        return false;
    }

    /**
     * Step between generated time slots, taken from the mode's dueDateQuantum property when it has
     * a value.
     */
    private int dueDateQuantum() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties =supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.dueDateQuantum != null && operationModeProperties.dueDateQuantum.value != null)
                return operationModeProperties.dueDateQuantum.value.intValue();
        }
        return 25; // Default interval span for the due dates
    }

    /**
     * Execution time for the mode, passed to slot generation; for Delivery the deliveryTime
     * property is added, e.g. 20 plus 15 gives 35. Without an executionTime value the result is 0
     * even when deliveryTime is set.
     */
    private int getExecutionTime() {
        if (supplier != null && operationMode != null) {
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);
            if (operationModeProperties != null && operationModeProperties.executionTime != null && operationModeProperties.executionTime.value != null) {
                if (!operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) || operationModeProperties == null || operationModeProperties.deliveryTime == null || operationModeProperties.deliveryTime.value == null)
                    return operationModeProperties.executionTime.value.intValue();
                else
                    return (operationModeProperties.executionTime.value.intValue() + operationModeProperties.deliveryTime.value.intValue());
            }
        }
        return 0; // Default execution advance span for the due dates
    }

    /**
     * Fills the contact fields from the user's contact info for user-mode users only and blanks
     * them otherwise; getContactInfo gets true for every type except the default user.
     */
    private void setContactInfo() {
        UserContact userContact = null;
        if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID))
            userContact = user.getContactInfo(user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType().intValue());
        et_contactName.setText(userContact != null ? userContact.name : "");
        et_phoneNo.setText(userContact != null ? userContact.phone :"");
    }

    /**
     * Only an empty room field is filled, in this order: the order's room number, the partner
     * department title when a partner is set, then the QR department title.
     */
    private void setRoomInfo() {
        String result = et_roomNo.getText().toString();
        if(result.equals("")) {
            if(orderRequest != null && orderRequest.roomInfo != null && orderRequest.roomInfo.number != null && !orderRequest.roomInfo.number.equals(""))
                et_roomNo.setText(orderRequest.roomInfo.number);
            else if(externalLocation != null && externalLocation.organization != null)
                et_roomNo.setText(externalLocation != null && externalLocation.department != null && externalLocation.department.title != null ? externalLocation.department.title : "");
            else
                et_roomNo.setText(qrCode != null && qrCode.departmentTitle != null ? qrCode.departmentTitle: "");
        }
    }

    /**
     * Same as setRoomInfo without the order as a source.
     */
    private void setOfficeInfo() {
        String result = et_officeNo.getText().toString();
        if(result.equals("")) {
            if(externalLocation != null && externalLocation.organization != null)
                et_officeNo.setText(externalLocation != null && externalLocation.department != null && externalLocation.department.title != null ? externalLocation.department.title : "");
            else
                et_officeNo.setText(qrCode != null && qrCode.departmentTitle != null ? qrCode.departmentTitle : "");
        }
    }

    /**
     * Switches between the whole table and this user's lines; the list and totals are redrawn
     * locally without a server call.
     */
    public void onOrderDetailViewClicked(View view){
        user = session.getUser();
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.btn_table_order:
                // The TableOrder view is stored even for an unchecked event, while YourOrder is
                // stored only when checked.
                orderDetailView = OrderViewEnum.TableOrder.getOrderView();
                if (checked) {
                    ll_voucher_panel.setVisibility(View.VISIBLE);
                    updateProductList(productListFull);
                }
                break;

            case R.id.btn_your_order:
                if (checked) {
                    ll_voucher_panel.setVisibility(View.GONE);
                    orderDetailView = OrderViewEnum.YourOrder.getOrderView();
                    // YourOrder keeps only this user's lines through Util.getUserProducts; without
                    // a user the list is emptied.
                    if (user != null) updateProductList(Util.getUserProducts(productListFull, user.userID));
                    else updateProductList(null);
                }
                break;
        }
    }

    /**
     * Refills productList in place, hands it to the adapter and redraws totals.
     */
    private void updateProductList(List<ArticleOrderRequestDetails> listArticleOrderRequestDetail) {
        productList.clear();
        if (listArticleOrderRequestDetail != null) productList.addAll(listArticleOrderRequestDetail);
        mWishListAdapter.onNewData(productList);
        computeTotal();
    }

    public void cancel(View view) {
        finish();
    }

    public void addItems(View view) {
        finish();
    }

    /**
     * Opens the Rabat screen with the order and its current discount as JSON; a Rabat result code
     * triggers a recompute in onActivityResult.
     */
    public void setDiscount(View view){
        Intent intent = new Intent(cxt, Rabat.class);
        Bundle b = new Bundle();
        b.putBinder("articleOrderRequest",  new ObjectWrapperForBinder(orderRequest));
        intent.putExtras(b);
        // Pass the current discount along when there is one
        if (orderRequest.discount != null)
            intent.putExtra("discount", new Convert().toJSONElement(orderRequest.discount,Discount.class));
        startActivityForResult(intent, ActivityRequestCode.Rabat.getActivityRequestCode());
    }

    /**
     * Copies the form into orderRequest, creating it when absent. View.isShown is true only when
     * the view and all its ancestors are visible and attached, so a field inside a hidden panel is
     * not copied.
     */
    private void fillOrderRequest() {
        if (orderRequest == null) orderRequest = new OrderRequest();

        // A new order gets department and organization stubs that hold only the QR ids.
        if (orderRequest.articleOrderRequestID == null && qrCode !=null) {
            orderRequest.department = new Supplier();
            orderRequest.department.organizationID = qrCode.departmentID;
            orderRequest.organization = new Supplier();
            orderRequest.organization.organizationID = qrCode.organizationID;
        }

        // The due date comes from the time spinner only while it is shown; otherwise any earlier
        // value stays.
        if (dt_dueTime.isShown()) {
            int adapterIndex = dt_dueTime.getSelectedItemPosition();
            if (adapterDueTime != null && adapterDueTime.getCount() > 0) {
                Convert<TimeSelector> timeSelectorConvert = new Convert<>();
                TimeSelector date = timeSelectorConvert.getAdapterSelectedItemField(adapterDueTime, adapterIndex);
                if (date != null) orderRequest.dueDate = date.date;
            }
        }
        // The delivery address is sent only while the delivery panel is shown and is cleared
        // otherwise.
        if (ll_delivery_info.isShown())
            orderRequest.deliveryAddress = deliveryAddress;
        else
            orderRequest.deliveryAddress = null;

        if (ll_contact_info_panel.isShown()) {
            boolean isShown = false;
            if (ll_contact_info_panel.isShown()){
                isShown = true;
                if (orderRequest.contactInfo == null) orderRequest.contactInfo = new UserContact();
                orderRequest.contactInfo.name = et_contactName.getText().toString();
                orderRequest.contactInfo.phone = et_phoneNo.getText().toString();
            }
            if (!isShown) orderRequest.contactInfo = null;
        }

        // Room, office and extra info are set or cleared only while the detail panel is shown;
        // with it hidden, earlier values remain.
        if (ll_detail_panel.isShown()) {
            if (ll_room_info.isShown()) {
                if (orderRequest.roomInfo == null) orderRequest.roomInfo = new RoomInfo();
                orderRequest.roomInfo.number = et_roomNo.getText().toString();
            }else
                orderRequest.roomInfo = null;

            if (ll_office_info.isShown()) {
                if (orderRequest.officeInfo == null) orderRequest.officeInfo = new OfficeInfo();
                orderRequest.officeInfo.number = et_officeNo.getText().toString();
            }else
                orderRequest.officeInfo = null;

            if (ll_extra_info.isShown()) {
                orderRequest.extraInfo = et_extra_info.getText().toString();
            } else
                orderRequest.extraInfo = null;
        }
        // paymentType is always written, even when null, while mode and voucher only overwrite
        // when set, so removing a voucher also needs removeVoucher to clear the order's copy.
        if (operationMode != null) orderRequest.operationMode = operationMode;
        orderRequest.paymentType = paymentType;
        if (voucher != null) orderRequest.voucher = voucher;

        // An employee adding to a known order gets that id on a fresh request.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID) && orderRequest.articleOrderRequestID == null && articleOrderRequestID != null && articleOrderRequestID.intValue() > 0)
            orderRequest.articleOrderRequestID = articleOrderRequestID;
    }

    /**
     * Handler for the order button. Employees in add-items mode skip validation; everyone else is
     * validated, the form copied, and a new order created unless an existing dine-in order
     * receives the new articles.
     */
    public void order(View w) {
        if (Util.isAuthenticated(this, null, true)) {
            if (!addItemsOnExistingOrder || articleOrderRequestID == null || user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
                if (!validateOrder()) return;

                fillOrderRequest();

                if (!operationMode.equals(OperationModeEnum.Order.getOperationsMode()) || orderRequest == null || orderRequest.articleOrderRequestID == null)
                    createOrder();
                else
                    addArticles();
            } else addArticles();
        }
    }

    /**
     * Checks everything needed to submit, in a fixed order; the first failure shows a message,
     * sometimes starts a scan or asks for location, and returns false.
     */
    private boolean validateOrder() {

        // A mode must be chosen and the QR code must list at least one mode.
        if (operationMode == null || operationMode.equals("") || qrCode == null || qrCode.operationMode == null || qrCode.operationMode.size() <= 0) {
            Toast.makeText(this, "Please select how would you like to order.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The first entry of the adapter's validation messages blocks the order.
        if (validationMessages != null && validationMessages.size() > 0) {
            Toast.makeText(this,  validationMessages.entrySet().iterator().next().getKey() + " " + validationMessages.entrySet().iterator().next().getValue(), Toast.LENGTH_SHORT).show();
            return false;
        }

        OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(operationMode);

        //region Validate Operation Mode Setings
        //#region Check geographic settings
        if (operationModeProperties != null && operationModeProperties.visibilityArea != null
                && operationModeProperties.visibilityArea.value != null && !operationModeProperties.visibilityArea.value.equals(0)) {


            // The distance rule skips employees. Others need a point: the delivery address in
            // delivery mode, otherwise the device location; without one, delivery asks for an
            // address and other modes call enableLocationService.
            if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {

                if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                    checkLocation = deliveryAddress != null ? deliveryAddress.location : null;
                } else {
                    checkLocation = targetLocation != null ? new Location(targetLocation.getLatitude(), targetLocation.getLongitude()) : null;
                }


                if (checkLocation == null) {

                    if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()))
                        Toast.makeText(this, "Please add your delivery address", Toast
                                .LENGTH_LONG).show();
                    else
                        enableLocationService();
                    return false;
                }

                //Check if delivery address is inside the organization delivery area
                if (checkLocation != null && supplier.getGeographicLocation() != null) {
                    // Only delivery is rejected by distance, e.g. visibilityArea 5 with distance
                    // 7.3 fails, while 4.8 passes.
                    geographicDistance = checkLocation.getDistance(supplier.location.getLatitude(), supplier.location.getLongitude());
                    mWishListAdapter.geographicDistance = geographicDistance;
                    if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) && geographicDistance > operationModeProperties.visibilityArea.value) {
                        Toast.makeText(this, String.format("This restaurant does not deliver over %s km. Try adding a new delivery address.", operationModeProperties.visibilityArea.value), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        //#endregion

        //#region Check min/max aount
        if (operationModeProperties != null && (operationModeProperties.minOrderAmount != null || operationModeProperties.maxOrderAmount != null)) {
            //If user is business, then minim order amount is ignored
            if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
                // Employees skip the amount limits; for others an amount below the minimum or
                // above the maximum fails, e.g. minimum 10 rejects 8 and maximum 200 rejects 250.
                if (operationModeProperties.minOrderAmount != null && operationModeProperties.minOrderAmount.value != null && operationModeProperties.minOrderAmount.value > orderRequest.amount) {
                    Toast.makeText(this, String.format("The minimum order amount must be %s %s.", operationModeProperties.minOrderAmount.value, (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : currencyCode)), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (operationModeProperties.maxOrderAmount != null && operationModeProperties.maxOrderAmount.value != null && operationModeProperties.maxOrderAmount.value < orderRequest.amount) {
                    Toast.makeText(this, String.format("The maximum order amount must be %s %s.", operationModeProperties.maxOrderAmount.value, (orderRequest != null && orderRequest.currency != null && orderRequest.currency.code != null ? orderRequest.currency.code : currencyCode)), Toast.LENGTH_LONG).show();
                    return false;
                }
            }

        }
        //#endregion

        //#region Check phone and email
        //Validate selected phone
        if (operationModeProperties != null && operationModeProperties.phoneRequired != null) {
            if (operationModeProperties.phoneRequired.value) {
                // Phone and email checks apply when the property is true and the user is neither
                // employee nor default user, or when the user type is unknown.
                if (user == null || user.userType == null || (!Util.isEmployee(user.userType.userTypeID) && user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType())) {
                    if (!ApiHandler.isPhoneValid(this, null)) {
                        Toast.makeText(this, res.getString(R.string.operation_mode_phone_validation_mandatory), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        //Validate selected email
        if (operationModeProperties != null && operationModeProperties.emailRequired != null) {
            if (operationModeProperties.emailRequired.value) {
                if (user == null || user.userType == null || (!Util.isEmployee(user.userType.userTypeID) && user.userType.userTypeID != UserTypeEnum.DefaultUser.getUserType())) {
                    if (!ApiHandler.isEmailValid(this, null)) {
                        Toast.makeText(this, res.getString(R.string.operation_mode_email_validation_mandatory), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }

        //#endregion
        //endregion

        //#region Validate QR code
        //#region Check user qr code

        if (qrCode == null || qrCode.organizationID == null || qrCode.departmentID == null
                || qrCode.organizationID == 0 || qrCode.departmentID == 0) {
            // Missing or zero organization or department ids start a scan.
            Toast.makeText(this, "Please, scan a qr code to continue", Toast.LENGTH_LONG).show();
            scanQrCode();

            return false;
        }

        //Check if user qr code match selected organization
        if (!qrCode.organizationID.equals(supplier.organizationID)) {
            // The QR organization must be this supplier; a code for another organization stops the
            // order.
            Toast.makeText(this, "The order could not be created on this restaurant", Toast.LENGTH_LONG).show();
            return false;
        }
        //#endregion

        //#region Check if qr code is opened and closed
        // for operation modes served at a table or room, ask the user to scan the qr code nearby the table or in the room
        if (operationMode != null && !operationMode.equals("")) {
            if (operationMode.equals(OperationModeEnum.Order.getOperationsMode()) || operationMode.equals(OperationModeEnum.RoomService.getOperationsMode())

                    || operationMode.equals(OperationModeEnum.Minibar.getOperationsMode()) || operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode())
                    || operationMode.equals(OperationModeEnum.Office.getOperationsMode()) || operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode())) {

                // For modes served at a table, room or spot, the scan rules of
                // onOperationModeChanged apply again, and each failing rule starts a scan.
                if (!scanQrCodeDisabled(operationMode)) {
                    if (scannedQrCode == null || scannedQrCode.operationMode == null) {
                        scanQrCode();
                        return false;
                    }

                    if (scannedQrCode != null && scannedQrCode.operationMode != null && !Util.hasOperationMode(scannedQrCode.operationMode, operationMode)) {
                        scanQrCode();
                        return false;
                    }

                    if (externalLocation.organization == null && scannedQrCode != null && scannedQrCode.departmentID != null
                            && supplier != null && supplier.organizationID != null && scannedQrCode.departmentID.equals(supplier.organizationID)) {

                        scanQrCode();
                        return false;
                    }

                    //If qr code is open, but no table/room dropdown value was selected ask user to scan room nr/table nr on the qr code nearby the selected table/room
                    if (externalLocation.organization != null && externalLocation.department == null) {
                        scanQrCode();
                        return false;

                    }
                }
            }
        }
        //#endregion
        //endregion

        // ======= Delivery Info=========

        if (!((operationModeProperties != null && operationModeProperties.optionalDeliveryInfo != null && operationModeProperties.optionalDeliveryInfo.value != null &&
                operationModeProperties.optionalDeliveryInfo.value) && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) && ll_delivery_info.isShown()) {
            // An address is required while the delivery panel is shown, unless the mode marks
            // delivery info optional and the user is an employee.
            if (deliveryAddress == null) {
                Toast.makeText(this, "Please, select an address", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (!((operationModeProperties != null && operationModeProperties.optionalContactInfo != null && operationModeProperties.optionalContactInfo.value != null &&
                operationModeProperties.optionalContactInfo.value) && (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)))) {
            // Contact name and phone are required while the contact panel is shown, with the same
            // exception for employees when contact info is optional.
            if (ll_contact_info_panel.isShown() && et_contactName.getText().toString().equals("")) {
                Toast.makeText(this, "Please, fill in contact info", Toast.LENGTH_LONG).show();
                return false;
            }

            if (ll_contact_info_panel.isShown() && et_phoneNo.getText().toString().equals("")) {
                Toast.makeText(this, "Please, fill in contact info", Toast.LENGTH_LONG).show();
                return false;
            }
        }


        if (operationModeProperties != null && operationModeProperties.mandatorySalesPartner != null && operationModeProperties.mandatorySalesPartner.value != null &&
                operationModeProperties.mandatorySalesPartner.value) {

            // A sales partner is required only for employees with the panel shown, and only when
            // the mode makes it mandatory.
            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID) && ll_sales_partner_panel.isShown()) {
                if (orderRequest != null && orderRequest.salesPartner == null) {
                    Toast.makeText(this, "Please, choose a sales partner.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // ====Payment Info=======

        if (!(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID))) {
            // Non-employees need a payment method; e.g. dueAmount 12 in Delivery without a method
            // fails, while dueAmount 0 passes.
            if (paymentType == null || paymentType.type == null) {
                // No payment method is needed for orders paid on site or when nothing is due
                if (!((operationMode.equals(OperationModeEnum.Order.getOperationsMode()) && !dineInPaymentMode) || !(orderRequest.dueAmount > 0))) {
                    Toast.makeText(this, "Please, select a payment method", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        if (!(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) && paymentType != null && paymentType.type != null) {
            // Method details: a wallet needs a non-empty wallet, room payment a client and number,
            // app payment a card.
            if (paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                if (paymentType.wallet.equals("")) {
                    Toast.makeText(this, "Please, select a wallet", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType())) {
                if (paymentType.room == null || paymentType.room.client == null || paymentType.room.number == null || paymentType.room.client.equals("") || paymentType.room.number.equals("")) {
                    Toast.makeText(this, "Please, fill in informations about room", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && paymentType.card == null) {
                Toast.makeText(this, "Please, fill in informations about your card", Toast.LENGTH_LONG).show();
                return false;
            }
        }


        //Check the cached products for the selected operation mode
        if (operationMode != null && !operationMode.equals("") && !ProductSession.checkCacheProductByOperationMode(this, supplier.organizationID, externalLocation != null && externalLocation.organization != null && externalLocation.organization.organizationID != null
                ? externalLocation.organization.organizationID : null, operationMode, new OnProductListChangedListener<List>() {
            @Override
            public void onUpdateQuantity(int productID, Float quantity) {

            }

            @Override
            public void onChangeProductList(List list) {
                productList.clear();
                productList.addAll(list);

                computeOrder();
            }

            @Override
            public void onChanged() {

            }

        })) return false;

        // An empty basket is the last check.
        if (productList == null || productList.size() <= 0) {
            Toast.makeText(this, "Your order is empty. Please add products to continue.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * User-mode users pick from their saved addresses with the supplier location passed along;
     * other users search on the map. The two screens answer with different result codes, handled
     * separately in onActivityResult.
     */
    public void selectAddress(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            if (user != null && user.userType != null) {
                Intent intent;
                if (Util.isUserMode(user.userType.userTypeID)) {
                    intent = new Intent(this, UserAddressList.class);
                    Bundle bundle = new Bundle();
                    ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(deliveryAddress);
                    bundle.putBinder("userAddress", wrapper);
                    intent.putExtras(bundle);
                    intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
                    if (supplier != null && supplier.location != null) {
                        intent.putExtra("location", new Gson().toJson(supplier.location));
                    }

                    showProgress("", "Loading...");
                    startActivityForResult(intent, ActivityRequestCode.UserAddressList.getActivityRequestCode());
                } else {
                    intent = new Intent(this, MapSearch.class);
                    if (deliveryAddress != null) {
                        Bundle bundle = new Bundle();
                        ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(deliveryAddress);
                        bundle.putBinder("userAddress", wrapper);
                        intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
                        intent.putExtras(bundle);
                    }
                    showProgress("", "Loading...");
                    startActivityForResult(intent, ActivityRequestCode.UserAddress.getActivityRequestCode());
                }
            }
        }
    }

    /**
     * Opens the address list in billing mode; a returned billing address resumes pay in
     * onActivityResult.
     */
    public void selectBillingInfo(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            Intent intent = new Intent(this, UserAddressList.class);
            if (billingInfo != null) {
                Bundle bundle = new Bundle();
                ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(billingInfo);
                bundle.putBinder("userAddress", wrapper);
                intent.putExtras(bundle);
            }
            intent.putExtra("addressTypeID", AddressTypeEnum.BillingAddress.getAddressType());
            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.UserAddressList.getActivityRequestCode());
        }
    }

    /**
     * Copies the delivery address as billing info with the billing type; without a delivery
     * address the current billing info is only redrawn.
     */
    public void billingInfoUseDeliveryAddress(View v) {
        if (deliveryAddress != null) {
            billingInfo = deliveryAddress.cloneObject();
            billingInfo.addressTypeID = AddressTypeEnum.BillingAddress.getAddressType();
        }
        populateBillingInfo();
    }

    /**
     * Employees enter a voucher in a dialog for this supplier; others open the voucher list
     * limited to discount and loyalty vouchers, which closes on selection. Either way
     * populateVoucher redraws and recomputes.
     */
    public void selectVoucher(View v) {
        if (Util.isAuthenticated(this, null, true)) {
            if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                voucherInputDialog = VoucherInputDialog.newInstance();
                voucherInputDialog.organizationID = supplier.organizationID;
                voucherInputDialog.mListener = new OnAdapterItemChangedListener<Voucher>() {
                    @Override
                    public void onItemChanged(Voucher data, int position, boolean checked) {
                        // A null choice keeps the current voucher; the dialog closes either way.
                        if (data != null) {
                            voucher = data;
                            populateVoucher();
                        }

                        voucherInputDialog.dismiss();
                    }

                    @Override
                    public void onItemHighlight(Voucher data, int position, Voucher highlightedItem) {

                    }

                };
                voucherInputDialog.show(getSupportFragmentManager(), VOUCHER_INPUT_DIALOG);
            } else {
                Intent intent = new Intent(this, Vouchers.class);
                Bundle bundle = new Bundle();
                ObjectWrapperForBinder wrapper = new ObjectWrapperForBinder(voucher);
                bundle.putBinder("voucher", wrapper);
                intent.putExtras(bundle);
                intent.putExtra("organizationID", supplier.organizationID);
                intent.putExtra("hideVoucherCategorySelector", false);
                intent.putExtra("voucherCategoryIDs", new int[]{VoucherCategoryEnum.Discount.getVoucherCategory(), VoucherCategoryEnum.Loyalty.getVoucherCategory()});
                intent.putExtra("closeOnSelect", true);
                intent.putExtra("title", "");

                showProgress("", "Loading...");
                startActivityForResult(intent, ActivityRequestCode.VoucherSelect.getActivityRequestCode());
            }
        }
    }

    /**
     * Opens PaymentMethods with the current type, the mode, the supplier's types filtered for that
     * mode, the supplier and, when configured, the gateway id; a mode must be chosen first.
     */
    public void selectPaymentMethod(View view) {

        if (Util.isAuthenticated(this, null, true)) {
            if(this.operationMode == null){
                Toast.makeText(this, res.getString(R.string.operation_mode_select_an_operation_mode), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(this, PaymentMethods.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("paymentType", new ObjectWrapperForBinder(this.paymentType));
            intent.putExtras(bundle);
            intent.putExtra("operationMode", this.operationMode);
            intent.putExtra("paymentTypes", new Convert().toJSONElement(Util.getPaymentTypes(this.supplier.paymentTypes, this.operationMode)));
            if (this.supplier != null) {
                intent.putExtra("supplier", new Convert().toJSONElement(this.supplier, Supplier.class));
            }

            if (this.supplier.paymentSettings != null && this.supplier.paymentSettings.paymentGateway != null && this.supplier.paymentSettings.paymentGateway.paymentGatewayID != null)
                intent.putExtra("paymentGatewayID", this.supplier.paymentSettings.paymentGateway.paymentGatewayID);

            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.PaymentType.getActivityRequestCode());
        }
    }

    /**
     * Handles a payment radio: the existing PaymentType object is reused when it already has this
     * type and replaced otherwise, so card, wallet or room details survive reselecting the same
     * type. populatePaymentMethod then redraws.
     */
    public void onPaymentMethodClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.btn_room_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Room"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Room.getPaymentType();
                    this.paymentType.code = "room";
                    this.paymentType.title = "Room";
                    this.paymentType.isRequired = false;

                    // Employees enter room details in a dialog; others go to the payment method
                    // screen.
                    if (this.user != null && this.user.userType != null && Util.isEmployee(this.user.userType.userTypeID)) {
                        showRoomInfoInputDialog();
                    } else {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_wallet_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Wallet"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Wallet.getPaymentType();
                    this.paymentType.code = "wallet";
                    this.paymentType.title = "Wallet";
                    // Wallet and app payment are marked required for non-employees, who then pick
                    // the wallet or card on the payment method screen.
                    this.paymentType.isRequired = this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID);
                    // Employees skip the payment method screen
                    if (this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID)) {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_card_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Card"))
                        this.paymentType = new PaymentType();

                    // Card and cash need no further details, so no other screen opens.
                    this.paymentType.type = PaymentTypeEnum.Card.getPaymentType();
                    this.paymentType.code = "pos";
                    this.paymentType.title = "Card";
                    this.paymentType.isRequired = false;
                }
                break;
            case R.id.btn_app_card_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("App"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.App.getPaymentType();
                    this.paymentType.code = "card";
                    this.paymentType.title = "App";
                    this.paymentType.isRequired = this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID);

                    // Employees skip the payment method screen
                    if (this.user == null || this.user.userType == null || !Util.isEmployee(this.user.userType.userTypeID)) {
                        selectPaymentMethod(view);
                    }
                }
                break;
            case R.id.btn_cash_payment:
                if (checked) {
                    if (this.paymentType == null || this.paymentType != null && this.paymentType.type == null || this.paymentType != null && this.paymentType.type != null && !this.paymentType.type.equals("Cash"))
                        this.paymentType = new PaymentType();

                    this.paymentType.type = PaymentTypeEnum.Cash.getPaymentType();
                    this.paymentType.code = "cash";
                    this.paymentType.title = "Cash";
                    this.paymentType.isRequired = false;
                }
                break;
        }
        populatePaymentMethod();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // First tries to read a barcode scan result, and a MediaStorage result code carries
        // decoded text in its content extra. Scanned text wins; only without it is the result
        // dispatched by resultCode.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        this.user = this.session.getUser();

        String content = null;

        if (result != null && result.getContents() != null) {
            content = result.getContents();
        }

        if (resultCode == ActivityRequestCode.MediaStorage.getActivityRequestCode()) {
            if (intent.getExtras().getString("content") != null) {
                content = intent.getExtras().getString("content");
            } else {
                Toast.makeText(this, res.getString(R.string.read_with_camera), Toast.LENGTH_SHORT).show();
            }
        }

        if (content != null) {
            // Without a partner, the text is parsed as a location code and its department looked
            // up through getTableDetails.
            if (this.externalLocation == null || this.externalLocation != null && this.externalLocation.organization == null) {
                this.qrCode = Util.getQrCode(content);
                this.scannedQrCode = this.qrCode != null ? this.qrCode.cloneObject() : null;
                if (this.qrCode != null) {
                    showProgress("", "Loading...");
                    this.getTableDetails(this.qrCode.departmentID);

                }
            } else {
                // With a partner, qrCode falls back to the supplier itself and the scanned
                // department is resolved as a partner department.
                QRCode qrCode = Util.getQrCode(content);

                if (this.qrCode == null) {
                    this.qrCode = new QRCode();
                    this.qrCode.organizationID = this.supplier.organizationID;
                    this.qrCode.title = this.supplier.title;
                    this.qrCode.departmentID = this.supplier.organizationID;
                    this.qrCode.departmentTitle = this.supplier.title;
                }

                this.scannedQrCode = this.qrCode != null ? this.qrCode.cloneObject() : null;

                if (qrCode != null) {
                    showProgress("", "Loading...");
                    getPartnerDetails(qrCode.departmentID, true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            // Address lists answer with their address type: billing resumes pay when an order
            // exists, anything else becomes the delivery address.
            if (resultCode == ActivityRequestCode.UserAddressList.getActivityRequestCode()) {
                UserAddress userAddress = (UserAddress) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userAddress")).getData();

                Integer addressTypeID = intent.getIntExtra("addressTypeID", 0);

                if (addressTypeID.equals(AddressTypeEnum.BillingAddress.getAddressType())) {
                    if (this.orderRequest != null) {
                        this.billingInfo = userAddress;
                        pay(null);
                    }
                } else {
                    this.deliveryAddress = userAddress;
                    populateDeliveryAddress();
                }
            } else if (resultCode == ActivityRequestCode.PhoneValidation.getActivityRequestCode()) {
                // After phone or email validation, pay is retried.
                pay(null);
            } else if (resultCode == ActivityRequestCode.EmailValidation.getActivityRequestCode()) {
                pay(null);
            } else if (resultCode == ActivityRequestCode.UserContactList.getActivityRequestCode()) {
                // A chosen contact is saved to the session user and copied into the fields.
                UserContact userContact = (UserContact) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userContact")).getData();

                this.user.contactInfo = userContact;
                this.session.setUser(this.user);
                setContactInfo();
            } else if (resultCode == ActivityRequestCode.PaymentType.getActivityRequestCode()) {

                this.paymentType = (PaymentType) ((ObjectWrapperForBinder) intent.getExtras().getBinder("paymentType")).getData();

                populatePaymentMethod();
            } else if (resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()) {
                // After product options change, the basket is saved to the cache, reloaded for the
                // mode, validation messages are cleared and the order is recomputed.
                ProductSession.updateProductSession(this.getApplicationContext(), this.productList, this.supplier.organizationID, this.externalLocation != null && this.externalLocation.organization != null ? this.externalLocation.organization.organizationID : null, this.operationMode);

                if (this.operationMode != null && !this.operationMode.equals("")) {
                    ProductSession.checkCacheProductByOperationMode(this, this.supplier.organizationID, this.externalLocation != null && this.externalLocation.organization != null && this.externalLocation.organization.organizationID != null ? this.externalLocation.organization.organizationID : null, this.operationMode, new OnProductListChangedListener() {
                        @Override
                        public void onChanged() {
                        }

                        @Override
                        public void onChangeProductList(List prdList) {
                            productList.clear();
                            productList.addAll(prdList);
                            computeOrder();
                        }

                        @Override
                        public void onUpdateQuantity(int position, Float qty) {

                        }
                    });
                }

                this.validationMessages.clear();
                computeOrder();
            } else if (resultCode == ActivityRequestCode.Login.getActivityRequestCode()) {

                // After login a user-mode user gets contact info, an open-order check, the mode
                // restored and campaigns loaded.
                if (this.user != null && this.user.userType != null && Util.isUserMode(this.user.userType.userTypeID)) {
                    setContactInfo();
                    checkOpenedOrder(true);
                    setOperationMode();
                    getOrganizationCampaigns(this.supplier.organizationID);
                }

            } else if (resultCode == ActivityRequestCode.UserAddress.getActivityRequestCode()) {
                this.deliveryAddress = (UserAddress) ((ObjectWrapperForBinder) intent.getExtras().getBinder("userAddress")).getData();
                populateDeliveryAddress();
            } else if (resultCode == ActivityRequestCode.VoucherSelect.getActivityRequestCode()) {
                this.voucher = (Voucher) ((ObjectWrapperForBinder) intent.getExtras().getBinder("voucher")).getData();

                populateVoucher();
            } else if (resultCode == ActivityRequestCode.PaymentRedirect.getActivityRequestCode()) {
                // Payment redirect and review results end this screen.
                this.finish();
            } else if (resultCode == ActivityRequestCode.OrganizationReview.getActivityRequestCode()) {
                this.finish();
            } else if (resultCode == ActivityRequestCode.Rabat.getActivityRequestCode()) {
                computeOrder();
            }

        }
    }

    /**
     * Dialog for employees to enter room payment details; it gets the order and a clone of the
     * current payment type and returns a PaymentType that replaces the field.
     */
    private void showRoomInfoInputDialog() {
        roomInfoInputDialog = RoomInfoInputDialog.newInstance();
        roomInfoInputDialog.orderRequest = orderRequest;
        roomInfoInputDialog.selectedPaymentType = this.paymentType != null ? this.paymentType.cloneObject() : null;
        roomInfoInputDialog.mListener = new OnAdapterItemChangedListener<Object>() {
            @Override
            public void onItemChanged(Object item, int adapterPos, boolean block) {
                if (item != null) {
                    paymentType = (PaymentType) item;
                    populatePaymentMethod();

                }

                roomInfoInputDialog.dismiss();
            }

            @Override
            public void onItemHighlight(Object item, int adapterPos, Object extra) {
            }
        };

        roomInfoInputDialog.show(getSupportFragmentManager(), ROOM_INFO_INPUT_DIALOG);
    }

    /**
     * Shows the delivery address card and updates distance. No address, or one without a
     * userAddressID, is replaced by a copy of the profile's delivery address when the profile has
     * one.
     */
    private void populateDeliveryAddress() {

        LinearLayout llAddress = (LinearLayout) findViewById(R.id.ll_card);
        TextView tvAddressLine1 = (TextView) findViewById(R.id.tvAddressLine1);
        TextView tvAddressLine2 = (TextView) findViewById(R.id.tvAddressLine2);
        TextView tvAddressDetail = (TextView) findViewById(R.id.tvAddressDetail);
        TextView tvAddressTag = (TextView) findViewById(R.id.tv_delivery_address_tag);

        if (deliveryAddress == null || (deliveryAddress != null && deliveryAddress.userAddressID == null)) {
            if (this.user != null && this.user.deliveryAddress != null) {
                deliveryAddress = this.user.deliveryAddress.cloneObject();
            }
        }

        if (deliveryAddress != null) {

            tvAddressLine1.setText(deliveryAddress.getAddressLine1());
            tvAddressLine2.setText(deliveryAddress.getAddressLine2());

            tvAddressDetail.setText(deliveryAddress.detail != null ? deliveryAddress.detail : "");
            tvAddressTag.setText(deliveryAddress.tag != null ? deliveryAddress.tag : "");

            // computeGoogleDistance reports through distanceListener; meanwhile the labels show
            // the values the address holds now.
            if(supplier != null && supplier.location != null){
                deliveryAddress.computeGoogleDistance(this, supplier.location.getLatitude(), supplier.location.getLongitude()  ,distanceListener);
                tvDistance.setText(Util.formatKilometers(deliveryAddress.getDistance()));
                tvTimeCar.setText(Util.formatMinutes(deliveryAddress.getDrivingTime()));
            }



            // Each address line, detail and tag is hidden when its text is empty.
            if (tvAddressLine1.getText().toString().equals("")) {
                tvAddressLine1.setVisibility(View.GONE);
            } else {
                tvAddressLine1.setVisibility(View.VISIBLE);
            }

            if (tvAddressLine2.getText().toString().equals("")) {
                tvAddressLine2.setVisibility(View.GONE);
            } else {
                tvAddressLine2.setVisibility(View.VISIBLE);
            }

            if (tvAddressDetail.getText().toString().equals("")) {
                tvAddressDetail.setVisibility(View.GONE);
            } else {
                tvAddressDetail.setVisibility(View.VISIBLE);
            }

            if (tvAddressTag.getText().toString().equals("")) {
                tvAddressTag.setVisibility(View.GONE);
            } else {
                tvAddressTag.setVisibility(View.VISIBLE);
            }

            if(deliveryAddress.getDistance() == 0.0f)
                tvDistance.setVisibility(View.GONE);
            else
                tvDistance.setVisibility(View.VISIBLE);


            if(deliveryAddress.getDrivingTime() == 0)
                tvTimeCar.setVisibility(View.GONE);
            else
                tvTimeCar.setVisibility(View.VISIBLE);




            llAddress.setVisibility(View.VISIBLE);
        } else {
            llAddress.setVisibility(View.GONE);
        }

        // Check point and distance follow the address; the recompute is skipped while the adapter
        // does not exist yet, as during onCreate.
        checkLocation = deliveryAddress != null ? deliveryAddress.location : null;
        if (this.checkLocation != null &&
                this.supplier != null &&
                this.supplier.getGeographicLocation() != null) {

            Float geoDistance = this.geographicDistance = this.checkLocation.getDistance(this.supplier.location.getLatitude(), this.supplier.location.getLongitude());

            if (this.mWishListAdapter != null) {
                this.mWishListAdapter.geographicDistance = geoDistance;
                this.computeOrder();
            }
        }
    }

    /**
     * Redraws the voucher card, then recomputes so the server applies or drops the voucher.
     */
    private void populateVoucher() {
        fillVoucher();
        this.computeOrder();
    }

    /**
     * Voucher card: title and category when present; the discount shows as amount with symbol or
     * currency code, or as value with a percent sign for percent vouchers, leaving the old text
     * when neither applies.
     */
    private void fillVoucher() {
        if (voucher != null) {
            // Populate voucher data in their respective controls
            tv_voucher_title.setText(voucher.title != null ? voucher.title : "");
            int visibility = voucher.title != null ? View.VISIBLE : View.GONE;
            tv_voucher_title.setVisibility(visibility);

            tv_voucher_type.setText(voucher.voucherCategory != null && voucher.voucherCategory.title != null ? voucher.voucherCategory.title : "");
            visibility = voucher.voucherCategory != null && voucher.voucherCategory.title != null ? View.VISIBLE : View.GONE;
            tv_voucher_type.setVisibility(visibility);

            if (voucher.amount != null)
                tv_voucher_discount.setText(String.format("%s %s", voucher.amount.toString(), voucher.symbol != null ? voucher.symbol : voucher.currency != null ? voucher.currency.code : ""));
            else if (voucher.valueType != null && voucher.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType()))
                tv_voucher_discount.setText(voucher.value + "%");

            // Logo from the voucher, else from its first organization, else the restaurant
            // drawable.
            if (voucher.logo != null && !voucher.logo.equals("")) {
                Picasso.get().load(voucher.logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(iv_voucher_logo);
            } else if (voucher.organizations != null && voucher.organizations.size() > 0 && voucher.organizations.get(0).logo != null) {
                Picasso.get().load(voucher.organizations.get(0).logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(iv_voucher_logo);
            } else {
                Picasso.get().load(R.drawable.restaurant).into(iv_voucher_logo);
            }
            ll_voucher.setVisibility(View.VISIBLE);
        } else
            ll_voucher.setVisibility(View.GONE);
    }

    /**
     * Syncs the payment radios and detail cards with paymentType. All radios are cleared first; a
     * type matching no case checks the cash button.
     */
    private void populatePaymentMethod() {
        LinearLayout ll_card_info = (LinearLayout) findViewById(R.id.ll_card_info);
        LinearLayout ll_wallet = (LinearLayout) findViewById(R.id.ll_wallet);
        LinearLayout ll_room_info = findViewById(R.id.ll_room_data);
        TextView tvCardNo = (TextView) findViewById(R.id.tvCardNo);
        TextView tvCardHolder = (TextView) findViewById(R.id.tvCardHolder);
        ImageView ivCardLogo = (ImageView) findViewById(R.id.ivCardLogo);
        TextView tvCardExpiry = (TextView) findViewById(R.id.tvCardExpiry);
        TextView tvWallet = (TextView) findViewById(R.id.tvWallet);
        ImageView ivWalletLogo = (ImageView) findViewById(R.id.ivWalletLogo);
        TextView tvClientName = findViewById(R.id.tvRoom_contactPerson);
        TextView tvRoomNo = findViewById(R.id.tvRoom_roomNo);

        //Align payment method
        btn_cash_payment.setChecked(false);
        btn_card_payment.setChecked(false);
        btn_room_payment.setChecked(false);
        btn_wallet_payment.setChecked(false);
        btn_app_card_payment.setChecked(false);
        rg_payment_methods.clearCheck();
        if (paymentType != null) {
            ll_paymentMethod.setVisibility(View.VISIBLE);
            //Align payment method
            switch (paymentType.type) {
                case "Card":
                    btn_card_payment.setChecked(true);
                    break;
                case "Cash":
                    btn_cash_payment.setChecked(true);
                    break;
                case "Wallet":
                    btn_wallet_payment.setChecked(true);
                    break;
                case "App":
                    btn_app_card_payment.setChecked(true);
                    break;
                case "Room":
                    btn_room_payment.setChecked(true);
                    break;
                default:
                    btn_cash_payment.setChecked(true);
                    break;
            }
            // The card block shows for app payment with a card; empty card fields are hidden.
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && paymentType.card != null) {
                ll_card_info.setVisibility(View.VISIBLE);
                tvCardNo.setText(paymentType.card.number != null ? paymentType.card.number : "");
                tvCardHolder.setText(paymentType.card.holder != null ? paymentType.card.holder : "");
                tvCardExpiry.setText(paymentType.card.expiry != null ? paymentType.card.expiry : "");

                if (paymentType.card.logo != null && !paymentType.card.logo.equals("")) {
                    ivCardLogo.setVisibility(View.VISIBLE);
                    Picasso.get().load(paymentType.card.logo).fit().centerCrop().error(R.drawable.ic_card).into(ivCardLogo);
                } else
                    ivCardLogo.setVisibility(View.GONE);

                if (tvCardNo.getText().toString().equals(""))
                    tvCardNo.setVisibility(View.GONE);
                else
                    tvCardNo.setVisibility(View.VISIBLE);

                if (tvCardHolder.getText().toString().equals(""))
                    tvCardHolder.setVisibility(View.GONE);
                else
                    tvCardHolder.setVisibility(View.VISIBLE);

                if (tvCardExpiry.getText().toString().equals(""))
                    tvCardExpiry.setVisibility(View.GONE);
                else
                    tvCardExpiry.setVisibility(View.VISIBLE);
            } else {
                ll_card_info.setVisibility(View.GONE);
            }
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()) && paymentType.walletObj != null) {
                ll_wallet.setVisibility(View.VISIBLE);
                tvWallet.setText(paymentType.walletObj != null && paymentType.walletObj.currencyCode != null ? paymentType.walletObj.currencyCode : "");
                // The wallet logo URL is built from the server URL and the lowercased currency
                // code, falling back to a drawable on error.
                if (paymentType.walletObj != null && paymentType.walletObj.currencyCode != null && !paymentType.walletObj.currencyCode.equals(""))
                    Picasso.get().load(String.format("%simages/currency/64x64/%s.png", res.getString(R.string.ServerURL), paymentType.walletObj.currencyCode.toLowerCase())).fit().centerCrop().error(R.drawable.walletpayment).into(ivWalletLogo);
            } else
                ll_wallet.setVisibility(View.GONE);
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()) && paymentType.room != null) {
                ll_room_info.setVisibility(View.VISIBLE);
                tvClientName.setText(paymentType.room.client);
                tvRoomNo.setText(paymentType.room.number);
            } else
                ll_room_info.setVisibility(View.GONE);
            // Billing info visibility depends on the payment type, so it is refreshed here.
            displayBillingInfo();
        } else {
            ll_paymentMethod.setVisibility(View.GONE);
        }
    }

    private void displayBillingInfo() {
        // Billing info is only handled for users that are not employees
        if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
            // Billing info is shown when paying in the app and the payment gateway in the supplier settings requires a billing address
            ll_billing_info.setVisibility(View.GONE);
            tv_billing_info_use_delivery_address.setVisibility(View.GONE);
            if (paymentType != null && paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && supplier != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.requiredFields != null && supplier.paymentSettings.paymentGateway.requiredFields.size() > 0 && ll_paymentMethod.isShown()) {
                if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Billing address")) {
                    ll_billing_info.setVisibility(View.VISIBLE);
                    // The shortcut to reuse the delivery address appears only while the delivery
                    // panel is shown.
                    if (ll_delivery_info.isShown())
                        tv_billing_info_use_delivery_address.setVisibility(View.VISIBLE);
                    populateBillingInfo();
                }
            }
        }
    }

    private void populateBillingInfo() {
        if (billingInfo == null || billingInfo.userAddressID == null) {// If there is a billing info in the user profile then use that billing info, else copy the delivery address as billing info and change the address type to billing address type
            if (user != null && user.billingInfo != null)
                billingInfo = user.billingInfo.cloneObject();
        }
        if (billingInfo == null || billingInfo.userAddressID == null) {// If there is a billing info in the user profile then use that billing info, else copy the delivery address as billing info and change the address type to billing address type
            if (deliveryAddress != null) {
                billingInfo = deliveryAddress.cloneObject();
                billingInfo.addressTypeID = AddressTypeEnum.BillingAddress.getAddressType();
            }
        }
        // Address lines and tag are hidden when empty; without billing info the card is hidden.
        if (billingInfo != null) {
            ll_billing_info_card.setVisibility(View.VISIBLE);
            tv_billing_info_address_line_1.setText(billingInfo.getAddressLine1());
            tv_billing_info_address_line_2.setText(billingInfo.getAddressLine2());
            tv_billing_info_address_tag.setText(billingInfo.tag != null ? billingInfo.tag : "");
            if (tv_billing_info_address_line_1.getText().toString().equals(""))
                tv_billing_info_address_line_1.setVisibility(View.GONE);
            else

                tv_billing_info_address_line_1.setVisibility(View.VISIBLE);
            if (tv_billing_info_address_line_2.getText().toString().equals(""))
                tv_billing_info_address_line_2.setVisibility(View.GONE);
            else
                tv_billing_info_address_line_2.setVisibility(View.VISIBLE);
            if (tv_billing_info_address_tag.getText().toString().equals(""))
                tv_billing_info_address_tag.setVisibility(View.GONE);
            else
                tv_billing_info_address_tag.setVisibility(View.VISIBLE);
        } else
            ll_billing_info_card.setVisibility(View.GONE);
    }

    private void populateOrderRequest(boolean isPopulateOperationMode) {
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {// An existing order request defines the organization, department and operation mode
            btn_scan_qr_code.setVisibility(View.GONE);
            // Keep a copy of the current qr code
            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            // qrCode is rebuilt from the order's department and organization, and its mode becomes
            // the single allowed mode, shown and restored right away.
            qrCode = new QRCode();
            qrCode.departmentID = orderRequest.department != null ? orderRequest.department.organizationID : null;
            qrCode.departmentTitle = orderRequest.department != null ? orderRequest.department.title : null;
            qrCode.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
            qrCode.title = orderRequest.organization != null ? orderRequest.organization.title : null;
            if (orderRequest.operationMode != null) {
                operationMode = orderRequest.operationMode;
                qrCode.operationMode = new ArrayList<>();
                qrCode.operationMode.add(operationMode);
                scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
                setOperationMode();
            } else {
                scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
            }
        } else if (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)) {
            if (supplier != null) {
                if (supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.value != null && (qrCode == null || qrCode.organizationID == null || (qrCode != null && qrCode.organizationID != null && (!qrCode.organizationID.equals(supplier.organizationID) || qrCode.operationMode == null)))) {
                    // Build the qr code from the supplier when it is missing, belongs to another organization or has no operation modes
                    if (qrCode == null)
                        qrCode = new QRCode();
                    qrCode.departmentID = supplier.organizationID;
                    qrCode.organizationID = supplier.organizationID;
                    qrCode.title = supplier.title;
                    qrCode.operationMode = new ArrayList<>();
                    // With a partner settlement, the supplier modes are narrowed through
                    // Util.getIntersectedOperationModes; otherwise all supplier modes are offered.
                    if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.partnership != null && externalLocation.organization.partnership.settlement != null && externalLocation.organization.partnership.settlement.operationModes != null)
                        qrCode.operationMode.addAll(Util.getIntersectedOperationModes(externalLocation.organization.partnership.settlement.operationModes, supplier.properties.operationMode.value));
                    else
                        qrCode.operationMode.addAll(supplier.properties.operationMode.value);
                }
            }
        }
        // Header and mode buttons are refreshed and the loading indicator dismissed on every path.
        populateOrganizationInfo();
        if (isPopulateOperationMode)
            setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
        dismissProgress();
    }

    /**
     * Organization title from qrCode or else the supplier; the department title shows only when it
     * differs from the organization title.
     */
    private void populateOrganizationInfo() {
        if (qrCode != null && qrCode.title != null)
            tv_organization_title.setText(qrCode.title);
        else if (supplier != null)
            tv_organization_title.setText(supplier.title);
        if (qrCode != null && qrCode.departmentTitle != null && (qrCode.title == null || !qrCode.departmentTitle.equals(qrCode.title))) {
            tv_department_title.setVisibility(View.VISIBLE);
            tv_department_title.setText(qrCode.departmentTitle);
        } else
            tv_department_title.setVisibility(View.GONE);
    }

    /**
     * Shows one radio per allowed mode while the mode selector is visible, then restores the
     * chosen mode or picks the only allowed one, e.g. [Delivery] with no mode chosen selects
     * Delivery and applies it.
     */
    private void setOperationModeVisibility(List<String> operationModes) {
        btn_dinein.setVisibility(View.GONE);
        btn_pickup.setVisibility(View.GONE);
        btn_delivery.setVisibility(View.GONE);
        btn_room_service.setVisibility(View.GONE);
        btn_minibar.setVisibility(View.GONE);
        btn_pool_beach.setVisibility(View.GONE);
        btn_pre_order.setVisibility(View.GONE);
        btn_office.setVisibility(View.GONE);
        btn_accommodation.setVisibility(View.GONE);
        btn_subscription.setVisibility(View.GONE);
        if (rlRadioButton.getVisibility() == View.VISIBLE) {
            if (operationModes != null && operationModes.size() > 0) {
                // The loop variable shadows the field of the same name; the checks after the loop
                // read the field.
                for (String operationMode : operationModes) {
                    if (operationMode.equals(OperationModeEnum.Order.getOperationsMode()))
                        btn_dinein.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Pickup.getOperationsMode()))
                        btn_pickup.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()))
                        btn_delivery.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.RoomService.getOperationsMode()))
                        btn_room_service.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Minibar.getOperationsMode()))
                        btn_minibar.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.PoolBeach.getOperationsMode()))
                        btn_pool_beach.setVisibility(View.VISIBLE);
                    else if (orderRequest != null && orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()) && operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()))// Pre order is only shown when the order request itself is a pre order
                        btn_pre_order.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Office.getOperationsMode()))
                        btn_office.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Accommodation.getOperationsMode()))
                        btn_accommodation.setVisibility(View.VISIBLE);
                    else if (operationMode.equals(OperationModeEnum.Subscription.getOperationsMode()))
                        btn_subscription.setVisibility(View.VISIBLE);
                }
                if (operationMode != null && !operationMode.equals(""))
                    setOperationMode();
                else if (operationModes.size() == 1) {
                    operationMode = operationModes.get(0);
                    setOperationMode();
                }
            }
        }
    }

    /**
     * Handler for the pay button on an open order: validates, copies payment type and voucher into
     * the order and picks the route from the order's dueAmount and payment type; a type matching
     * no route only dismisses the progress.
     */
    public void pay(View view) {
        if(!validateOrder())
            return;
        showProgress("","Loading...");
        orderRequest.paymentType = paymentType;
        orderRequest.voucher = voucher;
        // Zero due finishes through UpdateOrder; a positive due with app or wallet payment checks
        // the phone before initializing the payment.
        if (orderRequest.dueAmount == 0f) {// Nothing is due
            finalizeOrder();
        } else if (orderRequest.dueAmount > 0 && orderRequest.paymentType != null && (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()))) {// The order has due amount and is paid in the app or with the wallet
            if (!ApiHandler.isPhoneValid(this, null)) {
                dismissProgress();
                return;
            }
            initializePayment(orderRequest.articleOrderRequestID);
        } else if (orderRequest.paymentType != null && (orderRequest.paymentType.type.equals(PaymentTypeEnum.Cash.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Card.getPaymentType()) || orderRequest.paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()))) {// The order is paid to the waiter
            waiterPayment();
        } else {
            dismissProgress();
        }
    }

    public void onBasketClicked(View view) {
        finish();
    }

    public void onInviteClicked(View view) {
        // Inviting needs an order that already exists on the server.
        if (orderRequest != null && orderRequest.articleOrderRequestID != null) {
            inviteUserToJoin(orderRequest.articleOrderRequestID);
        }
    }

    /**
     * Fills the create-only fields: timestamp, products, details, due date (now when unset) and
     * its UTC form, profile contact for user-mode users without contact, and the partner location
     * when one is set.
     */
    private void prepareDataToCreateOrder() {
        orderRequest.timeStamp = new Date();
        orderRequest.articleOrderRequestDetails = productList;
        orderRequest.detail = etDetails.getText().toString();
        if (orderRequest.dueDate == null) {
            orderRequest.dueDate = Calendar.getInstance().getTime();
        }
        if (orderRequest.dueDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(orderRequest.dueDate);
            orderRequest.dueTimeStamp = Util.dateToUTC(calendar.getTime());
        } else {
            orderRequest.dueTimeStamp = Util.dateToUTC(Calendar.getInstance().getTime());
        }
        if (orderRequest.contactInfo == null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
            orderRequest.contactInfo = user.getContactInfo(false);
        }

        if (externalLocation != null && externalLocation.organization != null) {
            orderRequest.externalLocation = externalLocation;
        }
    }

    /**
     * Posts the order to CreateOrder and then follows the payment route the response calls for.
     */
    private void createOrder() {
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient Client = new RetrofitClient();
        ProductClient service = Client.getClient(this).create(ProductClient.class);

        prepareDataToCreateOrder();

        Convert<OrderRequest> convert = new Convert<>();
        convert.toJSON(orderRequest);
        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = service.CreateOrder(headers, orderRequest);
        call.enqueue(new retrofit2.Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, final Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    // The created order replaces the local one and is reported to analytics;
                    // user-mode users get the order's addresses and contact saved to their
                    // profile.
                    orderRequest = response.body().payload;

                    FirebaseAnalyticsUtil.purchaseProducts(cxt, orderRequest, productList);
                    if (orderRequest != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        if (orderRequest.deliveryAddress != null) {
                            user.deliveryAddress = orderRequest.deliveryAddress;
                        }
                        if (orderRequest.billingInfo != null) {
                            user.billingInfo = orderRequest.billingInfo;
                        }
                        if (orderRequest.contactInfo != null) {
                            user.contactInfo = orderRequest.contactInfo;
                        }
                        session.setUser(user);
                    }

                    // Done with no payment step when a non-employee chose no payment type or
                    // nothing is due; user-mode users see the server dialog with the cache
                    // cleared, and every button or dismissal closes.
                    if ((orderRequest.paymentType == null && (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)))
                            || !(orderRequest.dueAmount > 0)) {
                        dismissProgress();
                        if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                            clearCache();
                            showNotificationDialog(response.body().dialog.title,
                                    response.body().dialog.message,
                                    response.body().dialog.image,
                                    response.body().dialog.gallery,
                                    response.body().dialog.positiveButton,
                                    response.body().dialog.neutralButton,
                                    response.body().dialog.negativeButton, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();

                                    }, (dialog) -> {
                                        dialog.dismiss();
                                        closeOrder();

                                    });
                        } else {
                            closeOrder();
                        }

                    } else if ((orderRequest.paymentType != null
                            && (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())
                            || orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())))
                            && (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID))) {

                        // the order ID is handed over to the payment flow and cleared on the local order
                        Integer orderID = orderRequest.articleOrderRequestID;
                        // With the id cleared, a later order tap goes through createOrder again,
                        // because order creates whenever the id is null.
                        orderRequest.articleOrderRequestID = null;

                        initializePayment(orderID);
                    } else {
                        // Remaining cases, such as employees or cash, card and room: user-mode
                        // users see the dialog and close; other users with a dialog get the
                        // payment input dialog; no dialog closes.
                        dismissProgress();
                        if (response.body() != null && response.body().dialog != null) {
                            if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                                clearCache();
                                showNotificationDialog(response.body().dialog.title,
                                        response.body().dialog.message,
                                        response.body().dialog.image,
                                        response.body().dialog.gallery,
                                        response.body().dialog.positiveButton,
                                        response.body().dialog.neutralButton,
                                        response.body().dialog.negativeButton, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        });

                            } else {
                                payOrder(false);

                            }

                        } else {
                            closeOrder();
                        }
                    }

                } else {
                    // Error bodies: a dialog in the error JSON is shown, and a 409 error naming an
                    // order offers to request joining it; otherwise a retry dialog appears, whose
                    // close button opens KYC for a 501 error.
                    if (response.errorBody() != null) {
                        dismissProgress();
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        boolean isAuthenticated = ApiHandler.isAuthenticated(obj, OperationMode.this);
                        if (isAuthenticated) {
                            if (obj.optJSONObject("dialog") != null) {
                                JSONObject jsonDialog = obj.optJSONObject("dialog");
                                if (jsonDialog != null) {
                                    Convert<CustomDialog> convert = new Convert<>();
                                    CustomDialog customDialog = convert.fromJSON(jsonDialog.toString(), CustomDialog.class);
                                    if (customDialog != null) {
                                        showNotificationDialog(customDialog.title,
                                                customDialog.message,
                                                customDialog.image,
                                                customDialog.gallery,
                                                customDialog.positiveButton,
                                                customDialog.neutralButton,
                                                customDialog.negativeButton, (dialog, which) -> {
                                                    dialog.dismiss();
                                                    if (obj.optInt("error", 0) == 409 && obj.optInt("articleOrderRequestID", 0) != 0) {
                                                        requestPermissionToJoin(obj.optInt("articleOrderRequestID", 0));
                                                    }
                                                }, (dialog, which) -> {
                                                    dialog.dismiss();
                                                }, (dialog, which) -> {
                                                    dialog.dismiss();
                                                });
                                    }
                                }

                            } else {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                        .setTitle("Info")
                                        .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            createOrder();
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (obj != null && obj.optInt("error", 0) == 501) {
                                                ApiHandler.displayKyc(OperationMode.this, null);
                                            }

                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialog = builder.create();
                                if (cxt instanceof Activity) {
                                    Activity activity = (Activity) cxt;
                                    if (activity != null && !activity.isFinishing()) {
                                        alertDialog.show();
                                    }
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            createOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog = builder.create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Loads this organization's campaigns with the base header and the current UTC time in seconds
     * (milliseconds divided by 1000); they are stored on the supplier and in the session.
     */
    private void getOrganizationCampaigns(Integer organizationID) {
        RetrofitClient Client = new RetrofitClient();
        SupplierClient service = Client.getClient(OperationMode.this).create(SupplierClient.class);
        Call<List<OrganizationCampaign>> call = service.GetOrganizationCampaigns(ApiHandler.getBaseHeader(OperationMode.this),
                organizationID,
                null,
                true,
                Util.dateAsUTC(new Date()).getTime()/1000);
        call.enqueue(new retrofit2.Callback<List<OrganizationCampaign>>() {
            @Override
            public void onResponse(Call<List<OrganizationCampaign>> call, Response<List<OrganizationCampaign>> response) {
                setNetworkConnectivity(true);
                if (response.isSuccessful() && response.body() != null) {
                    if (supplier != null) {
                        supplier.organizationCampaigns = response.body();
                        session.setSupplier(supplier);
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        Toast.makeText(OperationMode.this, obj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OrganizationCampaign>> call, Throwable t) {
                // No connectivity updates the network flag; other failures show a toast.
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    Toast.makeText(OperationMode.this, res.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Payment input dialog for an order created without a payment step. An OrderRequest reply
     * recomputes while money is due or closes; any other reply is a payment QR code to show; a
     * null reply closes the dialog; a highlight closes the order.
     */
    public void payOrder(boolean isFinalStatus) {
        orderRequestPaymentInputDialog = OrderRequestPaymentInputDialog.newInstance();
        orderRequestPaymentInputDialog.orderRequest = orderRequest;
        orderRequestPaymentInputDialog.isFinalStatus = isFinalStatus;
        orderRequestPaymentInputDialog.negativeButtonText = "Skip";
        orderRequestPaymentInputDialog.mListener = new OnAdapterItemChangedListener<Object>() {
            @Override
            public void onItemChanged(Object item, int actionType, boolean isMyList) {
                if (item != null) {
                    if (item instanceof OrderRequest) {
                        if (((OrderRequest) item).dueAmount > 0) {
                            computeOrder();
                        } else {
                            closeOrder();
                        }
                    } else {
                        showPaymentQrCode((PaymentQrCode) item);
                    }

                } else {
                    orderRequestPaymentInputDialog.dismiss();
                }

            }

            @Override
            public void onItemHighlight(Object item, int placeInList, Object object) {
                if (item != null) {
                    closeOrder();
                }

            }
        };
        orderRequestPaymentInputDialog.show(getSupportFragmentManager(), ORDER_REQUEST_PAYMENT_INPUT_DIALOG);
    }

    /**
     * Shows a payment QR code; its listener ignores every event.
     */
    public void showPaymentQrCode(PaymentQrCode paymentQrCode) {
        qrCodePaymentInputDialog = QrCodePaymentInputDialog.newInstance();
        qrCodePaymentInputDialog.paymentQrCode = paymentQrCode;
        qrCodePaymentInputDialog.mListener = new OnAdapterItemChangedListener<Boolean>() {
            @Override
            public void onItemChanged(Boolean item, int actionType, boolean isMyList) {
            }

            @Override
            public void onItemHighlight(Boolean item, int placeInList, Boolean object) {
            }
        };
        qrCodePaymentInputDialog.show(getSupportFragmentManager(), QRCODE_PAYMENT_INPUT_DIALOG);
    }

    /**
     * Shapes orderRequest for AddArticlesFull: creates it from the id when absent, fills mode and
     * organization when missing, sets the products and a due date of now.
     */
    private void prepareDataToAddArticles() {
        if (orderRequest == null && articleOrderRequestID != null) {
            orderRequest = new OrderRequest();
            orderRequest.articleOrderRequestID = articleOrderRequestID;
        }
        if (orderRequest.operationMode == null && operationMode != null) {
            orderRequest.operationMode = operationMode;
        }
        if (orderRequest.organization == null || orderRequest.organization.organizationID == null) {
            if (supplier != null) {
                orderRequest.organization = supplier;
            }
        }
        orderRequest.articleOrderRequestDetails = productList;
        orderRequest.dueDate = Calendar.getInstance().getTime();
    }

    /**
     * Sends the new lines to AddArticlesFull; success closes the screen and errors offer a retry.
     */
    private void addArticles() {
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient Client = new RetrofitClient();
        ProductClient service = Client.getClient(OperationMode.this).create(ProductClient.class);
        prepareDataToAddArticles();
        Call<BaseResponse<OrderRequest>> call = service.AddArticlesFull(headers, orderRequest);
        call.enqueue(new retrofit2.Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, final Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    closeOrder();

                } else {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        boolean isAuthenticated = ApiHandler.isAuthenticated(obj, OperationMode.this);
                        if (isAuthenticated) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        addArticles();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) ->
                                            dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialog = builder.create();
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            addArticles();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog = builder.create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Initialize the payment, then pay by card, through PaymentRedirect or by wallet
     *
     * @param orderID the article order request id
     */
    public void initializePayment(
            Integer orderID
    ) {

        showProgress("", "Loading...");
        // Uses its own Retrofit instance built from the ApiURL string with a Gson converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        ProductClient client = retrofit.create(ProductClient.class);

        // The payment covers the order's whole dueAmount; the user id is added in the personal
        // view.
        PaymentOrder paymentOrder = new PaymentOrder();

        paymentOrder.articleOrderRequestID = orderID;
        paymentOrder.paymentMethod = orderRequest.paymentType;
        paymentOrder.deliveryAddress = orderRequest.deliveryAddress;
        paymentOrder.billingInfo = billingInfo;
        paymentOrder.voucher = orderRequest.voucher;
        paymentOrder.total = orderRequest.dueAmount;

        paymentOrder.organizationID =
                (orderRequest.organization != null && orderRequest.organization.organizationID != null
                        ? orderRequest.organization.organizationID :
                        null);
        if (orderDetailView != null && orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView())) {
            paymentOrder.userID = user.userID;
        }

        // For app payments by non-employees, gateway required fields are checked in turn: billing
        // address with a userAddressID, then a valid phone, then email; the first miss stops here.
        if ((user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID))
                && orderRequest != null
                && orderRequest.paymentType != null
                && orderRequest.paymentType.type != null
                && orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())
                && supplier.paymentSettings != null
                && supplier.paymentSettings.paymentGateway != null
                && supplier.paymentSettings.paymentGateway.requiredFields != null
                && supplier.paymentSettings.paymentGateway.requiredFields.size() > 0
        ) {
            if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Billing address") && (paymentOrder.billingInfo == null || paymentOrder.billingInfo.userAddressID == null)) {
                dismissProgress();
                ll_billing_info.setVisibility(View.VISIBLE);
                Toast.makeText(OperationMode.this,
                        res.getString(R.string.operation_mode_billing_info_mandatory),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Phone") && !ApiHandler.isPhoneValid(OperationMode.this, null)) {
                dismissProgress();
                return;
            } else if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Email") && !ApiHandler.isEmailValid(OperationMode.this, null)) {
                dismissProgress();
                return;
            }
        }


        new Convert<PaymentOrder>().toJSON(paymentOrder);
        Call<BaseResponse<PayLoad>> processorCall = client.InitializePayment(headers, paymentOrder);
        processorCall.enqueue(new Callback<BaseResponse<PayLoad>>() {
            @Override
            public void onResponse(Call<BaseResponse<PayLoad>> call, Response<BaseResponse<PayLoad>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    // App payment opens PaymentRedirect when there is no stored card id or the
                    // gateway's recurring mode is Client; otherwise the stored card is charged by
                    // payWithCard.
                    if (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())) {
                        //Go to PaymentRedirect if there is no payment card or the gateway's recurring mode is "Client"
                        if (orderRequest.paymentType.card.cardID == null || orderRequest.paymentType.card.cardID.equals("") ||
                                (orderRequest.paymentType.card.cardID != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.recurringMode != null && supplier.paymentSettings.paymentGateway.recurringMode.equals("Client")
                                )
                        ) {
                            dismissProgress();
                            Intent paymentRedirect = new Intent(getApplicationContext(), PaymentRedirect.class);

                            paymentRedirect.putExtra("articleOrderID", response.body().payload.articleOrderID);
                            paymentRedirect.putExtra("enrollCard", orderRequest.paymentType.card.enrollCard);
                            Bundle bundleSupplier = new Bundle();
                            bundleSupplier.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                            if (externalLocation != null && externalLocation.organization != null) {
                                bundleSupplier.putBinder("partner", new ObjectWrapperForBinder(externalLocation.organization));
                            }
                            if (orderRequest.paymentType.card != null && orderRequest.paymentType.card.cardID != null) {
                                paymentRedirect.putExtra("cardID", orderRequest.paymentType.card.cardID);
                            }
                            paymentRedirect.putExtras(bundleSupplier);
                            startActivityForResult(paymentRedirect, ActivityRequestCode.PaymentRedirect.getActivityRequestCode());
                        }

                        //Pay with a card stored in user profile
                        else {
                            payWithCard(response.body().payload.articleOrderID, orderRequest.paymentType.card.cardID);
                        }

                    } else if (orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                        // Wallet payment goes to payWithWallet with the order id from the
                        // response.
                        payWithWallet(response.body().payload.articleOrderID);
                    }
                } else if (response.errorBody() != null) {
                    // An authenticated error shows a retry dialog; closing it after a 501 error
                    // opens KYC.
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            initializePayment(orderID);
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();

                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<PayLoad>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    initializePayment(
                                            orderID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();

                    }
                }
            }
        });
    }

    /**
     * Payment with a card stored in user profile
     */
    public void payWithCard(
            String articleOrderID,
            String cardID
    ) {
        // Charges the stored card through PaymentProcessorPay with the supplier's gateway id;
        // success closes the order, after the server dialog when one is sent.
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        final PaymentProcessorInitializeRequest paymentProcessorInitializeRequest = new PaymentProcessorInitializeRequest();
        paymentProcessorInitializeRequest.articleOrderID = articleOrderID;
        paymentProcessorInitializeRequest.cardID = cardID;
        paymentProcessorInitializeRequest.paymentGatewayID = supplier.paymentSettings.paymentGateway.paymentGatewayID;

        ProductClient client = retrofit.create(ProductClient.class);
        new Gson().toJson(paymentProcessorInitializeRequest);

        Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> processorCall = client.PaymentProcessorPay(headers, paymentProcessorInitializeRequest);
        processorCall.enqueue(new Callback<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call, Response<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().dialog != null) {
                        showNotificationDialog(
                                response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                dialog -> {
                                    dialog.dismiss();
                                    closeOrder();
                                }
                        );
                    } else {
                        closeOrder();
                    }

                } else if (response.errorBody() != null) {
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            payWithCard(
                                                    articleOrderID,
                                                    cardID
                                            );
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();

                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    payWithCard(
                                            articleOrderID,
                                            cardID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();

                    }
                }
            }


        });
    }

    /**
     * Payment with wallet
     */
    public void payWithWallet(
            String articleOrderID
    ) {
        // Pays with the wallet through WalletPayment; only user-mode users see the server dialog,
        // and each success path closes the order.
        showProgress("", "Loading...");


        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        final WalletPaymentRequest walletPaymentRequest = new WalletPaymentRequest();
        walletPaymentRequest.articleOrderID = articleOrderID;

        new RetrofitClient();

        Retrofit retrofit = RetrofitClient.getClient(this, 60, 60, 60);
        ProductClient client = retrofit.create(ProductClient.class);

        new Convert<WalletPaymentRequest>().toJSON(walletPaymentRequest);

        Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> processorCall = client.WalletPayment(headers, walletPaymentRequest);
        processorCall.enqueue(new Callback<BaseDialogResponse<WalletPaymentResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call, Response<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        showNotificationDialog(
                                response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                dialog -> {
                                    dialog.dismiss();
                                    closeOrder();
                                }
                        );
                    } else {
                        closeOrder();
                    }

                } else if (response.errorBody() != null) {
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            payWithWallet(
                                                    articleOrderID
                                            );
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    payWithWallet(
                                            articleOrderID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();

                    }
                }
            }


        });
    }

    /**
     * Resolves a scanned department id with GetBranch and updates qrCode from the branch; a null
     * id does nothing.
     */
    private void getTableDetails(Integer tableID) {
        if (tableID == null) {
            return;
        }

        RetrofitClient rcli = new RetrofitClient();
        SupplierClient client = rcli.getClient(this).create(SupplierClient.class);
        Map<String, String> requestHeaders = ApiHandler.getBaseHeader(this);
        // Prefer the host user's token, falling back to the session user
        if (session != null) {
            User user = session.getHostUser();
            if (user == null) {
                user = session.getUser();
            }
            if (user != null) {
                if (user.token != null && !user.token.equals("")) {
                    requestHeaders.put("x-access-token", user.token);
                }
            }
        }
        client.GetBranch(requestHeaders, tableID, appOrganizationID).enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {
                if (response.body() == null || !response.isSuccessful() || response.body().payload == null) {
                    if (response.errorBody() != null) {
                        final JSONObject jsonError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonError, OperationMode.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(OperationMode.this)
                                    .setTitle("Info")
                                    .setMessage(jsonError.optString("message", OperationMode.this.getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        getTableDetails(tableID);
                                    }).setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                            if (cxt instanceof Activity && cxt != null) {
                                if (!((Activity) cxt).isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                } else {
                    // The branch's allowed modes become the scanned modes, and a returned default
                    // user becomes the session user.
                    if (response.body().payload.properties != null && response.body().payload.properties.operationMode != null) {
                        scannedQrCode.operationMode = response.body().payload.properties.operationMode.value;
                    }
                    if (response.body().payload.defaultUser != null) {
                        session.setUser(response.body().payload.defaultUser);
                        updateFirebaseDeviceToken(OperationMode.this);
                    }

                    // A branch that already holds an order with a dialog clears qrCode's
                    // department, which later makes validateOrder ask for a scan, and offers to
                    // request joining that order.
                    if (response.body().payload.articleOrderRequestID != null && response.body().dialog != null) {
                        if (qrCode != null) {
                            qrCode.departmentID = null;
                        }

                        // The progress indicator is dismissed here. The else path either opens
                        // the order page, which shows its own progress, or ends the current one
                        // through the open-order check or directly.
                        dismissProgress();
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, which) -> {
                            dialog.dismiss();
                            requestPermissionToJoin(response.body().payload.articleOrderRequestID);
                        }, (dialog, which) -> {
                            dialog.dismiss();
                        }, (dialog, which) -> {
                            dialog.dismiss();
                        });

                    } else {
                        // Otherwise qrCode takes the branch's main organization, title and modes,
                        // and the mode buttons follow.
                        if (qrCode == null) {
                            qrCode = new QRCode();
                        }
                        qrCode.organizationID = response.body().payload.mainOrganizationID;
                        qrCode.departmentTitle = response.body().payload.title;
                        if (response.body().payload.properties != null) {
                            if (response.body().payload.properties.operationMode != null) {
                                qrCode.operationMode = response.body().payload.properties.operationMode.value;
                            }
                        }

                        setOperationModeVisibility(qrCode.operationMode);

                        // A branch of another organization opens that organization's order screen;
                        // for this supplier an open-order check runs when a default user came
                        // back.
                        if (qrCode != null && !qrCode.organizationID.equals(supplier.organizationID)) {
                            openOrganizationPage(qrCode.organizationID);
                        } else {
                            if(response.body().payload.defaultUser != null){
                                checkOpenedOrder(true);
                            } else {
                                dismissProgress();
                            }
                        }

                        populateOrganizationInfo();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable throwable) {
                // On failure the retry dialog uses the current activity; without one a plain info
                // dialog is shown on this screen.
                if (applicationContext.getCurrentActivity() != null) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(applicationContext.getCurrentActivity())
                            .setTitle("Info")
                            .setMessage(OperationMode.this.getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getTableDetails(tableID);
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog.show();
                        }
                    }
                } else {
                    AlertDialog infoDialog = new AlertDialog.Builder(Objects.requireNonNull(cxt), R.style.Theme_AppCompat_Dialog_Alert).create();
                    infoDialog.setTitle("Info");
                    infoDialog.setMessage("Could not retrive table details!");
                    infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
                    infoDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            infoDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Resolves a partner department with GetBranch using the same token choice, stores it in
     * externalLocation and narrows the allowed modes.
     */
    private void getPartnerDetails(Integer departmentID, boolean payloadContainkOperationModeProperty) {
        if (departmentID == null) {
            return;
        }

        RetrofitClient rcli = new RetrofitClient();
        SupplierClient client = rcli.getClient(this).create(SupplierClient.class);
        Map<String, String> requestHeaders = ApiHandler.getBaseHeader(this);
        if (session != null) {
            User user = session.getHostUser();
            if (user == null) {
                user = session.getUser();
            }
            if (user != null) {
                if (user.token != null && !user.token.equals("")) {
                    requestHeaders.put("x-access-token", user.token);
                }
            }
        }

        client.GetBranch(requestHeaders, departmentID, appOrganizationID).enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {
                dismissProgress();
                if (response.body() == null || !response.isSuccessful() || response.body().payload == null) {
                    if (response.errorBody() != null) {
                        final JSONObject jsonError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonError, OperationMode.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(OperationMode.this)
                                    .setTitle("Info")
                                    .setMessage(jsonError.optString("message", OperationMode.this.getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        getPartnerDetails(departmentID, payloadContainkOperationModeProperty);
                                    }).setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                            if (cxt instanceof Activity && cxt != null) {
                                if (!((Activity) cxt).isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                } else {
                    // A returned default user becomes the session user, and the full order is
                    // reloaded through onHardReload.
                    if (response.body().payload.defaultUser != null) {
                        session.setUser(response.body().payload.defaultUser);
                        updateFirebaseDeviceToken(OperationMode.this);
                        onHardReload();
                    }

                    if (externalLocation != null) {
                        externalLocation.department = response.body().payload;
                    }

                    // A department whose main organization is not the partner clears
                    // scannedQrCode, so the next mode choice asks for a new scan.
                    if (externalLocation != null && externalLocation.organization != null && response.body().payload.mainOrganizationID != null && !response.body().payload.mainOrganizationID.equals(externalLocation.organization.organizationID)) {
                        // invalid qr code
                        scannedQrCode = null;
                        Toast.makeText(OperationMode.this, "The Qrcode does not belong to this partner.", Toast.LENGTH_SHORT).show();
                    } else {
                        // With a partner settlement, modes are narrowed by supplier modes and then
                        // by the department's modes; without one, the mode list is emptied.
                        if (payloadContainkOperationModeProperty && response.body().payload.properties != null && response.body().payload.properties.operationMode != null) {
                            if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.partnership != null && externalLocation.organization.partnership.settlement != null && externalLocation.organization.partnership.settlement.operationModes != null) {
                                if (qrCode == null) {
                                    qrCode = new QRCode();
                                }
                                qrCode.operationMode = Util.getIntersectedOperationModes(externalLocation.organization.partnership.settlement.operationModes, supplier.properties != null && supplier.properties.operationMode != null ? supplier.properties.operationMode.value : null);
                                if (qrCode.operationMode != null) {
                                    qrCode.operationMode = Util.getIntersectedOperationModes(qrCode.operationMode, externalLocation.department.properties != null && externalLocation.department.properties.operationMode != null ? externalLocation.department.properties.operationMode.value : null);
                                }
                            } else {
                                if (qrCode == null) {
                                    qrCode = new QRCode();
                                }
                                qrCode.operationMode.clear();
                            }

                            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                        }
                        setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable throwable) {
                dismissProgress();

                if (applicationContext.getCurrentActivity() != null) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(applicationContext.getCurrentActivity())
                            .setTitle("Info")
                            .setMessage(OperationMode.this.getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getPartnerDetails(departmentID, payloadContainkOperationModeProperty);
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog.show();
                        }
                    }
                } else {
                    AlertDialog infoDialog = new AlertDialog.Builder(Objects.requireNonNull(cxt), R.style.Theme_AppCompat_Dialog_Alert).create();
                    infoDialog.setTitle("Info");
                    infoDialog.setMessage("Could not retrive partner details!");
                    infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
                    infoDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            infoDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Hands off to the Order screen for another organization with the partner and QR code,
     * clearing the activities above it, and closes this screen.
     */
    private void openOrganizationPage(Integer organizationID) {
        showProgress("", "Loading...");

        Intent orderIntent = new Intent(OperationMode.this, Order.class);
        orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        orderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        orderIntent.putExtra("organizationID", organizationID);
        Bundle extras = new Bundle();
        extras.putBinder("partner", new ObjectWrapperForBinder(orderRequest != null && orderRequest.externalLocation != null ? orderRequest.externalLocation.organization : null));
        if (qrCode != null) {
            orderIntent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
        }
        orderIntent.putExtras(extras);
        OperationMode.this.startActivity(orderIntent);
        OperationMode.this.finish();
    }

    /**
     * Records a cash, card or room payment through WaiterPayment; user-mode users see the server
     * dialog with the cache cleared, then the order closes.
     */
    public void waiterPayment() {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ProductClient productClient = retrofit.create(ProductClient.class);

        Map<String,String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        Gson gson = new Gson();

        String s = gson.toJson(orderRequest);

        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = productClient.WaiterPayment(headers, orderRequest);
        call.enqueue(new Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    dismissProgress();
                    if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        clearCache();
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image,
                                response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                dialog -> {
                                    dialog.dismiss();
                                    closeOrder();
                                }
                        );

                    }
                    else {
                        closeOrder();
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(errObj, OperationMode.this)) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(errObj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        waiterPayment();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            waiterPayment();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Loads the supplier's sales partners into the checkbox list.
     */
    public void getSalesPartners() {
        if (supplier == null) return;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        OrganizationClient client = retrofit.create(OrganizationClient.class);
        client.GetSalesPartners(ApiHandler.getAuthorizeHeader(OperationMode.this), supplier.organizationID)
                .enqueue(new Callback<List<Supplier>>() {
                    @Override
                    public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                        if (response.isSuccessful()) {
                            salesPartnerAdapter.onNewData(response.body());
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                                Toast.makeText(getApplicationContext(), errObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Supplier>> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the order to UpdateOrder when nothing is due; success closes it.
     */
    public void finalizeOrder() {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ProductClient productClient = retrofit.create(ProductClient.class);

        Map<String,String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        Gson gson = new Gson();

        String s = gson.toJson(orderRequest);

        Call<BaseResponse<OrderRequest>> call = productClient.UpdateOrder(headers, orderRequest);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    closeOrder();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(errObj, OperationMode.this)) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(errObj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        finalizeOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            finalizeOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Removes the voucher from both the screen and the order, then recomputes through
     * populateVoucher.
     */
    public void removeVoucher(View v) {
        voucher = null;
        if (orderRequest != null) {
            orderRequest.voucher = null;
        }
        populateVoucher();
    }

    /**
     * Requests an invitation for the order id only; the positive button shares the QR code found
     * in the dialog payload.
     */
    public void inviteUserToJoin(Integer articleOrderRequestID) {
        showProgress("", "Loading...");

        RetrofitClient retrofit = new RetrofitClient();
        Retrofit client = retrofit.getClient(this);

        UserClient userClient = client.create(UserClient.class);
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.articleOrderRequestID = articleOrderRequestID;
        Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call = userClient.InviteUserToOrder(headers, orderRequest);
        call.enqueue(new Callback<BaseDialogResponse<QRCodeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Response<BaseDialogResponse<QRCodeResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if (response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    QRCodeResponse qrCode = new Convert<QRCodeResponse>().convertTo(response.body().dialog.payload, QRCodeResponse.class);
                                    if (qrCode != null) {
                                        shareInvitation(qrCode.qrCode);
                                    }
                                }, (dialog, which) -> {
                                    dialog.dismiss();
                                    // The neutral button invites people from the phone's contacts instead.
                                    startActivity(new Intent(OperationMode.this, ContactToBill.class).putExtra("articleOrderRequestID", articleOrderRequestID));
                                },
                                (dialog, which) -> dialog.dismiss()
                        );
                    } else {
                        // Without a dialog the server message is shown.
                        Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(errObj, getApplicationContext())) {
                            Toast.makeText(getApplicationContext(), errObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares the invitation QR image. Without storage permission it only requests it and shares
     * nothing, so the user has to invite again.
     */
    private void shareInvitation(String qrCode) {
        if (checkPermission()) {
            // Create the Intent that will be shown to the user
            // to choose an app for sending this information.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Scan me to join " + (user != null && user.firstName != null ? user.firstName : "User") + " at the table");
            shareIntent.setType("image/*");
            // The QR code arrives as a base64 data URI; only the part after the comma is the image
            byte[] decodedString = Base64.decode(qrCode.substring(qrCode.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // The bitmap is inserted into the media store, and the returned URI is sent as the
            // stream.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), decodedByte, "", null)));


            try {
                startActivity(Intent.createChooser(shareIntent, "Share using"));
            } catch (Exception ex) {
                Log.e("RestaurantItemsAdapter", "Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Switches rows between compact and expanded and redraws them.
     */
    public void onProductViewChanged(View v) {
        this.mWishListAdapter.showExpanded = sw_product_view.isChecked();
        this.mWishListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when storage write is granted; otherwise requests it with RequestPermissionCode
     * and returns false.
     */
    private boolean checkPermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[1];
            permission_list[0] = permission;
            ActivityCompat.requestPermissions(this, permission_list, RequestPermissionCode);
            return false;
        }
        return true;
    }

    /**
     * Clears the cached basket and finishes with this screen's result code, returning the
     * launching intent as data.
     */
    private void closeOrder() {
        clearCache();

        Intent intent = getIntent();
        setResult(ActivityRequestCode.OperationMode.getActivityRequestCode(), intent);
        finish();
    }

    /**
     * Drops the session product list for the supplier and partner organization.
     */
    private void clearCache() {
        session.clearProductList(supplier.organizationID, externalLocation  != null  && externalLocation.organization != null ? externalLocation.organization.organizationID : null);
    }

    /**
     * Opens the contact list; its result updates the user and the fields.
     */
    public void changeContactInfo(View view) {
        if (Util.isAuthenticated(OperationMode.this, null, true)) {
            Intent intent = new Intent(this, UserContactList.class);
            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.UserContactList.getActivityRequestCode());
        }
    }

    /**
     * Replaces any pending recompute with one that restores the mode at the next time slot;
     * setOperationMode reruns onOperationModeChanged and computeOrder, whose response schedules
     * the next, so the order refreshes once per slot while a mode is chosen and the screen is
     * visible.
     */
    private void recomputeOrder() {
        handler.removeCallbacks(recomputeRunnable);
        recomputeRunnable = () -> {
            setOperationMode();
        };
        handler.postDelayed(recomputeRunnable, Util.getMillisecondsToNextTimeSlot(res.getInteger(R.integer.recompute_interval)));
    }

    public void scanQrCodeClicked(View view) {
        scanQrCode();
    }

    @Override
    public void updateData() {
        computeOrder();
    }

    @Override
    public void onHardReload() {
        // A hard reload fetches the full order again.
        getFullOrder();
    }

    @Override
    public void orderClosed(int organizationID) {
        // Closes this screen when the closed organization is the QR code's organization.
        super.orderClosed(organizationID);
        if (qrCode != null && qrCode.organizationID != null && qrCode.organizationID.equals(organizationID)) {
            closeOrder();
        }
    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        // Handling is posted to the UI thread because it touches views.
        runOnUiThread(() -> {
            handleNotification(userNotification);
        });
    }

    @Override
    public void onPushSilentNotification(UserNotification userNotification) {
        runOnUiThread(() -> {
            handleNotification(userNotification);
        });
    }

    private void handleNotification(UserNotification userNotification) {
        // Only a notification for this screen's order reloads it.
        if (userNotification != null && userNotification.payload != null && userNotification.payload.articleOrderRequestID != null) {
            if (orderRequest != null && orderRequest.articleOrderRequestID != null && userNotification.payload.articleOrderRequestID.equals(orderRequest.articleOrderRequestID)) {
                getFullOrder();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSelect(String data) {

    }

}
