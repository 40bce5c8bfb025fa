/*
 * Shows one order request to staff and moves it through its workflow. Intent extras seed the
 * detail lines, supplier, status filter, due date and pendingOrder. refreshOrder reloads
 * pendingOrder and those lines from the grouped-details endpoint, while getFullOrder loads the
 * whole order into orderRequest, which populateFullOrder draws as the order tab with payments,
 * charges, taxes and delivery state. Two checkbox tabs switch between the status tab and the order
 * tab, and changeToNextStatus picks a transition from the current status, operation mode and due
 * amount. The transition calls close the screen when the server accepts them, and their retry
 * dialogs reuse one alertDialog field, cancelling whichever dialog was open before.
 */
package com.braralin.www.begourmet.ui.orderRequests;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.CommitOrderRequest;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.PendingOrdersStatusRequest;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.adapters.OrderRequestPaymentsAdapter;
import com.braralin.www.begourmet.api.adapters.RequestOrderDetailsAdapter;
import com.braralin.www.begourmet.api.adapters.SupplierCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderExtraCharge;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrderRequestGrouped;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.api.interfaces.OnIncrementListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.Rabat;
import com.braralin.www.begourmet.ui.delivery.DeliveryInfo;
import com.braralin.www.begourmet.ui.orderRequests.components.ChangeDepartmentPopup;
import com.braralin.www.begourmet.ui.delivery.DeliveryOrderView;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.ui.vouchers.VoucherInputDialog;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RequestOrderDetails extends BaseActivity implements OnIncrementListener {

    /**
     * mAdapter backs the status tab over articleOrderRequestDetails and is created once, in
     * createList. mFullAdapter backs the order tab over fullOrderRequestDetails and is replaced by
     * a new instance every time populateFullOrder runs, so any setting made on it outside that
     * method is lost on the next reload of the full order.
     */
    private RequestOrderDetailsAdapter mAdapter, mFullAdapter;
    private TextView tv_order_no, tv_order_total, tv_order_due_amount, tv_order_status, tvNextStatus, tv_delivery_partner_name;
    private TextView tv_deliveryAddress_line1, tv_deliveryAddress_line2, tv_deliveryAddress_detail, tv_details;
    private TextView tv_contactPerson, tv_delivery_contactPerson, tv_phoneNo;
    private TextView tv_externalLocation_organization, tv_externalLocation_department;
    private TextView tv_roomNo, tv_officeNo, tv_extraInfo;
    private TextView tv_add_payment;
    /**
     * rvList_status lists the detail lines this screen was opened with, from
     * articleOrderRequestDetails, and rvList_order lists every line of the full order; the other
     * lists show payments, extra charges and included taxes, each fed by its own adapter.
     */
    private RecyclerView rvList_status, rvList_order, rvList_payments, rvExtraCharges, rvIncludedTaxes;
    private RelativeLayout btn_add_voucher;
    /**
     * The two checkboxes act as tabs: toggleToOrder checks btn_operation_mode and unchecks
     * btn_status, and toggleToStatus does the reverse. btn_operation_mode also shows the current
     * operation mode, set by populateUI, and is registered in onCreate for the operation mode
     * context menu.
     */
    private CheckBox btn_operation_mode, btn_status;
    private RelativeLayout rl_details, rl_order_full_data, rl_payments, rl_extra_charges, rl_included_taxes;
    private RelativeLayout btn_view_map, btn_phone_call, btn_whatsapp, btn_cancel_order;
    private LinearLayout ll_delivery_contact_info, ll_delivery_partner, ll_room_info, ll_office_info, rl_extra_info, ll_extra_info;
    private RelativeLayout rl_deliveryInfo, rl_contact_info, rl_externalLocation_info, rl_sales_partner;
    private ImageView iv_delivery_partner;
    private OrderRequestPaymentsAdapter mPaymentsAdapter;
    private ExtraChargeAdapter extraChargeAdapter;
    private ExtraChargeAdapter includedTaxesAdapter;
    /**
     * btnAssign and rlCountdownTimer are shown or hidden by populateFullOrder from the delivery
     * assignment state; btnNextStatus is hidden by populateUI when the order has no next step to
     * offer.
     */
    private RelativeLayout rlCountdownTimer, btnNextStatus, btnAssign;
    private TextView tvCountdownTimer;
    /**
     * Counts down to the due date of a delivery assign request that is still open.
     * populateFullOrder cancels any running timer before it starts a new one, so repeated reloads
     * of the full order do not leave two timers writing into tvCountdownTimer.
     */
    public CountDownTimer countDownTimer;

    private Resources res;
    private Session session;
    private User user;
    /**
     * Kept as fields so populateFullOrder can hand a freshly loaded order to the payment dialog
     * while it is open, and so the listeners set in payOrder, onAddVoucher and onChangeDepartment
     * can dismiss the dialog or popup they belong to.
     */
    private OrderRequestPaymentInputDialog orderRequestPaymentInputDialog;
    private QrCodePaymentInputDialog qrCodePaymentInputDialog;
    private VoucherInputDialog voucherInputDialog;
    /**
     * Held between calls so onChangeDepartment opens at most one popup at a time, and so
     * changeDepartment can dismiss it after a successful change.
     */
    private ChangeDepartmentPopup changeDepartmentPopup;

    /**
     * Tracks which activity is in front: onResume and onPause register this one, and
     * clearReferences removes it on destroy only if no other activity has registered in the
     * meantime.
     */
    protected  ApplicationContext applicationContext;

    /**
     * Two views of one order. pendingOrder comes from the intent and is replaced by the first
     * group refreshOrder returns; it drives the header, status button, next-step label and
     * order-tab details. orderRequest stays null until the first getFullOrder response and feeds
     * the full list, payments, charges and delivery data; changeOperationMode, updateOrder,
     * sendAssignRequest, changeDepartment and onAddVoucher read or send it, so they need that
     * response to have arrived.
     */
    private OrderRequest pendingOrder, orderRequest;
    /**
     * Loaded from the session in onCreate; onAddItem passes it on to the ordering screen only when
     * its first product belongs to the same organization as this order.
     */
    ArrayList<Product> allProducts = new ArrayList<>();
    /**
     * cxt is this activity, so the instanceof Activity checks before each dialog come down to the
     * isFinishing test, which stops a response arriving after the screen began closing from
     * showing a dialog.
     */
    Context cxt = this;

    /**
     * articleOrderRequestDetails holds the lines shown on the status tab, and its IDs form the
     * body of each pending-order status call; refreshOrder clears and refills it in place.
     * fullOrderRequestDetails plays the same part for the order tab and is cleared and refilled by
     * populateFullOrder.
     */
    private List<ArticleOrderRequestDetails> articleOrderRequestDetails = new ArrayList<>(), fullOrderRequestDetails = new ArrayList<>();
    private Supplier supplier;
    private Date dueDate;
    private AlertDialog alertDialog;
    /**
     * Status filter sent to the grouped-details request alongside dueDate; it stays 0 when the
     * intent carries no statusID extra.
     */
    private Integer statusID = 0;
    /**
     * Shared with extraChargeAdapter and includedTaxesAdapter. populateFullOrder refills them only
     * when the loaded order has a non-empty list, so a reload that returns no charges or taxes
     * keeps the rows already shown and leaves the section's visibility as it was.
     */
    private ArrayList<OrderExtraCharge> extraChargeList = new ArrayList<>(), includedTaxesList = new ArrayList<>();
    /**
     * The reject flow uses these in two steps: the first rejectOrder call only reveals llReason,
     * and later calls require etReason to contain text before anything is sent.
     */
    private EditText etReason;
    private LinearLayout llReason;

    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 0;
    /**
     * Request code passed to requestPermissions in onPhoneClicked and matched in
     * onRequestPermissionsResult, which places the call once the permission is granted.
     */
    private static final int REQUEST_PHONE_CALL = 1;
    private static final String CALL_PHONE = "CALL_PHONE";

    /**
     * Tags under which the voucher, payment and QR code payment dialogs are shown through the
     * fragment manager.
     */
    private String VOUCHER_INPUT_DIALOG = "VOUCHER_INPUT_DIALOG";
    private String ORDER_REQUEST_PAYMENT_INPUT_DIALOG = "ORDER_REQUEST_PAYMENT_INPUT_DIALOG";
    private String QRCODE_PAYMENT_INPUT_DIALOG = "QRCODE_PAYMENT_INPUT_DIALOG";
    private RecyclerView rv_sales_partner;
    private SupplierCheckboxAdapter salesPartnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object is cast to ApplicationContext so the activity can register and
        // clear itself as the current activity across its lifecycle.
        applicationContext = ((ApplicationContext)getApplicationContext());
        setContentView(R.layout.activity_request_order_details);

        rvList_status = (RecyclerView) findViewById(R.id.rvList_status);
        rvList_order = (RecyclerView) findViewById(R.id.rvList_order);
        rvList_payments = (RecyclerView) findViewById(R.id.rvList_payments);
        rv_sales_partner = (RecyclerView) findViewById(R.id.rv_sales_partner);

        res = getResources();
        session = new Session(this);
        // The session user supplies the supplier and user type that decide the next-step label,
        // the waiter confirmation prompts and whether sales partners load; populateUI and
        // changeToNextStatus read user.supplier directly, so they need a signed-in user.
        user = session.getUser();

        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_order_total = (TextView) findViewById(R.id.tv_order_total);
        tv_order_due_amount = (TextView) findViewById(R.id.tv_order_due_amount);
        tv_order_status = (TextView) findViewById(R.id.tv_order_status);
        tvNextStatus = (TextView) findViewById(R.id.tvNextStatus);
        btn_operation_mode = findViewById(R.id.btn_operation_mode);
        btn_status = findViewById(R.id.btn_status);

        btnNextStatus = (RelativeLayout) findViewById(R.id.btnNextStatus);

        rl_order_full_data = (RelativeLayout) findViewById(R.id.rl_order_full_data);
        rl_payments = (RelativeLayout) findViewById(R.id.rl_payments);
        rl_sales_partner = (RelativeLayout) findViewById(R.id.rl_sales_partner);
        rl_extra_info = (LinearLayout) findViewById(R.id.rl_extra_info);
        rl_details = (RelativeLayout) findViewById(R.id.rl_details);
        rl_extra_charges = (RelativeLayout) findViewById(R.id.rl_extra_charges);
        rl_included_taxes = (RelativeLayout) findViewById(R.id.rl_included_taxes);

        rl_deliveryInfo = (RelativeLayout) findViewById(R.id.rl_deliveryInfo);
        rl_contact_info = (RelativeLayout) findViewById(R.id.rl_contact_info);
        tv_deliveryAddress_line1 = (TextView) findViewById(R.id.tv_deliveryAddress_line1);
        tv_deliveryAddress_line2 = (TextView) findViewById(R.id.tv_deliveryAddress_line2);
        tv_deliveryAddress_detail = (TextView) findViewById(R.id.tv_deliveryAddress_detail);
        tv_contactPerson = (TextView) findViewById(R.id.tv_contactPerson);
        tv_phoneNo = (TextView) findViewById(R.id.tv_phoneNo);
        tv_details = (TextView) findViewById(R.id.tv_details);

        btn_view_map = (RelativeLayout) findViewById(R.id.btn_view_map);
        btn_phone_call = (RelativeLayout) findViewById(R.id.btn_phone_call);
        btn_whatsapp = (RelativeLayout) findViewById(R.id.btn_whatsapp);

        rl_externalLocation_info = (RelativeLayout) findViewById(R.id.rl_externalLocation_info);
        tv_externalLocation_organization = (TextView) findViewById(R.id.tv_externalLocation_organization);
        tv_externalLocation_department = (TextView) findViewById(R.id.tv_externalLocation_department);

        tv_delivery_partner_name = (TextView) findViewById(R.id.tv_delivery_partner_name);
        iv_delivery_partner = (ImageView) findViewById(R.id.iv_delivery_partner);
        ll_delivery_partner = (LinearLayout) findViewById(R.id.ll_delivery_partner);
        tv_roomNo = (TextView) findViewById(R.id.tv_roomNo);
        tv_officeNo = (TextView) findViewById(R.id.tv_officeNo);
        tv_extraInfo = (TextView) findViewById(R.id.tv_extraInfo);
        ll_extra_info = (LinearLayout) findViewById(R.id.ll_extra_info);

        ll_room_info = (LinearLayout) findViewById(R.id.ll_room_info);
        ll_office_info = (LinearLayout) findViewById(R.id.ll_office_info);

        ll_delivery_contact_info = (LinearLayout) findViewById(R.id.ll_delivery_contact_info);
        btnAssign = (RelativeLayout) findViewById(R.id.btnAssign);
        rlCountdownTimer =  (RelativeLayout) findViewById(R.id.rlCountdownTimer);
        tvCountdownTimer = (TextView) findViewById(R.id.tvCountdownTimer);
        tv_delivery_contactPerson = (TextView) findViewById(R.id.tv_delivery_contactPerson);

        tv_add_payment = (TextView) findViewById(R.id.tv_add_payment);
        btn_cancel_order = (RelativeLayout) findViewById(R.id.btn_cancel_order);
        btn_add_voucher = (RelativeLayout) findViewById(R.id.btn_add_voucher);

        // Any non-null value reported by the payments adapter reloads both the grouped details and
        // the full order; a null report and the two-argument overload do nothing.
        mPaymentsAdapter = new OrderRequestPaymentsAdapter(RequestOrderDetails.this, new ArrayList<>());
        mPaymentsAdapter.mListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selectedItem) {
                if(selectedItem != null){
                    refreshOrder();
                    getFullOrder();
                }
            }

            @Override
            public void onSelectedValueChange(Object selectedObjectA, View selectedObjectB) {

            }
        };

        rvList_payments.setAdapter(mPaymentsAdapter);

        // Extra charges and included taxes use the same adapter class; includedTaxesAdapter is
        // told apart by isIncludedTax, and both receive the user's supplier, or null when the
        // session holds no user.
        extraChargeAdapter = new ExtraChargeAdapter(extraChargeList, this);

        extraChargeAdapter.supplier = user != null ? user.supplier : null;

        rvExtraCharges = findViewById(R.id.rvExtraCharges);
        rvExtraCharges.setAdapter(extraChargeAdapter);

        includedTaxesAdapter = new ExtraChargeAdapter(includedTaxesList, this);
        includedTaxesAdapter.isIncludedTax = true;

        includedTaxesAdapter.supplier = user != null ? user.supplier : null;

        rvIncludedTaxes = findViewById(R.id.rvIncludedTaxes);
        rvIncludedTaxes.setAdapter(includedTaxesAdapter);

        // Opens the payment dialog as an ordinary payment with isFinalStatus false; finalizeOrder
        // opens the same dialog with isFinalStatus true when money is still due at the final step.
        tv_add_payment.setOnClickListener(v -> payOrder(false));

        // Long-pressing the operation mode button opens the menu inflated in onCreateContextMenu,
        // and the chosen entry is handled in onContextItemSelected.
        registerForContextMenu(btn_operation_mode);

        // Each extra is read from a binder wrapped in ObjectWrapperForBinder and unwrapped through
        // getData. An extra that is missing, or a binder of another type, leaves its field at its
        // default: an empty list, a null supplier, status 0, a null due date or a null
        // pendingOrder.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("articles") instanceof ObjectWrapperForBinder) {
            articleOrderRequestDetails = ((List<ArticleOrderRequestDetails>) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("articles")).getData());
        }

        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }

        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("statusID") instanceof ObjectWrapperForBinder) {
            // The statusID extra is cast to Integer; it replaces the 0 default and becomes the
            // status filter of every refreshOrder call.
            statusID = ((Integer) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("statusID")).getData());
        }

        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("dueDate") instanceof ObjectWrapperForBinder) {
            // dueDate, when present, is converted by Util.dateAsUTC and sent as epoch milliseconds
            // with each grouped-details request; a null date sends a null filter.
            dueDate = ((Date) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("dueDate")).getData());
        }

        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("pendingOrder") instanceof ObjectWrapperForBinder) {
            // Without a pendingOrder, or with one lacking an articleOrderRequestID, refreshOrder
            // and getFullOrder return without requesting anything, so the screen keeps whatever
            // the extras gave it.
            pendingOrder = ((OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("pendingOrder")).getData());
        }

        etReason = (EditText) findViewById(R.id.etReason);
        llReason = (LinearLayout) findViewById(R.id.llReason);

        // createList has to run after the extras are read, because the status adapter it builds is
        // constructed from the pendingOrder, detail list and supplier read above.
        createList();

        // Draws the header from the intent's pendingOrder at once, starts loading the full order
        // and opens on the status tab. onResume follows onCreate in the lifecycle and issues
        // refreshOrder and getFullOrder again, so both tabs fill in from whichever responses
        // arrive.
        populateUI();
        getFullOrder();
        toggleToStatus(null);

        // Read after the lists are set up; only onAddItem uses it.
        allProducts = session.getUserProducts();

        // Choosing a sales partner writes it onto orderRequest and saves the whole order through
        // updateOrder, so orderRequest must already be loaded. A cleared choice becomes an empty
        // Supplier, so the request body carries an empty salesPartner object; a null field would
        // be left out by the default Gson converter that updateOrder uses.
        OnSelectedValueChangeListener salesPartnerlistener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object item) {
                orderRequest.salesPartner = (Supplier) item;

                if(orderRequest.salesPartner == null) {
                    orderRequest.salesPartner = new Supplier();
                }

                updateOrder();
            }

            @Override
            public void onSelectedValueChange(Object selectedObjectA, View selectedObjectB) {

            }
        };

        salesPartnerAdapter = new SupplierCheckboxAdapter(cxt, new ArrayList<Supplier>(), salesPartnerlistener);
        rv_sales_partner.setAdapter(salesPartnerAdapter);

        // Sales partners are fetched only for employee user types; for anyone else the partner
        // checkbox list stays empty.
        if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            getSalesPartners();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.operation_mode_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_accommodation:
                changeOperationMode(OperationModeEnum.Accommodation.getOperationsMode());
                return true;
            case R.id.btn_delivery:
                changeOperationMode(OperationModeEnum.Delivery.getOperationsMode());
                return true;
            case R.id.btn_dinein:
                changeOperationMode(OperationModeEnum.Order.getOperationsMode());
                return true;
            case R.id.btn_minibar:
                changeOperationMode(OperationModeEnum.Minibar.getOperationsMode());
                return true;
            case R.id.btn_office:
                changeOperationMode(OperationModeEnum.Office.getOperationsMode());
                return true;
            case R.id.btn_pickup:
                changeOperationMode(OperationModeEnum.Pickup.getOperationsMode());
                return true;
            case R.id.btn_pool_beach:
                changeOperationMode(OperationModeEnum.PoolBeach.getOperationsMode());
                return true;
            case R.id.btn_pre_order:
                changeOperationMode(OperationModeEnum.PreOrder.getOperationsMode());
                return true;
            case R.id.btn_room_service:
                changeOperationMode(OperationModeEnum.RoomService.getOperationsMode());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Loads the sales partners of the supplier's organization into the checkbox list. Returns at
     * once when no supplier was passed in, since its organizationID is the request key. It builds
     * a plain Retrofit instance from the ApiURL string resource with a Gson converter instead of
     * going through RetrofitClient.
     */
    public void getSalesPartners() {
        if(supplier == null) {return;}
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        OrganizationClient client =  retrofit.create(OrganizationClient.class);

        client.GetSalesPartners(
                ApiHandler.getAuthorizeHeader(RequestOrderDetails.this),
                supplier.organizationID
        ).enqueue(new Callback<List<Supplier>>() {
            @Override
            public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                // A successful response replaces the adapter's data with the returned list. An
                // error with a body shows the server's message, or connection_lost when the JSON
                // has no message key; an error without a body shows nothing.
                if (response.isSuccessful()) {
                    salesPartnerAdapter.onNewData(response.body());
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        Toast.makeText(getApplicationContext(), jObjError.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Supplier>> call, Throwable t) {
                // Any failure, network or otherwise, shows connection_lost as a short toast; there
                // is no retry.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves a new operation mode for the loaded order and redraws the header. The mode is written
     * into orderRequest before sending, so the local object already carries it even when the call
     * fails, and Try again resends the same mode string.
     */
    private void changeOperationMode(String operationMode)
    {
        showProgress("", "Loading...");

        Map<String,String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        orderRequest.operationMode = operationMode;

        String json = new Gson().toJson(orderRequest);

        Call<BaseResponse<OrderRequest>> call = client.ArticleorderRequestChangeOperationMode(headerAuthorized, orderRequest);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();

                // A 2xx with a null body is handled as an error, but Retrofit gives no error body
                // for a successful response, so only the progress indicator closes.
                if (response.body() != null && response.isSuccessful()) {
                    orderRequest = response.body().payload;
                    // Only the mode is copied into pendingOrder; the rest of pendingOrder keeps
                    // its values until refreshOrder replaces it, while orderRequest becomes the
                    // server's payload.
                    pendingOrder.operationMode = orderRequest.operationMode;

                    populateUI();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        // Error bodies are parsed into JSON, and the retry dialog is built only
                        // when ApiHandler.isAuthenticated accepts it. Any dialog already open is
                        // cancelled first, so at most one alertDialog from this screen is on view.
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        changeOperationMode(operationMode);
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
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();

                // Only IOException failures, such as a lost connection, get a retry dialog; other
                // failures just close the progress indicator.
                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                changeOperationMode(operationMode);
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
            }
        });
    }

    /**
     * Redraws the header from pendingOrder: number, total, due amount, order status, mode button,
     * status button, next-step label and contact buttons. Does nothing while pendingOrder is null.
     * Both switches need a non-null operationMode and status code, because a switch on a null
     * String throws NullPointerException; values not listed leave that button as it was.
     */
    private void populateUI() {
        if(pendingOrder != null) {
            tv_order_no.setText(pendingOrder.articleOrderRequestID != null ? String.valueOf(pendingOrder.articleOrderRequestID) : "");
            tv_order_total.setText(Util.formatValue(pendingOrder.total));
            tv_order_due_amount.setText(Util.formatValue(pendingOrder.dueAmount));
            // tv_order_status shows the overall orderStatus code, while btn_status below reflects
            // status, the status of the lines this screen lists; the two can differ.
            tv_order_status.setText(pendingOrder.orderStatus != null ? pendingOrder.orderStatus.code : "");

            switch (pendingOrder.operationMode) {
                case "Order":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_dinein);
                    btn_operation_mode.setText("Order");
                    break;
                case "Room-service":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_room_service);
                    btn_operation_mode.setText("Room-service");
                    break;
                case "Minibar":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_minibar);
                    btn_operation_mode.setText("Minibar");
                    break;
                case "Delivery":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_delivery);
                    btn_operation_mode.setText("Delivery");
                    break;
                case "Pickup":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_food_pack);
                    btn_operation_mode.setText("Pickup");
                    break;
                case "Office":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_office);
                    btn_operation_mode.setText("Office");
                    break;
                case "Accommodation":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_accommodation);
                    // The Accommodation mode is labelled B&B on the button.
                    btn_operation_mode.setText("B&B");
                    break;
                case "Pre-order":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_pre_order);
                    btn_operation_mode.setText("Pre-order");
                    break;
                case "Pool-Beach":
                    btn_operation_mode.setBackgroundResource(R.drawable.operation_mode_user_pool_beach);
                    btn_operation_mode.setText("Pool-Beach");
                    break;
            }

            switch (pendingOrder.status.code) {
                case "Pending":
                    btn_status.setBackgroundResource(R.drawable.status_pending);
                    btn_status.setText(StatusEnum.Pending.getStatus());
                    break;
                case "Accepted":
                    btn_status.setBackgroundResource(R.drawable.status_accepted);
                    btn_status.setText(StatusEnum.Accepted.getStatus());
                    break;
                case "Processing":
                    btn_status.setBackgroundResource(R.drawable.status_processing);
                    btn_status.setText(StatusEnum.Processing.getStatus());
                    break;
                case "Assigned":
                    btn_status.setBackgroundResource(R.drawable.status_assigned);
                    btn_status.setText(StatusEnum.Assigned.getStatus());
                    break;
                case "PickedUp":
                    btn_status.setBackgroundResource(R.drawable.status_picked_up);
                    btn_status.setText(StatusEnum.PickedUp.getStatus());
                    break;
                case "Delivered":
                    btn_status.setBackgroundResource(R.drawable.status_delivered);
                    btn_status.setText(StatusEnum.Delivered.getStatus());
                    break;
                case "Committed":
                    btn_status.setBackgroundResource(R.drawable.status_committed);
                    btn_status.setText(StatusEnum.Committed.getStatus());
                    break;
                case "Processed":
                    btn_status.setBackgroundResource(R.drawable.status_processed);
                    btn_status.setText(StatusEnum.Processed.getStatus());
                    break;
            }

            // Util.getRelatedStatus picks the next status from the mode, current status code and
            // the user's supplier. Its result only sets the label here; changeToNextStatus repeats
            // the same decision to run the matching call, so the two must be changed together.
            String relatedStatus = Util.getRelatedStatus(pendingOrder.operationMode, pendingOrder.status.code, user.supplier);

            if(relatedStatus != null) {
                switch (relatedStatus) {
                    case "Pending":
                        tvNextStatus.setText("Postpone");
                        break;
                    case "Accepted":
                        tvNextStatus.setText("Accept");
                        break;
                    case "Processing":
                        tvNextStatus.setText("Prepare");
                        break;
                    case "Assigned":
                        tvNextStatus.setText("Assign");
                        break;
                    case "PickedUp":
                        tvNextStatus.setText("Pick-up");
                        break;
                    case "Delivered":
                        tvNextStatus.setText("Deliver");
                        break;
                    case "Committed":
                        // Committing is offered directly when nothing is due or the mode is Order;
                        // otherwise the order tab opens and the label becomes Pay. Example: a
                        // Delivery order with 12.50 due shows Pay; with 0 or a null due amount, or
                        // in Order mode with 12.50 due, it shows Commit.
                        if(pendingOrder.dueAmount == null || pendingOrder.dueAmount.floatValue() == 0f || pendingOrder.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                            tvNextStatus.setText("Commit");
                        } else {
                            // Because populateUI runs after every refreshOrder response, this
                            // switches to the order tab again on each reload while Pay is offered.
                            // On first open populateUI runs before toggleToStatus in onCreate, so
                            // the status tab shows until the first refresh reaches this branch.
                            toggleToOrder(null);
                            tvNextStatus.setText("Pay");
                        }
                        break;
                    case "Processed":
                        tvNextStatus.setText("Process");
                        break;
                }

            }
            else if(pendingOrder.status.code.equals(StatusEnum.Committed.getStatus()) && pendingOrder.orderStatus != null && (pendingOrder.dueAmount != null && (pendingOrder.dueAmount.floatValue() != 0f || !pendingOrder.orderStatus.code.equals(StatusEnum.Committed.getStatus())))) {
                toggleToOrder(null);
                tvNextStatus.setText("Pay");
            } else {
                btnNextStatus.setVisibility(View.GONE);
            }

            // The contact buttons are hidden first and shown again only when the data exists, so a
            // reload that drops the phone or location hides them again.
            btn_phone_call.setVisibility(View.GONE);
            btn_whatsapp.setVisibility(View.GONE);
            btn_view_map.setVisibility(View.GONE);

            // Calling and messaging both need a contact phone; onPhoneClicked and
            // onWhatsappClicked check it again before use.
            if(pendingOrder.contactInfo != null && pendingOrder.contactInfo.phone != null) {
                btn_phone_call.setVisibility(View.VISIBLE);
                btn_whatsapp.setVisibility(View.VISIBLE);
            }

            // The map button needs a delivery address with a location, as the map view receives
            // pendingOrder.
            if(pendingOrder.deliveryAddress != null && pendingOrder.deliveryAddress.location != null ) {
                btn_view_map.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the status-tab list over articleOrderRequestDetails, replacing a null list with an
     * empty one first so the adapter and the pool sizing below always have a list to work with.
     */
    protected void createList() {
        if(articleOrderRequestDetails == null) {
            articleOrderRequestDetails = new ArrayList<>();
        }

        // A changed line shows progress and reloads both tabs; getFullOrder's response is what
        // closes the progress. A changed total reloads only the grouped details. The quantity
        // callbacks do nothing for this list.
        OnArticleOrderRequestDetailListener articleOrderRequestDetailListener = new OnArticleOrderRequestDetailListener() {
            @Override
            public void onChangeData(List items, ArticleOrderRequestDetails item, OrderRequest pendingOrder) {
                showProgress("", "Loading...");
                refreshOrder();
                getFullOrder();
            }

            @Override
            public void onTotalChanged() {
                refreshOrder();
            }

            @Override
            public void onAddQuantity(Integer articleOrderRequestDetailID) {

            }

            @Override
            public void onSubstractQuantity(Integer articleOrderRequestDetailID) {

            }
        };

        // The adapter is built with this activity as context and all three trailing flags false,
        // unlike the full-order adapter, which passes false, true, true.
        mAdapter = new RequestOrderDetailsAdapter(pendingOrder, articleOrderRequestDetails, supplier, this,articleOrderRequestDetailListener, false, false, false);
        MyCustomLayoutManager myCustomLayoutManager = new MyCustomLayoutManager(this);
        myCustomLayoutManager.isAutoMeasureEnabled();

        rvList_status.setLayoutManager(myCustomLayoutManager);
        rvList_status.setHasFixedSize(true);
        rvList_status.setItemAnimator(new DefaultItemAnimator());
        rvList_status.setAdapter(mAdapter);
        rvList_status.setNestedScrollingEnabled(false);
        rvList_status.setClipToPadding(false);
        ((SimpleItemAnimator) rvList_status.getItemAnimator()).setSupportsChangeAnimations(false);
        // The recycled-view pool for view type 0 is first allowed one view per line, then the
        // runnable posted to the main thread's handler lowers the cap to 1 once the current work
        // finishes. Example: with 6 lines the cap is 6 until the posted runnable runs, then 1;
        // with no lines the first cap is 0.
        rvList_status.getRecycledViewPool().setMaxRecycledViews(0, articleOrderRequestDetails.size());

        (new android.os.Handler()).post(new Runnable() {
            @Override
            public void run() {
                rvList_status.getRecycledViewPool().setMaxRecycledViews(0, 1);
            }
        });
    }
    /**
     * Registers this activity as current, then reloads the grouped details and the full order, so
     * changes made in screens opened from here, such as added items, discounts or delivery
     * choices, appear when the user returns. super.onResume runs after both requests are queued.
     */
    @Override
    protected void onResume() {

        applicationContext.setCurrentActivity(this);

        refreshOrder();
        getFullOrder();

        super.onResume();
    }


    @Override
    protected void onPause(){
        // Keeps this activity registered as current while paused; only clearReferences, run from
        // onDestroy, removes it.
        applicationContext.setCurrentActivity(this);
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the current-activity slot only if it still points to this activity, so an activity
     * that registered itself later is not unset by this one being destroyed.
     */
    private void clearReferences() {
        if (this.equals(applicationContext.getCurrentActivity()))
        {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The delivery screens report back through the result code; DeliveryInfo, opened to assign
        // the order, hands back the courier or partner chosen, which is sent to the server below.
        if(resultCode == ActivityRequestCode.DeliveryInfo.getActivityRequestCode() && requestCode != ActivityRequestCode.AssignOrder.getActivityRequestCode()) {
            // Results for acceptOrder and the delivery partner row land here. With updateOrder set
            // in the result, only the assign order choice is copied into orderRequest and the
            // order tab redrawn, with no server call; otherwise a returned order whose status is
            // still pending is accepted. data and its orderRequest binder must be present, as
            // neither is checked for null.
            boolean updateOrder = data.getBooleanExtra("updateOrder", false);
            OrderRequest newOrder = (OrderRequest) ((ObjectWrapperForBinder) data.getExtras().getBinder("orderRequest")).getData();

            if(updateOrder) {
                if(orderRequest != null && orderRequest.deliveryInfo != null && newOrder != null && newOrder.deliveryInfo != null) {
                    // The copy happens only when both the loaded order and the returned one carry
                    // deliveryInfo; otherwise the result is dropped without redrawing.
                    orderRequest.deliveryInfo.assignOrder = newOrder.deliveryInfo.assignOrder;

                    populateFullOrder();
                }
            } else {
                // The returned order's statusID is compared with StatusEnum.pending; any other
                // status, or a null status, ends here without a request.
                if(newOrder.status != null && newOrder.status.statusID == StatusEnum.pending) {
                    confirmAcceptOrder();
                }
            }
        } else if(resultCode == ActivityRequestCode.AssignOrder.getActivityRequestCode() || resultCode == ActivityRequestCode.DeliveryInfo.getActivityRequestCode()) {
            // Trace: assignOrder starts DeliveryInfo with the AssignOrder request code, so a
            // DeliveryInfo result code fails the first test because of that request code and lands
            // here, as does an AssignOrder result code from any request.
            AssignRequest assignRequest = (AssignRequest) ((ObjectWrapperForBinder) data.getExtras().getBinder("assignRequest")).getData();
            sendAssignRequest(assignRequest);
        }
    }

    /**
     * Moves the listed lines to Processing, the step labelled Prepare. When a waiter acts on an
     * order whose responsible user is someone else, a confirmation comes first, and Yes calls
     * again with navigated true, which skips the check. Example: waiter 7 on an order held by user
     * 9 sees the prompt; on an order held by 7, or as a non-waiter, the request goes straight out.
     */
    private void prepareOrder(boolean navigated)
    {
        // The check needs pendingOrder to be non-null, and the prompt shows the responsible user's
        // first and last name. The progress indicator is closed before the prompt, so No leaves
        // the screen idle with the order unchanged.
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        prepareOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            // The body lists only the IDs from articleOrderRequestDetails, so the status change is
            // requested for the lines this screen shows, not for fullOrderRequestDetails; with no
            // lines the ID list is sent empty.
            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = client.ProcessingPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    dismissProgress();
                    // Success closes the screen. A 2xx with a null body falls into the error
                    // branch, where no error body exists and nothing is shown.
                    if (response.body() != null && response.isSuccessful()) {
                        finish();
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            // Try again repeats the call with the same navigated
                                            // flag, so an override the waiter already confirmed is
                                            // not asked about again.
                                            prepareOrder(navigated);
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    dismissProgress();

                    // Only IOException failures offer Try again; any other failure just closes the
                    // progress indicator.
                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    prepareOrder(navigated);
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
                }
            });
        }

    }

    /**
     * Moves the listed lines to Processed, the step labelled Process, through
     * ProcessedPendingOrder. The waiter confirmation, line-ID body, close on success and retry
     * handling work as in prepareOrder; only the endpoint differs.
     */
    private void processOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        processOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = client.ProcessedPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    dismissProgress();
                    // As in the other transitions, the screen closes only when the response is
                    // successful and has a body.
                    if (response.body() != null && response.isSuccessful()) {
                        finish();
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            processOrder(navigated);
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    dismissProgress();

                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieved the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    processOrder(navigated);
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
                }
            });
        }

    }

    /**
     * Asks for a cancellation reason in a dialog that cannot be dismissed by tapping outside it,
     * then hands the text to confirmCancelOrder. The test is against the exact empty string, so a
     * reason of a single space is accepted.
     */
    private void cancelOrder() {
        final EditText edittext = new EditText(getApplicationContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for cancellation")
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setCancelable(false);

        // The EditText is the dialog's only content; its text is read when the positive button is
        // pressed.
        alert.setView(edittext);

        alertDialog = alert.create();

        if (cxt instanceof Activity) {
            Activity activity = (Activity) cxt;
            if (activity != null && !activity.isFinishing()) {
                alertDialog.show();
            }

            // Replaces the default listener so the dialog stays open while the reason is empty
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                    // Empty text marks the field with an error and keeps the dialog open; any
                    // other text closes the dialog and sends the cancellation.
                    if(edittext.getText().toString().equals(""))
                    {
                        edittext.setError("Required!");
                    }
                    else
                    {
                        String reason = edittext.getText().toString();
                        alertDialog.dismiss();
                        confirmCancelOrder(reason);
                    }
                }
            });
        }
    }

    /**
     * Sends the cancellation as a new OrderRequest holding only the order ID and the reason in
     * detail. The local variable shadows the orderRequest field, which is left untouched. Success
     * closes the screen.
     */
    private void confirmCancelOrder(String reason) {
        showProgress("", "Loading...");

        Map<String,String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        OrderRequest orderRequest = new OrderRequest();
        orderRequest.articleOrderRequestID = pendingOrder.articleOrderRequestID;
        orderRequest.detail = reason;

        Call<BaseResponse> call = client.CancelOrder(headerAuthorized, orderRequest);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Try again reopens the reason dialog through cancelOrder
                                        // rather than resending, so the user types the reason
                                        // again.
                                        cancelOrder();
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
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();

                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                cancelOrder();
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
            }
        });
    }

    /**
     * Rejects the listed lines in two steps: the first call only reveals the reason field and
     * returns, and later calls show a warning and stop while the field is empty. No progress
     * indicator is used here, so none of its handlers closes one.
     */
    private void rejectOrder() {
        if(llReason.getVisibility() == View.GONE) {
            llReason.setVisibility(View.VISIBLE);
            return;
        } else {
            if(etReason.getText().toString().equals("")) {
                // The warning is a separate dialog built on the spot; it is not stored in
                // alertDialog and so does not cancel or replace a retry dialog.
                new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme).setMessage("Please complete the reason field!")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                return;
            }
        }

        Map<String,String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for(ArticleOrderRequestDetails p : articleOrderRequestDetails) {
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
        }

        // RejectPendingOrder receives the same line-ID body as the other transitions; success
        // closes the screen.
        Call<OrderResponse> call = client.RejectPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Try again calls rejectOrder again; the reason field is
                                        // visible by then, so the reason is re-checked before the
                                        // request is resent.
                                        rejectOrder();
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
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                // Only IOException failures show a dialog; any other failure is silent.
                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not rerieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                rejectOrder();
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
            }
        });
    }

    /**
     * Commits the listed lines through CommitPendingOrder. changeToNextStatus sends it here when
     * the next status is Committed and nothing is due or the mode is Order; an order with money
     * due in another mode goes to finalizeOrder instead. Confirmation and retry follow
     * prepareOrder.
     */
    private void commitOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        commitOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = client.CommitPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    dismissProgress();
                    // Success closes the screen; error and failure handling offer Try again with
                    // the same navigated flag.
                    if (response.body() != null && response.isSuccessful()) {
                        finish();
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            commitOrder(navigated);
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    dismissProgress();

                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    commitOrder(navigated);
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
                }
            });
        }
    }

    /**
     * Marks the listed lines as picked up, the step labelled Pick-up, through PickupPendingOrder.
     * It uses the same waiter confirmation, closes the screen on success and offers Try again for
     * error bodies and IOException failures.
     */
    private void pickupOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        pickupOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = client.PickupPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    dismissProgress();
                    if (response.body() != null && response.isSuccessful()) {
                        finish();
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            pickupOrder(navigated);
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    dismissProgress();

                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    pickupOrder(navigated);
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
                }
            });
        }
    }

    /**
     * Marks the listed lines as delivered, the step labelled Deliver, through
     * DeliveryPendingOrder, with the same waiter confirmation, close on success and retry handling
     * as the other transitions.
     */
    private void deliveryOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        deliveryOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = client.DeliveryPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    dismissProgress();
                    if (response.body() != null && response.isSuccessful()) {
                        finish();
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            deliveryOrder(navigated);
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    dismissProgress();

                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    deliveryOrder(navigated);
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
                }
            });
        }
    }

    /**
     * Accepts the order after the waiter confirmation. A pending Delivery order with no assign
     * request and no assign order first opens DeliveryInfo to set up delivery; its result returns
     * through onActivityResult, which calls confirmAcceptOrder when the order comes back still
     * pending. Other orders go straight to confirmAcceptOrder.
     */
    public void acceptOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        acceptOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            // Example: a pending Delivery order with no deliveryInfo, or with deliveryInfo whose
            // assign request and assign order are both null, opens DeliveryInfo; the same order
            // with an assign order already set is accepted directly.
            if(pendingOrder.status.code.equals("Pending") && pendingOrder.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode()) && (pendingOrder.deliveryInfo == null || (pendingOrder.deliveryInfo.assignRequest == null && pendingOrder.deliveryInfo.assignOrder == null))) {
                Intent intent = new Intent(this, DeliveryInfo.class);
                Bundle bundle = new Bundle();
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(pendingOrder));
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                intent.putExtras(bundle);

                // The DeliveryInfo request code sends the result to the first branch of
                // onActivityResult, which handles updateOrder and pending-status results.
                startActivityForResult(intent, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
            } else {
                confirmAcceptOrder();
            }
        }
    }

    /**
     * Sends the accept request for the listed lines without the waiter check; within this class it
     * is reached from acceptOrder after that check, from a DeliveryInfo result, or from its own
     * Try again. Success closes the screen.
     */
    private void confirmAcceptOrder()
    {
        Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
        }

        // AcceptPendingOrder takes the same line-ID body as the other pending-order transitions.
        Call<OrderResponse> call = client.AcceptPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        confirmAcceptOrder();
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
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                dismissProgress();

                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                confirmAcceptOrder();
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
            }
        });
    }

    /**
     * Assigns the order for delivery after the waiter confirmation. When pendingOrder already has
     * an assign order, the assignment is confirmed at once; otherwise DeliveryInfo opens with
     * updateOrder set and the AssignOrder request code, and the AssignRequest it returns is sent
     * by sendAssignRequest from onActivityResult. btnAssign calls this too, with navigated false.
     */
    public void assignOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        assignOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            if(pendingOrder.deliveryInfo != null && pendingOrder.deliveryInfo.assignOrder != null) {
                confirmAssignOrder();
            } else {
                Intent intent = new Intent(this, DeliveryInfo.class);
                Bundle bundle = new Bundle();
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(pendingOrder));
                bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                // updateOrder is sent to DeliveryInfo as an intent extra; the AssignOrder request
                // code decides where the result is handled.
                intent.putExtra("updateOrder", true);
                intent.putExtras(bundle);

                startActivityForResult(intent, ActivityRequestCode.AssignOrder.getActivityRequestCode());
            }
        }
    }

    /**
     * Confirms an existing assignment by moving the listed lines through AssignPendingOrder;
     * success closes the screen and Try again resends the same request.
     */
    private void confirmAssignOrder()
    {
        Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails p : articleOrderRequestDetails) {
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(p.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = client.AssignPendingOrder(headerAuthorized, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        confirmAssignOrder();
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
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                dismissProgress();

                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                confirmAssignOrder();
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
            }
        });
    }

    /**
     * Sends the AssignRequest chosen in DeliveryInfo, together with the loaded order's ID, through
     * the delivery client, so orderRequest must have loaded before the result arrives. Success
     * closes the screen; Try again resends the same AssignRequest object.
     */
    private void sendAssignRequest(AssignRequest assignRequest) {
        showProgress("", "Loading...");

        Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        DeliveryClient client = retrofit.create(DeliveryClient.class);

        DeliveryProcessorRequest request = new DeliveryProcessorRequest();
        request.assignRequest = assignRequest;
        // The order ID comes from orderRequest, the full order, while the transition calls
        // identify the order by its line IDs instead.
        request.articleOrderRequestID = orderRequest.articleOrderRequestID;

        Call<BaseResponse<OrderRequest>> call = client.AssignRequest(headerAuthorized, request);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();

                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        sendAssignRequest(assignRequest);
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
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();

                if(t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                sendAssignRequest(assignRequest);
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
            }
        });
    }

    /**
     * Reloads the status-tab lines and pendingOrder from the grouped-details endpoint, filtered by
     * order ID, the due date as epoch milliseconds from Util.dateAsUTC or null, and statusID. Does
     * nothing until pendingOrder has an ID. It never closes the progress indicator itself; callers
     * that show one rely on getFullOrder's response for that.
     */
    public void refreshOrder() {

        if(pendingOrder != null && pendingOrder.articleOrderRequestID != null) {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            Call<OrderRequestGrouped> call = client.GetOrderDetails(headerAuthorized, pendingOrder.articleOrderRequestID, (dueDate != null ? Util.dateAsUTC(dueDate).getTime() : null), statusID);
            call.enqueue(new Callback<OrderRequestGrouped>() {
                @Override
                public void onResponse(Call<OrderRequestGrouped> call, Response<OrderRequestGrouped> response) {
                    if (response.body() != null && response.isSuccessful()) {
                        // The list is cleared before the data is checked, so an empty result
                        // leaves it empty as the screen closes.
                        articleOrderRequestDetails.clear();

                        if(response.body().data != null && response.body().data.size() > 0) {
                            // Only the first group is used: its lines refill the list and are
                            // handed to the adapter, it replaces pendingOrder, and populateUI
                            // redraws the header from it.
                            articleOrderRequestDetails.addAll(response.body().data.get(0).articleOrderRequestDetails);

                            mAdapter.reload(response.body().data.get(0).articleOrderRequestDetails);
                            pendingOrder = response.body().data.get(0);

                            populateUI();
                        } else {
                            // A successful response with no groups closes the screen, since no
                            // order matches this ID and filter any more.
                            finish();
                        }
                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            refreshOrder();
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderRequestGrouped> call, Throwable t) {
                    // Only IOException failures offer Try again; other failures leave the screen
                    // as it is.
                    if(t instanceof IOException) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    refreshOrder();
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
                }
            });
        }
    }

    /**
     * Final step for a Committed order with money due. After the waiter confirmation, a non-zero
     * due amount on the loaded order opens the payment dialog in final mode instead of committing.
     * Otherwise it commits the whole order by ID through CommitOrder, whereas commitOrder sends
     * line IDs. Example: 8.00 due shows a toast and the payment dialog; 0 due commits and closes
     * the screen.
     */
    public void finalizeOrder(boolean navigated)
    {
        if((user != null && user.userType != null && Util.isWaiter(user.userType.userTypeID) && pendingOrder.responsibleUser != null && pendingOrder.responsibleUser.userID != user.userID) && !navigated) {
            dismissProgress();
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                    .setTitle("Info")
                    .setMessage("Order is already taken by waiter " + pendingOrder.responsibleUser.firstName + " " + pendingOrder.responsibleUser.lastName + ". Are you sure you want to proceed?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.cancel();
                        finalizeOrder(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            // The decision reads orderRequest, the full order, not pendingOrder; while
            // orderRequest is still null the commit branch is taken.
            if(orderRequest != null && orderRequest.dueAmount.floatValue() != 0f) {
                dismissProgress();
                Toast.makeText(this, "Please, process the payment.", Toast.LENGTH_SHORT).show();
                // The payment dialog opens with isFinalStatus true; its listener closes the screen
                // once a returned order has nothing left due.
                payOrder(true);
            } else {
                showProgress("", "Loading...");

                Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

                RetrofitClient retrofitClient = new RetrofitClient();
                Retrofit retrofit = retrofitClient.getClient(this);
                ProductClient client = retrofit.create(ProductClient.class);

                CommitOrderRequest request = new CommitOrderRequest();
                // CommitOrderRequest carries only the order ID taken from pendingOrder.
                request.articleOrderRequestID = pendingOrder.articleOrderRequestID;

                Call<BaseResponse<OrderRequest>> call = client.CommitOrder(headerAuthorized, request);
                call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                        dismissProgress();
                        if (response.body() != null && response.isSuccessful()) {
                            finish();
                        } else {
                            JSONObject jObjError = null;
                            if (response.errorBody() != null) {
                                jObjError = ApiHandler.getJsonObject(response.errorBody());

                                if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                    if (alertDialog != null) {
                                        alertDialog.cancel();
                                    }
                                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                            .setTitle(res.getString(R.string.something_went_wrong))
                                            .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                                dialog.cancel();
                                                finalizeOrder(navigated);
                                            })
                                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                            .setCancelable(false)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .create();

                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                        dismissProgress();

                        // A call cancelled on purpose shows nothing; other IOException failures
                        // offer Try again with the connection_lost message, and remaining failures
                        // only close the progress indicator.
                        if (!call.isCanceled()) {
                            if (t instanceof IOException) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(res.getString(R.string.connection_lost))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            finalizeOrder(navigated);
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
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the whole order into orderRequest and draws the order tab through populateFullOrder.
     * Its response closes the progress indicator whether it succeeds or not, which ends the
     * loading state opened by list changes and by onAddItem or onMapViewClicked once the user
     * comes back and onResume reloads.
     */
    public void getFullOrder() {

        if(pendingOrder != null && pendingOrder.articleOrderRequestID != null) {
            Map<String, String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            Retrofit retrofit = retrofitClient.getClient(this);
            ProductClient client = retrofit.create(ProductClient.class);

            Call<OrderRequest> call = client.GetOrder(headerAuthorized, pendingOrder.articleOrderRequestID);
            call.enqueue(new Callback<OrderRequest>() {
                @Override
                public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {
                    dismissProgress();
                    if (response.body() != null && response.isSuccessful()) {
                        // orderRequest is replaced by the new body; the payment dialog, the sales
                        // partner listener and the voucher listener all read this field later.
                        orderRequest = response.body();

                        populateFullOrder();

                    } else {
                        JSONObject jObjError = null;
                        if (response.errorBody() != null) {
                            jObjError = ApiHandler.getJsonObject(response.errorBody());

                            if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            getFullOrder();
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
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderRequest> call, Throwable t) {
                    // Any failure type shows the retry dialog here, not only IOException.
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("Could not retrieve order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getFullOrder();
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
    }

    /**
     * Rebuilds the order tab from orderRequest: full line list, payments, extra charges, included
     * taxes, delivery assignment state, voucher button and an open payment dialog. Returns at once
     * while orderRequest is null. A new adapter and layout manager are created on each call, so
     * repeated reloads replace rather than update them.
     */
    private void populateFullOrder() {
        if(orderRequest == null) { return; }

        // The list is cleared before refilling, and a null line list leaves it empty.
        fullOrderRequestDetails.clear();

        if(orderRequest.articleOrderRequestDetails != null) {
            fullOrderRequestDetails.addAll(orderRequest.articleOrderRequestDetails);
        }

        // Line changes in the full list reload both tabs behind a progress indicator; the total
        // and quantity callbacks do nothing here, while on the status list a changed total reloads
        // the grouped details.
        OnArticleOrderRequestDetailListener articleOrderRequestDetailListener = new OnArticleOrderRequestDetailListener() {
            @Override
            public void onChangeData(List items, ArticleOrderRequestDetails item, OrderRequest pendingOrder) {
                showProgress("", "Loading...");
                refreshOrder();
                getFullOrder();
            }

            @Override
            public void onTotalChanged() {

            }

            @Override
            public void onAddQuantity(Integer articleOrderRequestDetailID) {

            }

            @Override
            public void onSubstractQuantity(Integer articleOrderRequestDetailID) {

            }
        };

        mFullAdapter = new RequestOrderDetailsAdapter(pendingOrder, fullOrderRequestDetails, supplier, cxt, articleOrderRequestDetailListener, false, true, true);
        mFullAdapter.showStatus = true;

        MyCustomLayoutManager myCustomLayoutManager = new MyCustomLayoutManager(getApplicationContext());
        myCustomLayoutManager.isAutoMeasureEnabled();

        rvList_order.setLayoutManager(myCustomLayoutManager);
        rvList_order.setHasFixedSize(true);
        rvList_order.setItemAnimator(new DefaultItemAnimator());
        rvList_order.setAdapter(mFullAdapter);
        rvList_order.setNestedScrollingEnabled(false);
        rvList_order.setClipToPadding(false);
        ((SimpleItemAnimator) rvList_order.getItemAnimator()).setSupportsChangeAnimations(false);
        // Same pool sizing as in createList: one recycled view per full-order line until the
        // posted runnable lowers the cap to 1.
        rvList_order.getRecycledViewPool().setMaxRecycledViews(0, fullOrderRequestDetails.size());

        (new android.os.Handler()).post(new Runnable() {
            @Override
            public void run() {
                rvList_order.getRecycledViewPool().setMaxRecycledViews(0, 1);
            }
        });

        // The payments adapter receives the order itself as well as its payments; a null payment
        // list is shown as empty.
        mPaymentsAdapter.orderRequest = orderRequest;
        if(orderRequest.payments != null) {
            mPaymentsAdapter.onNewData(orderRequest.payments);
        } else {
            mPaymentsAdapter.onNewData(new ArrayList<>());
        }

        // The charges and taxes sections are shown once an order with entries arrives and are not
        // hidden again by this method.
        if(orderRequest != null && orderRequest.extraCharges != null && orderRequest.extraCharges.size() > 0) {
            extraChargeList.clear();
            extraChargeList.addAll(orderRequest.extraCharges);
            extraChargeAdapter.onNewData(extraChargeList);

            rl_extra_charges.setVisibility(View.VISIBLE);
        }

        if(orderRequest != null && orderRequest.includedTaxes != null  && orderRequest.includedTaxes.size() > 0) {
            includedTaxesList.clear();
            includedTaxesList.addAll(orderRequest.includedTaxes);
            includedTaxesAdapter.onNewData(includedTaxesList);

            rl_included_taxes.setVisibility(View.VISIBLE);
        }

        // The assign button is rewired on every reload and always starts assignOrder with the
        // waiter check enabled.
        btnAssign.setOnClickListener(v -> assignOrder(false));

        // Delivery orders show the delivery contact section and then at most one of: a countdown
        // for an open assign request, the partner row for an assign order, or the assign button
        // while the order is not yet picked up, delivered or committed. Other modes hide the
        // delivery contact section.
        if(orderRequest.operationMode != null && orderRequest.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
            ll_delivery_contact_info.setVisibility(View.VISIBLE);
            ll_delivery_partner.setVisibility(View.GONE);
            btnAssign.setVisibility(View.GONE);
            rlCountdownTimer.setVisibility(View.GONE);

            // now is taken once, so the future-date test and the countdown length use the same
            // instant.
            Calendar now = Calendar.getInstance();

            if(orderRequest.deliveryInfo != null) {
                // An assign request counts only while its due date lies in the future; an expired
                // one falls through to the assign order and assign button checks.
                if(orderRequest.deliveryInfo.assignRequest != null && orderRequest.deliveryInfo.assignRequest.dueDate != null && orderRequest.deliveryInfo.assignRequest.dueDate.after(now.getTime())) {
                    rlCountdownTimer.setVisibility(View.VISIBLE);

                    if(countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Counts from now to the due date in one-second ticks, and when it runs out
                    // reloads the full order, which redraws this section. Example: a due date 90
                    // seconds ahead gives about 90,000 ms; each tick casts the remaining
                    // milliseconds to int and divides by 1000, so the first label shows 90 seconds
                    // through Util.secondsToString.
                    countDownTimer = new CountDownTimer(orderRequest.deliveryInfo.assignRequest.dueDate.getTime() - now.getTimeInMillis(), 1000) {
                        @Override
                        public void onTick(long l) {
                            tvCountdownTimer.setText(Util.secondsToString((int) l / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // The reload after the timer ends finds the due date no longer in the
                            // future, so the countdown branch is not taken again.
                            getFullOrder();
                        }
                    }.start();

                    // The contact line reads name, comma, phone; a missing phone leaves an empty
                    // part after the comma, and a missing user clears the line.
                    if(orderRequest.deliveryInfo.assignRequest.user != null) {
                        tv_delivery_contactPerson.setText(String.format("%s, %s", orderRequest.deliveryInfo.assignRequest.user.getFullName(), orderRequest.deliveryInfo.assignRequest.user.phone != null ? orderRequest.deliveryInfo.assignRequest.user.phone : ""));
                    } else {
                        tv_delivery_contactPerson.setText("");
                    }
                } else if(orderRequest.deliveryInfo.assignOrder != null) {
                    ll_delivery_partner.setVisibility(View.VISIBLE);

                    if(orderRequest.deliveryInfo.assignOrder.user != null) {
                        tv_delivery_contactPerson.setText(String.format("%s, %s", orderRequest.deliveryInfo.assignOrder.user.getFullName(), orderRequest.deliveryInfo.assignOrder.user.phone != null ? orderRequest.deliveryInfo.assignOrder.user.phone : ""));
                    } else {
                        tv_delivery_contactPerson.setText("");
                    }

                    // With a partner organization, its logo loads through Picasso with the
                    // progress animation as both placeholder and error image; without one, a fixed
                    // drawable and the text Assigned are shown. Either way tapping the row opens
                    // DeliveryInfo for this order.
                    if(orderRequest.deliveryInfo.assignOrder.organization != null) {
                        Picasso.get().load(orderRequest.deliveryInfo.assignOrder.organization.logo).error(R.drawable.progress_animation).placeholder(R.drawable.progress_animation).into(iv_delivery_partner);
                        tv_delivery_partner_name.setText(orderRequest.deliveryInfo.assignOrder.organization.title);

                        ll_delivery_partner.setOnClickListener(v -> onDeliveryPartnerClicked(orderRequest));
                    } else {
                        iv_delivery_partner.setImageResource(R.drawable.ic_delivery_boy_favorite_grey);
                        tv_delivery_partner_name.setText("Assigned");
                        ll_delivery_partner.setOnClickListener(v -> onDeliveryPartnerClicked(orderRequest));
                    }
                } else if(orderRequest.orderStatus == null || !(orderRequest.orderStatus.statusID == StatusEnum.pickedUp || orderRequest.orderStatus.statusID == StatusEnum.delivered || orderRequest.orderStatus.statusID == StatusEnum.committed) ) {
                    btnAssign.setVisibility(View.VISIBLE);
                }
            } else {
                if(orderRequest.orderStatus == null || !(orderRequest.orderStatus.statusID == StatusEnum.pickedUp || orderRequest.orderStatus.statusID == StatusEnum.delivered || orderRequest.orderStatus.statusID == StatusEnum.committed) ) {
                    btnAssign.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ll_delivery_contact_info.setVisibility(View.GONE);
        }

        // The add voucher button is hidden while the loaded order carries a voucher and shown
        // otherwise.
        if(orderRequest != null && orderRequest.voucher != null) {
            btn_add_voucher.setVisibility(View.GONE);
        } else {
            btn_add_voucher.setVisibility(View.VISIBLE);
        }

        // An open payment dialog gets the reloaded order and refreshes, so its amounts follow
        // payments made while it is on view.
        if(orderRequestPaymentInputDialog != null && orderRequestPaymentInputDialog.isShown()) {
            orderRequestPaymentInputDialog.orderRequest = orderRequest;
            orderRequestPaymentInputDialog.refresh();
        }
    }

    /**
     * Both notification hooks pass the work to the UI thread with runOnUiThread before any view is
     * touched.
     */
    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        runOnUiThread(() -> handleNotification(userNotification));
    }

    @Override
    public void onPushSilentNotification(UserNotification userNotification) {
        runOnUiThread(() -> handleNotification(userNotification));
    }

    /**
     * Reloads both tabs only when the notification's order ID equals the loaded orderRequest's ID.
     * Before the first getFullOrder response, or when the payload has no ID, the notification is
     * ignored. IDs are compared with equals, so boxed values of the same number match.
     */
    private void handleNotification(UserNotification userNotification) {
        if (userNotification != null && userNotification.payload != null && userNotification.payload.articleOrderRequestID != null) {
            if(orderRequest != null && orderRequest.articleOrderRequestID != null) {
                if(userNotification.payload.articleOrderRequestID.equals(orderRequest.articleOrderRequestID)) {
                    refreshOrder();
                    getFullOrder();
                }
            }
        }
    }

    /**
     * Whatever the request code and ID, only the grouped details and header are reloaded; the full
     * order is not fetched here.
     */
    @Override
    public void Refresh(int request, String id) {
        refreshOrder();
    }

    /**
     * Opens the Rabat screen for this order with the order ID and organization ID as strings, the
     * current discount serialised by Convert when one exists, and type discount. Requires
     * pendingOrder.organization to be set and does nothing without an order ID; changes show
     * through onResume's reload on return.
     */
    protected void orderDiscount() {
        if(pendingOrder != null && pendingOrder.articleOrderRequestID != null) {
            Intent intent = new Intent(applicationContext, Rabat.class);

            intent.putExtra("articleOrderRequestID", String.valueOf(pendingOrder.articleOrderRequestID));
            intent.putExtra("organizationID", String.valueOf(pendingOrder.organization.organizationID));

            if(pendingOrder.discount != null ) {
                Convert convert = new Convert();
                // The discount travels as a JSON element produced from the Discount class, so the
                // receiving screen parses it back rather than getting the object.
                intent.putExtra("discount", convert.toJSONElement(pendingOrder.discount,Discount.class));
            }

            intent.putExtra("type", "discount");

            startActivity(intent);
        }
    }

    public void close(View view) {
        finish();
    }

    /**
     * Runs the transition that matches the next-step label, after showing a progress indicator.
     * The decision repeats populateUI's: the same related status, the same Commit-or-finalize rule
     * for money due, and the same Committed-with-money-due fallback. A related status without a
     * case here only closes the progress indicator.
     */
    public void changeToNextStatus(View view) {
        showProgress("", "Loading...");

        // The related status is recomputed from pendingOrder at tap time, so it matches the label
        // drawn by the last populateUI.
        String relatedStatus = Util.getRelatedStatus(pendingOrder.operationMode, pendingOrder.status.code, user.supplier);
        if(relatedStatus != null) {
            switch (relatedStatus) {
                case "Accepted":
                    acceptOrder(false);
                    break;
                case "Processing":
                    prepareOrder(false);
                    break;
                case "Assigned":
                    assignOrder(false);
                    break;
                case "PickedUp":
                    pickupOrder(false);
                    break;
                case "Delivered":
                    deliveryOrder(false);
                    break;
                case "Committed":
                    // Example: next status Committed with 12.50 due in Delivery mode goes to
                    // finalizeOrder, which then decides on orderRequest's due amount; with 0 due,
                    // or in Order mode, commitOrder runs.
                    if(pendingOrder.dueAmount == null || pendingOrder.dueAmount.floatValue() == 0f || pendingOrder.operationMode.equals(OperationModeEnum.Order.getOperationsMode())) {
                        commitOrder(false);
                    } else {
                        finalizeOrder(false);
                    }
                    break;
                case "Processed":
                    processOrder(false);
                    break;
                default:
                    dismissProgress();
                    break;
            }
        } else if(pendingOrder.status.code.equals(StatusEnum.Committed.getStatus()) && pendingOrder.orderStatus != null && (pendingOrder.dueAmount != null && (pendingOrder.dueAmount.floatValue() != 0f || !pendingOrder.orderStatus.code.equals(StatusEnum.Committed.getStatus())))) {
            finalizeOrder(false);
        } else {
            dismissProgress();
        }
    }

    /**
     * Switches to the order tab: shows full order data, payments and sales partners, hides the
     * status list, then fills each info block from pendingOrder and shows the extra info container
     * when any block has data. Requires pendingOrder to be non-null. The cancel button appears
     * only while the overall orderStatus is Pending.
     */
    public void toggleToOrder(View view) {
        btn_operation_mode.setChecked(true);
        btn_status.setChecked(false);

        rl_order_full_data.setVisibility(View.VISIBLE);
        rl_payments.setVisibility(View.VISIBLE);
        rl_sales_partner.setVisibility(View.VISIBLE);
        rvList_status.setVisibility(View.GONE);
        rl_extra_info.setVisibility(View.GONE);
        rl_details.setVisibility(View.GONE);
        btn_cancel_order.setVisibility(View.GONE);

        // The external location shows the organization and department titles, each empty when
        // missing.
        if(pendingOrder.externalLocation != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            rl_externalLocation_info.setVisibility(View.VISIBLE);
            tv_externalLocation_organization.setText(pendingOrder.externalLocation.organization != null ? pendingOrder.externalLocation.organization.title : "");
            tv_externalLocation_department.setText(pendingOrder.externalLocation.department != null ? pendingOrder.externalLocation.department.title : "");
        } else {
            rl_externalLocation_info.setVisibility(View.GONE);
            tv_externalLocation_organization.setText("");
            tv_externalLocation_department.setText("");
        }

        // Address lines come from getAddressLine1 and getAddressLine2 on the delivery address; the
        // fields are cleared when there is no address, so a previous order's text does not linger.
        if(pendingOrder.deliveryAddress != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            rl_deliveryInfo.setVisibility(View.VISIBLE);

            tv_deliveryAddress_line1.setText(pendingOrder.deliveryAddress.getAddressLine1());
            tv_deliveryAddress_line2.setText(pendingOrder.deliveryAddress.getAddressLine2());
            tv_deliveryAddress_detail.setText(pendingOrder.deliveryAddress.detail != null ? pendingOrder.deliveryAddress.detail : "");
        } else {
            rl_deliveryInfo.setVisibility(View.GONE);
            tv_deliveryAddress_line1.setText("");
            tv_deliveryAddress_line2.setText("");
            tv_deliveryAddress_detail.setText("");
        }

        // Contact details fill the name and phone fields; missing values show as empty text.
        if( pendingOrder.contactInfo != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            tv_contactPerson.setText(pendingOrder.contactInfo.name != null ? pendingOrder.contactInfo.name : "");
            tv_phoneNo.setText(pendingOrder.contactInfo.phone != null ? pendingOrder.contactInfo.phone : "");
        } else {
            tv_contactPerson.setText("");
            tv_phoneNo.setText("");
        }

        // Extra info, room and office blocks each show only when their object exists, and a
        // missing room or office number shows as empty text.
        if(pendingOrder.extraInfo != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            ll_extra_info.setVisibility(View.VISIBLE);
            tv_extraInfo.setText(pendingOrder.extraInfo != null ? pendingOrder.extraInfo : "");
        } else {
            ll_extra_info.setVisibility(View.GONE);
            tv_extraInfo.setText("");
        }

        if(pendingOrder.roomInfo != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            ll_room_info.setVisibility(View.VISIBLE);
            tv_roomNo.setText(pendingOrder.roomInfo != null && pendingOrder.roomInfo.number != null ? pendingOrder.roomInfo.number : "");
        } else {
            ll_room_info.setVisibility(View.GONE);
            tv_roomNo.setText("");
        }

        if(pendingOrder.officeInfo != null) {
            rl_extra_info.setVisibility(View.VISIBLE);
            ll_office_info.setVisibility(View.VISIBLE);
            tv_officeNo.setText(pendingOrder.officeInfo != null && pendingOrder.officeInfo.number != null ? pendingOrder.officeInfo.number : "");
        } else {
            ll_office_info.setVisibility(View.GONE);
            tv_officeNo.setText("");
        }

        // The details block was hidden at the top of this method and is shown again only for
        // non-empty detail text.
        if(pendingOrder.detail != null && !pendingOrder.detail.equals("")) {
            rl_details.setVisibility(View.VISIBLE);
            tv_details.setText(pendingOrder.detail);
        }

        // Only a Pending overall status shows the cancel button; it was hidden at the top, so any
        // other status keeps it hidden.
        if(pendingOrder.orderStatus != null) {
            if(pendingOrder.orderStatus != null && pendingOrder.orderStatus.code.equals(StatusEnum.Pending.getStatus())) {
                btn_cancel_order.setVisibility(View.VISIBLE);
            }
        }

        // Marks the saved sales partner in the checkbox adapter; a null salesPartner leaves the
        // adapter's previous selection in place.
        if(pendingOrder.salesPartner != null && salesPartnerAdapter != null) {
            salesPartnerAdapter.selectedItem = pendingOrder.salesPartner;
        }
    }

    /**
     * Switches to the status tab and shows only the status list plus, when pendingOrder has
     * non-empty detail text, the details block. It is called with null from onCreate and copes
     * with pendingOrder still being null.
     */
    public void toggleToStatus(View view) {
        rl_details.setVisibility(View.GONE);
        rl_extra_info.setVisibility(View.GONE);

        btn_operation_mode.setChecked(false);
        btn_status.setChecked(true);

        rl_order_full_data.setVisibility(View.GONE);
        rl_payments.setVisibility(View.GONE);
        rl_sales_partner.setVisibility(View.GONE);
        rvList_status.setVisibility(View.VISIBLE);

        if(pendingOrder != null && pendingOrder.detail != null && !pendingOrder.detail.equals("")) {
            rl_details.setVisibility(View.VISIBLE);
            tv_details.setText(pendingOrder.detail);
        }
    }

    /**
     * Opens the ordering screen to add items to this order, passing its ID and operation mode with
     * addItemsOnExistingOrder set. Requires pendingOrder.organization. The progress shown here
     * closes after onResume's getFullOrder on return.
     */
    public void onAddItem(View view) {
        showProgress("", "Loading...");

        Intent intent = new Intent(this, Order.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ordering screen to the front and closes
        // activities above it, and FLAG_ACTIVITY_NEW_TASK starts it as a new task if needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();

        intent.putExtra("articleOrderRequestID", pendingOrder.articleOrderRequestID);
        intent.putExtra("operationMode", pendingOrder.operationMode);
        intent.putExtra("addItemsOnExistingOrder", true);

        // When the user's supplier belongs to the order's organization, the supplier goes along
        // and the cached products may too; otherwise only the organization ID is passed.
        if(user != null && user.supplier != null && user.supplier.organizationID != null && user.supplier.organizationID.equals(pendingOrder.organization.organizationID)) {
            args.putBinder("supplier", new ObjectWrapperForBinder(user.supplier));

            // Products are passed only if the first one belongs to this organization; the rest of
            // the list is not checked.
            if(allProducts != null && allProducts.size() > 0 && allProducts.get(0) != null && allProducts.get(0).organization != null && allProducts.get(0).organization.organizationID != null && allProducts.get(0).organization.organizationID.equals(pendingOrder.organization.organizationID)) {
                args.putBinder("allProducts", new ObjectWrapperForBinder(allProducts));
            }
        } else {
            intent.putExtra("organizationID", pendingOrder.organization.organizationID);
        }

        // The partner binder wraps the external location's organization, or null when there is
        // none or orderRequest has not loaded yet.
        args.putBinder("partner", new ObjectWrapperForBinder(orderRequest != null && orderRequest.externalLocation != null ? orderRequest.externalLocation.organization : null));

        intent.putExtras(args);

        startActivity(intent);
    }

    /**
     * Opens the voucher dialog for the loaded order's organization, so orderRequest must be
     * loaded.
     */
    public void onAddVoucher(View view) {
        voucherInputDialog = VoucherInputDialog.newInstance();
        voucherInputDialog.organizationID = orderRequest.organization.organizationID;
        voucherInputDialog.mListener = new OnAdapterItemChangedListener<Voucher>() {
            @Override
            public void onItemChanged(Voucher item, int request, boolean returnedResult) {
                // A chosen voucher is set on orderRequest and saved with updateOrder; the dialog
                // closes whether or not a voucher came back.
                if(item != null) {
                    orderRequest.voucher = item;
                    updateOrder();
                }

                voucherInputDialog.dismiss();
            }

            @Override
            public void onItemHighlight(Voucher item, int otherRequest, Voucher otherItem) {

            }
        };
        voucherInputDialog.show(getSupportFragmentManager(), VOUCHER_INPUT_DIALOG);
    }

    /**
     * Opens a new payment dialog for the loaded order and keeps it in the field, so
     * populateFullOrder can refresh it while it is open.
     */
    public void payOrder(boolean isFinalStatus) {
        orderRequestPaymentInputDialog = OrderRequestPaymentInputDialog.newInstance();
        orderRequestPaymentInputDialog.orderRequest = orderRequest;
        orderRequestPaymentInputDialog.isFinalStatus = isFinalStatus;
        orderRequestPaymentInputDialog.mListener = new OnAdapterItemChangedListener<Object>() {
            @Override
            public void onItemChanged(Object item, int request, boolean returnedResult) {
                // The listener reads the dialog's result: an OrderRequest with nothing left due
                // closes the screen, one with money still due reloads both tabs, any other
                // non-null value is treated as a PaymentQrCode and shown, and null dismisses the
                // dialog. Example: a returned order with dueAmount 0 closes the screen; one with
                // 15.00 reloads.
                if(item != null) {
                    if(item instanceof OrderRequest) {
                        if(((OrderRequest) item).dueAmount <= 0f) {
                            finish();
                        } else {
                            refreshOrder();
                            getFullOrder();
                        }
                    } else {
                        showPaymentQrCode((PaymentQrCode) item);
                    }
                } else {
                    orderRequestPaymentInputDialog.dismiss();
                }
            }

            @Override
            public void onItemHighlight(Object item, int otherRequest, Object otherItem) {

            }
        };
        orderRequestPaymentInputDialog.show(getSupportFragmentManager(), ORDER_REQUEST_PAYMENT_INPUT_DIALOG);
    }

    /**
     * Shows the QR code payment dialog for the code returned by the payment dialog; the payment
     * dialog itself stays open.
     */
    public void showPaymentQrCode(PaymentQrCode paymentQrCode) {
        qrCodePaymentInputDialog = QrCodePaymentInputDialog.newInstance();
        qrCodePaymentInputDialog.paymentQrCode = paymentQrCode;
        qrCodePaymentInputDialog.show(getSupportFragmentManager(), QRCODE_PAYMENT_INPUT_DIALOG);
    }

    /**
     * Saves the whole orderRequest through UpdateOrder; the sales partner and voucher changes use
     * it. Like getSalesPartners, it builds a plain Retrofit instance from ApiURL. Success reloads
     * both tabs from the server rather than reading the response payload.
     */
    private void updateOrder() {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ProductClient client = retrofit.create(ProductClient.class);

        Call<BaseResponse<OrderRequest>> call = client.UpdateOrder(ApiHandler.getAuthorizeHeader(this), orderRequest);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();

                if (response.isSuccessful()) {
                    refreshOrder();
                    getFullOrder();

                } else {
                    if (response.errorBody() != null) {
                        dismissProgress();
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            // An error may carry a dialog object, which Convert turns into a
                            // CustomDialog shown with its title, message, image, gallery and three
                            // buttons that each just dismiss. Without one, the server's message,
                            // or connection_lost, is toasted.
                            if (jObjError.optJSONObject("dialog") != null) {
                                JSONObject jCustomDialog = jObjError.optJSONObject("dialog");
                                if (jCustomDialog != null) {
                                    CustomDialog customDialog = new Convert<CustomDialog>().fromJSON(jCustomDialog.toString(), CustomDialog.class);
                                    if (customDialog != null) {
                                        showNotificationDialog(customDialog.title,
                                                customDialog.message,
                                                customDialog.image,
                                                customDialog.gallery,
                                                customDialog.positiveButton,
                                                customDialog.neutralButton,
                                                customDialog.negativeButton, (dialog, which) ->
                                                {
                                                    dialog.dismiss();
                                                }, (dialog, which) ->
                                                {
                                                    dialog.dismiss();
                                                }, (dialog, which) ->
                                                {
                                                    dialog.dismiss();
                                                });

                                    }
                                }

                            } else {
                                // The toast is shown only when ApiHandler.isAuthenticated accepts
                                // the error; otherwise only the progress indicator closes.
                                Toast.makeText(RequestOrderDetails.this, jObjError.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_LONG).show();
                            }
                        }

                    } else {
                        dismissProgress();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                Toast.makeText(RequestOrderDetails.this, res.getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean isValidOrder() {
        return true;
    }

    /**
     * Opens the department popup unless one is already on view. An Integer selection is sent
     * through changeDepartment; any other value, including null, closes the popup.
     */
    public void onChangeDepartment(View view) {
        if(changeDepartmentPopup == null || !changeDepartmentPopup.isShown()) {
            changeDepartmentPopup = new ChangeDepartmentPopup();
            changeDepartmentPopup.mListener = new OnSelectedValueChangeListener<Integer>() {
                @Override
                public void onSelectedValueChange(Object selectedItem) {
                    if(selectedItem != null && selectedItem instanceof Integer) {
                        changeDepartment((Integer) selectedItem);
                    } else {
                        changeDepartmentPopup.dismiss();
                    }
                }

                @Override
                public void onSelectedValueChange(Object selectedObjectA, View selectedObjectB) {

                }
            };
            changeDepartmentPopup.showPopupWindow(view);
        }
    }

    /**
     * Moves the loaded order to another department, sending only its ID and the department ID, so
     * orderRequest must be loaded. No progress indicator is used here.
     */
    public void changeDepartment(Integer departmentID) {
        Map<String,String> headerAuthorized = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        OrderRequest changeDepartmentRequest = new OrderRequest();
        changeDepartmentRequest.articleOrderRequestID = orderRequest.articleOrderRequestID;
        changeDepartmentRequest.departmentID = departmentID;

        Call<OrderResponse> call = client.OrderRequestChangeDepartment(headerAuthorized, changeDepartmentRequest);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                // Success closes the popup and toasts the server's message; the order is not
                // reloaded, so the screen keeps showing the previous data.
                if (response.body() != null && response.isSuccessful()) {
                    if(changeDepartmentPopup != null && changeDepartmentPopup.isShown()) {
                        changeDepartmentPopup.dismiss();
                    }

                    Toast.makeText(RequestOrderDetails.this, response.body().message, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObjError = null;
                    if (response.errorBody() != null) {
                        jObjError = ApiHandler.getJsonObject(response.errorBody());

                        if (ApiHandler.isAuthenticated(jObjError, RequestOrderDetails.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            // Error dialogs here offer only Close, with no Try again.
                            alertDialog = new AlertDialog.Builder(RequestOrderDetails.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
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
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // A NoConnectivityException becomes a short toast; any other failure shows a
                // dialog with only Close.
                if(t instanceof NoConnectivityException){
                    Toast.makeText(cxt,res.getString(R.string.connection_lost),Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(RequestOrderDetails.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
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
            }
        });

    }

    public void onAddDiscount(View view) {
        orderDiscount();
    }

    public void onCancelOrder(View view) {
        cancelOrder();
    }

    /**
     * Opens the delivery map view for pendingOrder with the DeliveryOrder request code;
     * onActivityResult acts only on DeliveryInfo and AssignOrder result codes. The progress shown
     * here is closed by the reload in onResume on return.
     */
    public void onMapViewClicked(View view)
    {
        showProgress("", "Loading...");
        Intent intent = new Intent(this, DeliveryOrderView.class);
        Bundle args = new Bundle();
        args.putBinder("orderRequest", new ObjectWrapperForBinder(pendingOrder));
        intent.putExtras(args);
        startActivityForResult(intent, ActivityRequestCode.DeliveryOrder.getActivityRequestCode());
    }

    /**
     * Calls the contact phone directly with ACTION_CALL, which needs the CALL_PHONE permission.
     * Without it, the permission is requested and onRequestPermissionsResult places the call once
     * granted.
     */
    public void onPhoneClicked(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
        } else {
            try {
                // A missing contact or phone does nothing; a SecurityException from starting the
                // call is printed and the screen stays as it is.
                if (pendingOrder.contactInfo != null && pendingOrder.contactInfo.phone != null) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+pendingOrder.contactInfo.phone));
                    startActivity(callIntent);
                }

            } catch (SecurityException e){

                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a chat for the contact phone as a web link handed to ACTION_VIEW; does nothing when
     * pendingOrder, the contact or the phone is missing.
     */
    public void onWhatsappClicked(View view) {

        if(pendingOrder != null && pendingOrder.contactInfo != null && pendingOrder.contactInfo.phone != null) {
            // Util.formatPhoneForWhatsapp turns the stored phone into the form the link expects
            // before it is appended.
            String phone = Util.formatPhoneForWhatsapp(pendingOrder.contactInfo.phone);

            Uri uri = Uri.parse("https://wa.me/"+phone);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(myIntent);
        }
    }

    /**
     * Handles the phone permission request: when the first result is granted, the permission is
     * checked again and the call placed. A denial, an empty result or another request code does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)    {
        switch (requestCode) {
            case REQUEST_PHONE_CALL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (pendingOrder.contactInfo != null && pendingOrder.contactInfo.phone != null) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingOrder.contactInfo.phone));

                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                                return;
                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Opens DeliveryInfo for the given order with the DeliveryInfo request code, so its result is
     * handled by the first branch of onActivityResult.
     */
    private void onDeliveryPartnerClicked(OrderRequest orderRequest) {
        Intent intent = new Intent(cxt, DeliveryInfo.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        intent.putExtras(bundle);

        startActivityForResult(intent, ActivityRequestCode.DeliveryInfo.getActivityRequestCode());
    }
}
