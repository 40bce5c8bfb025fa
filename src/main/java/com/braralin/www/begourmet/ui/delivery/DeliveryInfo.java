/*
 * Hosts a form for one delivery order: it reads a supplier, an order and a mode string from the
 * launching intent, shows pickup and delivery contacts, addresses, package options, times and
 * payment choice, and passes the edited AssignRequest and OrderRequest on. Text watchers and
 * adapter listeners write each edit straight into the orderRequest and assignRequest fields, so
 * those objects, not the views, are what later screens and server calls receive. onCreate runs
 * init, then populateUI, then getOrganizationSmartContract. init must come first because
 * populateUI uses the views and adapters it creates. The contract request chains into getArticles,
 * which calls populateUI again once a delivery article arrives. The mode string (Assign, Request
 * or Create) decides which fields can be edited and which cancel or update endpoint is called.
 * Child screens report back through onActivityResult, which either refreshes the form or returns
 * the data to the caller and finishes.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.adapters.CommunicationTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryContentTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryTransportTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryWeightTypeAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.AssignRequestDetail;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CommunicationType;
import com.braralin.www.begourmet.api.entities.DeliveryContentType;
import com.braralin.www.begourmet.api.entities.DeliveryTransportType;
import com.braralin.www.begourmet.api.entities.DeliveryWeightType;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.deliveryProcessor.DeliveryProcessorRequest;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.enums.ProductTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseListener;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.MapSearch;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PaymentMethods;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity behind the delivery form; its fields hold the views bound in init, the option lists
 * backing four RecyclerView adapters, and the order state that every listener, dialog and network
 * callback reads and writes on the main thread.
 */
public class DeliveryInfo extends BaseActivity {

    /**
     * Panels and labels are looked up in init; the order_info_panel group and its sub-panels are
     * only made visible by populateUI, and only when an existing assignment carries the matching
     * order number, courier or timestamp.
     */
    private LinearLayout form_panel;
    private LinearLayout order_info_panel;
    private LinearLayout order_no_panel;
    private LinearLayout delivery_boy_name_panel;
    private LinearLayout delivery_boy_phone_panel;
    private LinearLayout otp_panel;
    private LinearLayout assigning_time_panel;
    private TextView tv_order_no;
    private TextView tv_delivery_boy_name;
    private TextView tv_delivery_boy_phone;
    private TextView tv_otp;
    private TextView tv_assigning_time;
    private ImageView iv_delivery_boy_location;
    private TextView tv_package_content_number;
    private TextView tv_pickup_info_number;
    private TextView tv_delivery_info_number;
    private LinearLayout package_info_panel;
    private LinearLayout payment_info_panel;
    private TextView tv_currency_code;
    private EditText et_package_amount;
    private EditText et_package_content;
    private EditText et_pickup_name;
    private EditText et_pickup_phone;
    private TextView tv_pickup_date;
    private TextView tv_delivery_date;
    private TextView tv_pickup_address;
    private EditText et_delivery_name;
    private EditText et_delivery_phone;
    private TextView tv_delivery_address;
    private RecyclerView rv_content_type;
    private RecyclerView rv_vehicle_type;
    private RecyclerView rv_weights;
    private RecyclerView rv_communication_type;
    private Button btn_confirm;
    private Button btn_cancel_order;
    private Button btn_update_order;
    private Button btn_submit;
    private Button btn_skip;
    private RelativeLayout btn_close;
    private RelativeLayout rl_pickup_address_pin;
    private RelativeLayout rl_delivery_address_pin;
    private LinearLayout vehicle_type_panel;
    private LinearLayout weight_type_panel;
    private LinearLayout communication_type_panel;
    private LinearLayout content_type_panel;
    private LinearLayout package_content_panel;
    private LinearLayout pickup_info_panel;
    private LinearLayout pickup_time_panel;
    private LinearLayout delivery_time_panel;
    private LinearLayout delivery_info_panel;

    /**
     * Backing lists handed to the adapters in init; they start empty, and populateUI supplies the
     * supplier's delivery options through each adapter's onNewData instead of adding to these
     * lists here.
     */
    private List<DeliveryContentType> contentTypeList = new ArrayList<>();
    private DeliveryContentTypeAdapter contentTypeAdapter;
    private List<DeliveryTransportType> transportTypeList = new ArrayList<>();
    private DeliveryTransportTypeAdapter transportTypeAdapter;
    private List<DeliveryWeightType> weightTypeList = new ArrayList<>();
    private DeliveryWeightTypeAdapter weightTypeAdapter;
    private List<CommunicationType> communicationTypeList = new ArrayList<>();
    private CommunicationTypeAdapter communicationTypeAdapter;

    /**
     * The field initializer runs during construction, so context refers to this activity; the
     * error dialogs test it with instanceof Activity and isFinishing before showing anything.
     */
    private Context context = this;
    private Resources res;
    /**
     * Row index from the caller's intent, -1 when the extra is missing; it is only echoed back in
     * result intents so the caller can find the row it opened.
     */
    private int position;

    protected ApplicationContext applicationContext;

    /**
     * A single dialog reference is kept; each error path cancels the previous dialog before
     * building a new one, so at most one error dialog from this screen is on display.
     */
    private AlertDialog alertDialog;
    /**
     * Passed to the distance computation in computeDistance; it is built at the end of init, so
     * computeDistance must not run before init.
     */
    private BaseListener distanceListener;
    /**
     * Both start as the moment the activity is constructed; init then moves them using the
     * operation mode's pickup lead time and the order's due date, and the picker dialogs keep
     * pickup no later than delivery.
     */
    private Date pickupDate = new Date();
    private Date deliveryDate = new Date();

    /**
     * Logged-in user from the session; submit and populatePaymentTypes read its user type to pick
     * the follow-on screen and the visible payment buttons.
     */
    private User user;
    private Supplier supplier;
    /**
     * Order being edited; text watchers, address results and payment choices write into it
     * directly, and several paths create an empty OrderRequest when it is null so those writes
     * have a target.
     */
    private OrderRequest orderRequest;
    private OrderRequest clonedOrderRequest;
    /**
     * Working delivery assignment: listeners store content, transport, weight, communication
     * choices and the two times here, and submit and the update calls send it on.
     */
    private AssignRequest assignRequest;
    /**
     * Filled asynchronously by getOrganizationSmartContract; submit forwards whatever is here at
     * that moment, which is null if the request has not finished.
     */
    private SmartContract smartContract;
    /**
     * Order line built from the first delivery product returned by getArticles; the package amount
     * watcher adds it to the order when the order has no lines yet.
     */
    private ArticleOrderRequestDetails deliveryArticle;
    /**
     * Flag from the intent that is echoed back in results; the cancel and update success paths
     * send true in its place.
     */
    private boolean updateOrder;
    /**
     * Kept as a plain string rather than the enum so the mode switches can use the string
     * constants below as case labels; onCreate overwrites this default with the intent value.
     */
    private String upsertDeliveryModeEnum = UpsertDeliveryModeEnum.Assign.getUpsertDeliveryMode();

    /**
     * Three modes whose text equals their names; the static string constants repeat those texts
     * because switch case labels must be compile-time constants, and the code switches on the
     * string field, never on enum values.
     */
    public enum UpsertDeliveryModeEnum {
        Assign("Assign"),
        Request("Request"),
        Create("Create");

        private final String upsertDeliveryMode;
        public static final String assign = "Assign";
        public static final String request = "Request";
        public static final String create = "Create";

        UpsertDeliveryModeEnum(String upsertDeliveryMode) {
            this.upsertDeliveryMode = upsertDeliveryMode;
        }

        public String getUpsertDeliveryMode() {return this.upsertDeliveryMode;}
        @Override public String toString() {return this.upsertDeliveryMode; }
    }

    /**
     * Creating assignRequest here keeps it non-null for init's listeners and date logic even when
     * the intent carries no existing assignment to clone.
     */
    public DeliveryInfo() {
        assignRequest = new AssignRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to ApplicationContext, which tracks the current activity
        // used by onResume and clearReferences.
        this.applicationContext = (ApplicationContext) getApplicationContext();

        setContentView(R.layout.activity_delivery_info);
        user = new Session(this).getUser();

        res = getResources();

        // Extras arrive as binders wrapping objects; if the supplier key holds anything else,
        // supplier stays null and populateUI skips every supplier-based option.
        if (getIntent().getExtras() != null) {
            IBinder binder = getIntent().getExtras().getBinder("supplier");
            if(binder instanceof ObjectWrapperForBinder) {
                ObjectWrapperForBinder objectWrapperForBinder = (ObjectWrapperForBinder) binder;
                supplier = (Supplier) objectWrapperForBinder.getData();
            }
        }
        // When the order already has an assignOrder it takes precedence over an assignRequest; the
        // chosen one goes through cloneObject and becomes this screen's working assignRequest,
        // otherwise the constructor's empty instance stays.
        if (getIntent().getExtras() != null) {
            IBinder binder = getIntent().getExtras().getBinder("orderRequest");
            if(binder instanceof ObjectWrapperForBinder) {
                ObjectWrapperForBinder objectWrapperForBinder = (ObjectWrapperForBinder) binder;
                orderRequest = (OrderRequest) objectWrapperForBinder.getData();
                if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null) {
                    assignRequest = orderRequest.deliveryInfo.assignOrder.cloneObject();
                } else if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignRequest != null) {
                    assignRequest = orderRequest.deliveryInfo.assignRequest.cloneObject();
                }
            }
        }
        position = getIntent().getIntExtra("position", -1);
        updateOrder = getIntent().getBooleanExtra("updateOrder", false);

        // A missing or empty mode falls back to Assign; any other unknown text is kept as is and
        // then matches no case in the mode switches, so those switches do nothing for it.
        upsertDeliveryModeEnum = getIntent().getStringExtra("upsertDeliveryMode");
        if(upsertDeliveryModeEnum == null || upsertDeliveryModeEnum.equals(""))
            upsertDeliveryModeEnum = UpsertDeliveryModeEnum.Assign.getUpsertDeliveryMode(); // Default value

        // Order matters: init binds views and adapters and sets the dates, populateUI fills them
        // from the order and supplier, and only then is the contract fetched, because its callback
        // calls populateUI again.
        init();
        populateUI();
        getOrganizationSmartContract();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one each time it comes to the foreground.
        this.applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Registers this activity as current again before the pause completes.
        this.applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the tracked current activity is released while this
        // instance is still valid.
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void clearReferences(){
        // Only clears the tracked activity when it is still this instance, so a newer activity
        // that already registered itself is left in place.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * Binds every view, wires the four option adapters and the text watchers into assignRequest
     * and orderRequest, and derives the starting pickup and delivery times. It expects onCreate to
     * have read supplier, orderRequest and assignRequest already, since the time logic depends on
     * them.
     */
    public void init() {
        et_package_content = (EditText) findViewById(R.id.et_package_content);
        tv_pickup_address = (TextView) findViewById(R.id.tv_pickup_address);
        et_pickup_name = (EditText) findViewById(R.id.et_pickup_name);
        et_pickup_phone = (EditText) findViewById(R.id.et_pickup_phone);
        tv_delivery_address = (TextView) findViewById(R.id.tv_delivery_address);
        et_delivery_name = (EditText) findViewById(R.id.et_delivery_name);
        et_delivery_phone = (EditText) findViewById(R.id.et_delivery_phone);
        rv_content_type = (RecyclerView) findViewById(R.id.rv_content_type);
        rv_vehicle_type = (RecyclerView) findViewById(R.id.rv_vehicle_type);
        rv_weights = (RecyclerView) findViewById(R.id.rv_weights);
        rv_communication_type = (RecyclerView) findViewById(R.id.rv_communication_type);
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);
        rl_pickup_address_pin = (RelativeLayout) findViewById(R.id.rl_pickup_address_pin);
        rl_delivery_address_pin = (RelativeLayout) findViewById(R.id.rl_delivery_address_pin);
        vehicle_type_panel = (LinearLayout) findViewById(R.id.vehicle_type_panel);
        package_content_panel = (LinearLayout) findViewById(R.id.package_content_panel);
        content_type_panel = (LinearLayout) findViewById(R.id.content_type_panel);
        weight_type_panel = (LinearLayout) findViewById(R.id.weight_type_panel);
        pickup_info_panel = (LinearLayout) findViewById(R.id.pickup_info_panel);
        pickup_time_panel = (LinearLayout) findViewById(R.id.pickup_time_panel);
        delivery_info_panel = (LinearLayout) findViewById(R.id.delivery_info_panel);
        delivery_time_panel = (LinearLayout) findViewById(R.id.delivery_time_panel);
        communication_type_panel = (LinearLayout) findViewById(R.id.communication_type_panel);
        tv_pickup_date = (TextView) findViewById(R.id.tv_pickup_date);
        tv_delivery_date = (TextView) findViewById(R.id.tv_delivery_date);
        form_panel = (LinearLayout) findViewById(R.id.form_panel);
        btn_skip = (Button) findViewById(R.id.btn_skip);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel_order = (Button) findViewById(R.id.btn_cancel_order);
        btn_update_order = (Button) findViewById(R.id.btn_update_order);
        order_info_panel = (LinearLayout) findViewById(R.id.order_info_panel);
        order_no_panel = (LinearLayout) findViewById(R.id.order_no_panel);
        delivery_boy_name_panel = (LinearLayout) findViewById(R.id.delivery_boy_name_panel);
        delivery_boy_phone_panel = (LinearLayout) findViewById(R.id.delivery_boy_phone_panel);
        otp_panel = (LinearLayout) findViewById(R.id.otp_panel);
        assigning_time_panel = (LinearLayout) findViewById(R.id.assigning_time_panel);
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_delivery_boy_name = (TextView) findViewById(R.id.tv_delivery_boy_name);
        tv_delivery_boy_phone = (TextView) findViewById(R.id.tv_delivery_boy_phone);
        tv_otp = (TextView) findViewById(R.id.tv_otp);
        tv_assigning_time = (TextView) findViewById(R.id.tv_assigning_time);
        iv_delivery_boy_location = (ImageView) findViewById(R.id.iv_delivery_boy_location);
        tv_package_content_number = (TextView) findViewById(R.id.tv_package_content_number);
        tv_pickup_info_number = (TextView) findViewById(R.id.tv_pickup_info_number);
        tv_delivery_info_number = (TextView) findViewById(R.id.tv_delivery_info_number);
        package_info_panel = (LinearLayout) findViewById(R.id.package_info_panel);
        payment_info_panel = (LinearLayout) findViewById(R.id.payment_info_panel);
        // The payment radio group, its buttons and ll_paymentMethod are fields declared in the
        // payment section near the end of the class.
        ll_paymentMethod = (LinearLayout) findViewById(R.id.ll_paymentMethod);
        rg_payment_methods = (RadioGroup) findViewById(R.id.rg_payment_methods);
        btn_cash_payment = (RadioButton) findViewById(R.id.btn_cash_payment);
        btn_card_payment = (RadioButton) findViewById(R.id.btn_card_payment);
        btn_room_payment = (RadioButton) findViewById(R.id.btn_room_payment);
        btn_wallet_payment = (RadioButton) findViewById(R.id.btn_wallet_payment);
        btn_app_card_payment = (RadioButton) findViewById(R.id.btn_app_card_payment);
        tv_currency_code = (TextView) findViewById(R.id.tv_currency_code);
        et_package_amount = (EditText) findViewById(R.id.et_package_amount);

        // The content adapter reports the full list of selected content types; their titles are
        // joined with single spaces, stored as the content type and shown in the package box.
        // Example: selections titled Food and Documents give the text Food Documents.
        OnSelectedValueChangeListener onSelectedContentTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                if (data != null) {
                    List<DeliveryContentType> deliveryContentTypeList = (List<DeliveryContentType>) data;
                    if (deliveryContentTypeList != null) {
                        // details is created on first use because an assignment read from the
                        // intent, or a fresh one, may have none.
                        if (assignRequest.details == null)
                            assignRequest.details = new AssignRequestDetail();
                        List<String> names = new ArrayList<>();
                        for(DeliveryContentType deliveryContentType : deliveryContentTypeList){
                            names.add(deliveryContentType.title);
                        }

                        assignRequest.details.contentType = TextUtils.join(" ",names);
                        // Setting the text also fires the package content watcher added further
                        // down, which writes the same joined string to details.contentType again.
                        et_package_content.setText(TextUtils.join(" ",names));
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object data, View view) {

            }
        };
        contentTypeAdapter = new DeliveryContentTypeAdapter(context, contentTypeList, onSelectedContentTypeListener);
        rv_content_type.setAdapter(contentTypeAdapter);

        // The transport adapter reports a single chosen type, which replaces any earlier choice in
        // the assignment details.
        OnSelectedValueChangeListener onSelectedTransportTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                if (data != null) {
                    DeliveryTransportType deliveryTransportType = (DeliveryTransportType) data;
                    if (deliveryTransportType != null) {
                        if (assignRequest.details == null)
                            assignRequest.details = new AssignRequestDetail();
                        assignRequest.details.transportType = deliveryTransportType;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object data, View view) {
            }
        };
        transportTypeAdapter = new DeliveryTransportTypeAdapter(context, transportTypeList, onSelectedTransportTypeListener);
        rv_vehicle_type.setAdapter(transportTypeAdapter);

        // The weight adapter also reports one chosen type; it replaces the previous weight in the
        // assignment details.
        OnSelectedValueChangeListener onSelectedWeightTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                if (data != null) {
                    DeliveryWeightType deliveryWeightType = (DeliveryWeightType) data;
                    if (deliveryWeightType != null) {
                        if (assignRequest.details == null)
                            assignRequest.details = new AssignRequestDetail();
                        assignRequest.details.weightType = deliveryWeightType;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object data, View view) {

            }
        };
        weightTypeAdapter = new DeliveryWeightTypeAdapter(context, weightTypeList, onSelectedWeightTypeListener);
        rv_weights.setAdapter(weightTypeAdapter);

        // The communication adapter reports a list; the list object itself is stored, so the
        // details see whatever that list holds.
        OnSelectedValueChangeListener onSelectedCommunicationTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object data) {
                if (data != null) {
                    List<CommunicationType> communicationTypeList = (List<CommunicationType>) data;
                    if (communicationTypeList != null) {
                        if (assignRequest.details == null)
                            assignRequest.details = new AssignRequestDetail();
                        assignRequest.details.communicationTypes = communicationTypeList;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object data, View view) {

            }
        };
        communicationTypeAdapter = new CommunicationTypeAdapter(context, communicationTypeList, onSelectedCommunicationTypeListener);
        rv_communication_type.setAdapter(communicationTypeAdapter);

        // Initial labels show the construction-time dates; populateUI shows them again after the
        // adjustments made below.
        tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pickupDate));
        tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(deliveryDate));

        // Closing finishes without setting a result, so the caller receives no result intent from
        // this path.
        btn_close.setOnClickListener(v -> finish());

        // Any edit of the package text, typed or set by the content type listener, overwrites
        // details.contentType with the whole current text.
        et_package_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (assignRequest.details == null)
                    assignRequest.details = new AssignRequestDetail();
                assignRequest.details.contentType = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each link of the supplier's settings is checked because any of them may be missing; the
        // lead time applies only when the order names an operation mode.
        if (supplier != null && supplier.properties != null && supplier.properties.operationMode != null && supplier.properties.operationMode.properties != null) {
            if(orderRequest != null && orderRequest.operationMode != null) {
                OperationModeProperty operationModeProperty = supplier.getOperationModeProperties(orderRequest.operationMode);
                if (operationModeProperty != null && operationModeProperty.pickupTime != null && operationModeProperty.pickupTime.value != null) {
                    Calendar cal = Calendar.getInstance();
                    // Pickup becomes now plus the mode's pickup time in minutes; intValue drops
                    // any fraction. Example: a value of 30 at 10:00 gives 10:30.
                    cal.add(Calendar.MINUTE, (operationModeProperty.pickupTime.value.intValue()));
                    pickupDate = cal.getTime();
                }
            }
        }
        // A due date replaces the delivery time, and when the delivery address knows its distance,
        // pickup moves back by the driving time, overriding the lead time above. Example: due
        // 12:00 with a driving time of 25 gives pickup 11:35.
        if (orderRequest != null && orderRequest.dueDate != null) {
            // From here deliveryDate is the same Date object as orderRequest.dueDate, so the
            // setTime calls below and in the pickers change the order's due date as well.
            deliveryDate = orderRequest.dueDate;
            if(orderRequest.deliveryAddress != null && orderRequest.deliveryAddress.distance != null) {
                int drivingTime = orderRequest.deliveryAddress.getDrivingTime();
                final Calendar cal = Calendar.getInstance();
                cal.setTime(deliveryDate);
                cal.add(Calendar.MINUTE, (drivingTime * -1));
                pickupDate = cal.getTime();
            }
        }

        // A pickup computed in the past, for example from an overdue due date, is moved to now.
        if(pickupDate.getTime() < new Date().getTime())
            pickupDate = new Date();

        // Delivery may not precede pickup: with pickup 10:30 and delivery 10:00, delivery becomes
        // 10:30. setTime changes the existing Date object instead of replacing it.
        if(pickupDate.getTime() > deliveryDate.getTime())
            deliveryDate.setTime(pickupDate.getTime());

        // The assignment starts with the adjusted times so submit sends them even if the user
        // never opens a picker.
        assignRequest.deliveryTime = deliveryDate;
        assignRequest.pickupTime = pickupDate;

        // Each contact watcher builds the missing order, address and contact objects on demand, so
        // typing works even before populateUI has filled them in.
        et_pickup_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orderRequest == null) orderRequest = new OrderRequest();
                if(orderRequest.pickupAddress == null)
                    orderRequest.pickupAddress = new UserAddress();
                if(orderRequest.pickupAddress.contactInfo == null)
                    orderRequest.pickupAddress.contactInfo = new UserContact();

                orderRequest.pickupAddress.contactInfo.name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same chain as the pickup name watcher, storing the phone text exactly as typed with no
        // format check.
        et_pickup_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orderRequest == null) orderRequest = new OrderRequest();
                if(orderRequest.pickupAddress == null)
                    orderRequest.pickupAddress = new UserAddress();
                if(orderRequest.pickupAddress.contactInfo == null)
                    orderRequest.pickupAddress.contactInfo = new UserContact();

                orderRequest.pickupAddress.contactInfo.phone = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Writes the delivery contact name; populateUI may have made this contact the same object
        // as orderRequest.contactInfo, in which case that contact changes too.
        et_delivery_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orderRequest == null) orderRequest = new OrderRequest();
                if(orderRequest.deliveryAddress == null)
                    orderRequest.deliveryAddress = new UserAddress();
                if(orderRequest.deliveryAddress.contactInfo == null)
                    orderRequest.deliveryAddress.contactInfo = new UserContact();

                orderRequest.deliveryAddress.contactInfo.name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Writes the delivery contact phone, creating the order, address and contact objects when
        // any is missing.
        et_delivery_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orderRequest == null) orderRequest = new OrderRequest();
                if(orderRequest.deliveryAddress == null)
                    orderRequest.deliveryAddress = new UserAddress();
                if(orderRequest.deliveryAddress.contactInfo == null)
                    orderRequest.deliveryAddress.contactInfo = new UserContact();

                orderRequest.deliveryAddress.contactInfo.phone = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The amount always goes to the first order line. When the order has no lines, the
        // cloneObject result of deliveryArticle is added first; if deliveryArticle has not loaded
        // yet, nothing is stored.
        et_package_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orderRequest == null) orderRequest = new OrderRequest();
                if(orderRequest.articleOrderRequestDetails == null)
                    orderRequest.articleOrderRequestDetails = new ArrayList<>();

                if(orderRequest.articleOrderRequestDetails.size() <= 0 && deliveryArticle != null)
                    orderRequest.articleOrderRequestDetails.add(deliveryArticle.cloneObject());

                if(orderRequest.articleOrderRequestDetails.size() > 0) {
                    try {
                        // An empty box stores 0 and text such as 12.5 stores 12.5; a parse failure
                        // leaves the previous price unchanged.
                        orderRequest.articleOrderRequestDetails.get(0).price = s.toString() != null && !s.toString().equals("") ? Float.parseFloat(s.toString()) : 0;
                    } catch (NumberFormatException e) {
                        // Incomplete input such as a lone separator keeps the previous price.
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Listener for the distance computation; both callbacks leave the screen as it is.
        distanceListener = new BaseListener() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailed(Object error) {

            }
        };
    }

    /**
     * Dispatch is on resultCode, not requestCode: each child screen reports its own identity as
     * the result code. data and its extras are used without a null check, so every handled child
     * must return an intent with the expected binder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished assignment from AssignDeliveryOrder is passed up together with the order, and
        // this screen closes; a null assignment leaves the form open.
        if (resultCode == ActivityRequestCode.AssignOrder.getActivityRequestCode()) {
            Bundle args = data.getExtras();
            AssignRequest assignRequest_ = (AssignRequest) ((ObjectWrapperForBinder) args.getBinder("assignRequest")).getData();
            if(assignRequest_ != null) {
                Intent intent = getIntent();
                // The launching intent is reused as the result, so its original extras, such as
                // supplier and mode, go back to the caller with the new ones.
                intent.putExtra("position", position);
                intent.putExtra("updateOrder", updateOrder);
                Bundle bundle = new Bundle();
                bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest_));
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                intent.putExtras(bundle);
                setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                this.finish();
            }
        } else if (resultCode == ActivityRequestCode.UserAddress.getActivityRequestCode()) {
            Bundle args = data.getExtras();
            int addressTypeID = args.getInt("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
            if(orderRequest == null) orderRequest = new OrderRequest();
            if(addressTypeID == AddressTypeEnum.PickupAddress.getAddressType()) {
                orderRequest.pickupAddress = (UserAddress) ((ObjectWrapperForBinder) args.getBinder("userAddress")).getData();
            } else {
                orderRequest.deliveryAddress = (UserAddress) ((ObjectWrapperForBinder) args.getBinder("userAddress")).getData();
            }
            // Distance is recomputed for the new pair of addresses, then populateUI redraws the
            // address labels and contacts from the order.
            computeDistance();
            populateUI();
        } else if (resultCode == ActivityRequestCode.PaymentType.getActivityRequestCode()) {
            Bundle args = data.getExtras();
            paymentType = ((PaymentType) ((ObjectWrapperForBinder) args.getBinder("paymentType")).getData());
            populatePaymentMethod();
        } else if (resultCode == ActivityRequestCode.DeliverySummary.getActivityRequestCode()) {
            Bundle args = data.getExtras();
            AssignRequest assignRequest_ = (AssignRequest) ((ObjectWrapperForBinder) args.getBinder("assignRequest")).getData();
            if(assignRequest_ != null) {
                Intent intent = getIntent();
                intent.putExtra("position", position);
                intent.putExtra("updateOrder", updateOrder);
                Bundle bundle = new Bundle();
                bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest_));
                bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                intent.putExtras(bundle);
                setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                this.finish();
            }
        }
    }

    /**
     * Compute distance
     */
    private void computeDistance() {
        // Needs both addresses and a pickup location; the delivery address object computes its own
        // distance from the pickup coordinates and reports through distanceListener.
        if(orderRequest.pickupAddress != null && orderRequest.deliveryAddress != null) {
            orderRequest.deliveryAddress.computeGoogleDistance(
                    this,
                    orderRequest.pickupAddress.location.getLatitude(),
                    orderRequest.pickupAddress.location.getLongitude(),
                    distanceListener);
        }
    }

    /**
     * Required fields inside delivery_info_page are checked first; prepareData then completes the
     * order. Dispatchers go to DeliverySummary and other user types to AssignDeliveryOrder, each
     * result coming back to onActivityResult under that screen's code. user and its userType must
     * be non-null here.
     */
    public void submit(View view) {
        if(!Util.checkFieldsRequired(findViewById(R.id.delivery_info_page), context))
            return;

        prepareData();

        if(Util.isDispatcher(user.userType.userTypeID)) {
            Intent intent = new Intent(this, DeliverySummary.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
            bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
            bundle.putBinder("smartContract", new ObjectWrapperForBinder(smartContract));
            bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            intent.putExtras( bundle ) ;
            // The mode travels on as a string extra so the child screen can apply the same Assign,
            // Request or Create rules.
            intent.putExtra("upsertDeliveryMode", upsertDeliveryModeEnum);
            startActivityForResult(intent, ActivityRequestCode.DeliverySummary.getActivityRequestCode());
        } else {
            Intent intent = new Intent(this, AssignDeliveryOrder.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
            bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
            bundle.putBinder("smartContract", new ObjectWrapperForBinder(smartContract));
            bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            intent.putExtras( bundle ) ;
            intent.putExtra("upsertDeliveryMode", upsertDeliveryModeEnum);
            startActivityForResult(intent, ActivityRequestCode.AssignOrder.getActivityRequestCode());
        }
    }

    /**
     * Only the Request and Create modes change the order; in Assign mode the order is passed on as
     * received.
     */
    private void prepareData() {
        switch (upsertDeliveryModeEnum) {
            case UpsertDeliveryModeEnum.request:
            case UpsertDeliveryModeEnum.create:
                // A brand new order gets the shipping operation mode, the supplier as both
                // organization and department, and a creation timestamp.
                if(orderRequest == null) {
                    orderRequest = new OrderRequest();
                    orderRequest.operationMode = OperationModeEnum.Shipping.getOperationsMode();
                    orderRequest.organization = supplier;
                    orderRequest.department = supplier;
                    orderRequest.timeStamp = new Date();

                    // A new order has no due date yet, so it becomes now and dueTimeStamp is set
                    // to its UTC form.
                    if(orderRequest.dueDate == null )
                        orderRequest.dueDate = Calendar.getInstance().getTime();

                    if(orderRequest.dueDate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(orderRequest.dueDate);
                        orderRequest.dueTimeStamp = Util.dateToUTC(cal.getTime());
                    } else {
                        orderRequest.dueTimeStamp = Util.dateToUTC(Calendar.getInstance().getTime());
                    }
                }
                // The screen's payment choice always replaces the order's, including replacing it
                // with null when nothing is selected.
                orderRequest.paymentType = paymentType;
                // When the order already carries an assignRequest with a pickup time, the due date
                // becomes that pickup time; dueTimeStamp is then recomputed in UTC from the
                // resulting due date.
                if(orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignRequest != null && orderRequest.deliveryInfo.assignRequest.pickupTime != null)
                    orderRequest.dueDate = orderRequest.deliveryInfo.assignRequest.pickupTime;

                if(orderRequest.dueDate == null )
                    orderRequest.dueDate = Calendar.getInstance().getTime();

                if(orderRequest.dueDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(orderRequest.dueDate);
                    orderRequest.dueTimeStamp = Util.dateToUTC(cal.getTime());
                } else {
                    orderRequest.dueTimeStamp = Util.dateToUTC(Calendar.getInstance().getTime());
                }
                break;
        }
    }

    /**
     * populateUI always leaves orderRequest and its pickupAddress non-null, so the current address
     * and the pickup type are normally sent to MapSearch; the result returns through the
     * UserAddress branch of onActivityResult.
     */
    public void onPickupAddressClicked(View view) {
        Intent intent = new Intent(this, MapSearch.class);
        if(orderRequest.pickupAddress != null) {
            Bundle bundle = new Bundle();
            bundle.putBinder("userAddress", new ObjectWrapperForBinder(orderRequest.pickupAddress));
            intent.putExtra("addressTypeID", AddressTypeEnum.PickupAddress.getAddressType());
            intent.putExtras( bundle ) ;
        }

        // A progress indicator is shown before launching the map screen; it is not dismissed in
        // this method.
        showProgress("","Loading...");
        startActivityForResult(intent, ActivityRequestCode.UserAddress.getActivityRequestCode());
    }

    /**
     * Mirrors the pickup handler for the delivery address, tagging the request with the delivery
     * address type.
     */
    public void onDeliveryAddressClicked(View view) {
        Intent intent = new Intent(this, MapSearch.class);
        if(orderRequest.deliveryAddress != null) {
            Bundle bundle = new Bundle();
            bundle.putBinder("userAddress", new ObjectWrapperForBinder(orderRequest.deliveryAddress));
            intent.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
            intent.putExtras( bundle ) ;
        }

        showProgress("","Loading...");
        startActivityForResult(intent, ActivityRequestCode.UserAddress.getActivityRequestCode());
    }

    /**
     * Returns only the order and position, without an assignment or the updateOrder flag, and
     * closes the screen.
     */
    public void skip(View view) {
        Intent intent = getIntent();
        intent.putExtra("position", position);
        Bundle bundle = new Bundle();
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        intent.putExtras(bundle);
        setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
        this.finish();
    }

    /**
     * Applies the mode's edit rules, loads the supplier's delivery options, fills missing order
     * defaults, shows an existing assignment read-only, and finally rebuilds the payment buttons.
     * It runs from onCreate, after an address result, and again after getArticles loads the
     * delivery article.
     */
    private void populateUI() {
        switch (upsertDeliveryModeEnum) {
            // Request and Create leave the contact fields editable and hide Skip, since Skip
            // returns without an assignment.
            case UpsertDeliveryModeEnum.create:
            case UpsertDeliveryModeEnum.request:
                et_delivery_name.setEnabled(true);
                et_delivery_phone.setEnabled(true);
                et_pickup_name.setEnabled(true);
                et_pickup_phone.setEnabled(true);
                btn_skip.setVisibility(View.GONE);
                break;
            // Assign mode makes the contacts read-only, hides the address pins, and hides the
            // package and payment sections, which are managed elsewhere in this mode.
            case UpsertDeliveryModeEnum.assign:
                rl_pickup_address_pin.setVisibility(View.GONE);
                rl_delivery_address_pin.setVisibility(View.GONE);
                et_delivery_name.setEnabled(false); et_delivery_name.setBackgroundColor(Color.TRANSPARENT);
                et_delivery_phone.setEnabled(false); et_delivery_phone.setBackgroundColor(Color.TRANSPARENT);
                et_pickup_name.setEnabled(false); et_pickup_name.setBackgroundColor(Color.TRANSPARENT);
                et_pickup_phone.setEnabled(false); et_pickup_phone.setBackgroundColor(Color.TRANSPARENT);
                package_info_panel.setVisibility(View.GONE);
                payment_info_panel.setVisibility(View.GONE);
                break;
        }

        if(supplier != null) {
            // A supplier without content types hides the whole content section instead of showing
            // an empty list.
            if(supplier.properties != null && supplier.properties.delivery != null && supplier.properties.delivery.contentTypes != null && supplier.properties.delivery.contentTypes.size() > 0)
                contentTypeAdapter.onNewData(supplier.properties.delivery.contentTypes);
            else
                content_type_panel.setVisibility(View.GONE);

            if(supplier.properties != null && supplier.properties.delivery != null && supplier.properties.delivery.transportTypes != null && supplier.properties.delivery.transportTypes.size() > 0) {
                // Inside this branch the list is non-empty, so the transport choice is always
                // marked required when the section is shown.
                transportTypeAdapter.required = (supplier.properties.delivery.transportTypes.size() > 0 ? true : false);
                transportTypeAdapter.onNewData(supplier.properties.delivery.transportTypes);
            } else
                vehicle_type_panel.setVisibility(View.GONE);

            if(supplier.properties != null && supplier.properties.delivery != null && supplier.properties.delivery.weightTypes != null && supplier.properties.delivery.weightTypes.size() > 0) {
                // As with transport, a shown weight section is always marked required.
                weightTypeAdapter.required = (supplier.properties.delivery.weightTypes.size() > 0 ? true : false);
                weightTypeAdapter.onNewData(supplier.properties.delivery.weightTypes);
            } else
                weight_type_panel.setVisibility(View.GONE);

            if(supplier.properties != null && supplier.properties.delivery != null && supplier.properties.delivery.communicationTypes != null && supplier.properties.delivery.communicationTypes.size() > 0)
                communicationTypeAdapter.onNewData(supplier.properties.delivery.communicationTypes);
            else
                communication_type_panel.setVisibility(View.GONE);

            // Currency code next to the amount box; empty when the supplier has no currency.
            tv_currency_code.setText(supplier.currency != null ? supplier.currency.code : "" );
        }

        // From here orderRequest is guaranteed non-null for the rest of this method and for later
        // handlers.
        if(orderRequest == null) orderRequest = new OrderRequest();

        if(supplier != null) {
            // Pickup defaults to the supplier's own address only when the order has none.
            if(orderRequest.pickupAddress == null)
                orderRequest.pickupAddress = supplier.getAddressObject();

            orderRequest.organization = supplier;
            orderRequest.department = supplier;
        }

        // The order's contact comes from the logged-in user when the order has none; with no user
        // it stays null.
        if(orderRequest.contactInfo == null)
            orderRequest.contactInfo = user != null ? user.getContactInfo(false).cloneObject() : null;


        if(orderRequest != null) {
            if(orderRequest.deliveryAddress == null)
                orderRequest.deliveryAddress = new UserAddress();

            // A delivery contact is created only when missing; when the order has a contact it is
            // assigned directly, so both fields then hold the same object.
            if(orderRequest.deliveryAddress.contactInfo == null) {
                orderRequest.deliveryAddress.contactInfo = new UserContact();
                if(orderRequest.contactInfo != null)
                    orderRequest.deliveryAddress.contactInfo = orderRequest.contactInfo;
            }

            if(orderRequest.deliveryAddress != null)
                tv_delivery_address.setText(orderRequest.deliveryAddress.getAddress());
            if(orderRequest.deliveryAddress != null && orderRequest.deliveryAddress.contactInfo != null) {
                et_delivery_name.setText(orderRequest.deliveryAddress.contactInfo.getName());
                if(orderRequest.deliveryAddress.contactInfo.phone != null)
                    et_delivery_phone.setText(orderRequest.deliveryAddress.contactInfo.phone);
            }

            if(orderRequest.pickupAddress == null)
                orderRequest.pickupAddress = new UserAddress();

            // The pickup contact fallbacks run in order and the last non-null wins: empty contact,
            // then the responsible user, then the logged-in user, so the logged-in user takes
            // precedence.
            if(orderRequest.pickupAddress.contactInfo == null)
            {
                orderRequest.pickupAddress.contactInfo = new UserContact();
                if(orderRequest.responsibleUser != null)
                    orderRequest.pickupAddress.contactInfo = orderRequest.responsibleUser.getContactInfo(false).cloneObject();
                if(user != null)
                    orderRequest.pickupAddress.contactInfo = user.getContactInfo(false).cloneObject();

                // A missing or empty pickup phone falls back to the supplier's phone when there is
                // a supplier.
                if(orderRequest.pickupAddress.contactInfo.phone == null || orderRequest.pickupAddress.contactInfo.phone.equals(""))
                    orderRequest.pickupAddress.contactInfo.phone = (supplier != null ? supplier.phone : orderRequest.pickupAddress.contactInfo.phone);
            }

            if(orderRequest.pickupAddress != null)
                tv_pickup_address.setText(orderRequest.pickupAddress.getAddress());
            if(orderRequest.pickupAddress != null && orderRequest.pickupAddress.contactInfo != null) {
                et_pickup_name.setText(orderRequest.pickupAddress.contactInfo.getName());
                if(orderRequest.pickupAddress.contactInfo.phone != null)
                    et_pickup_phone.setText(orderRequest.pickupAddress.contactInfo.phone);
            }

            // An existing assignOrder is preferred over an assignRequest, matching the choice made
            // in onCreate.
            AssignRequest assignRequest_ = null;
            if((orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null) || (orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignRequest != null)) {
                if(orderRequest.deliveryInfo.assignOrder != null)
                    assignRequest_ = orderRequest.deliveryInfo.assignOrder;
                else
                    assignRequest_ = orderRequest.deliveryInfo.assignRequest;
            }

            // With an existing assignment the form switches to managing it: Submit and Skip are
            // hidden and Cancel and Update are shown.
            if (assignRequest_ != null) {
                form_panel.setEnabled(false);
                btn_skip.setVisibility(View.GONE);
                btn_submit.setVisibility(View.GONE);
                btn_cancel_order.setVisibility(View.VISIBLE);
                btn_update_order.setVisibility(View.VISIBLE);
                if(assignRequest_ != null) {
                    if(assignRequest_.details != null) {
                        if(assignRequest_.details.contentType != null)
                            et_package_content.setText(assignRequest_.details.contentType);
                        if(assignRequest_.details.transportType != null) {
                            // Saved choices are restored by setting the adapter's selection fields
                            // and refreshing, not by calling the selection listeners.
                            transportTypeAdapter.selectedItem = assignRequest_.details.transportType;
                            transportTypeAdapter.notifyDataSetChanged();
                        }
                        if(assignRequest_.details.weightType != null) {
                            weightTypeAdapter.selectedItem = assignRequest_.details.weightType;
                            weightTypeAdapter.notifyDataSetChanged();
                        }
                        if(assignRequest_.details.communicationTypes != null) {
                            communicationTypeAdapter.selectedItems = assignRequest_.details.communicationTypes;
                            communicationTypeAdapter.notifyDataSetChanged();
                        }
                    }
                    // A saved pickup time replaces the computed one both on screen and in the
                    // working assignment; without one the computed time stays.
                    if(assignRequest_.pickupTime != null) {
                        tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(assignRequest_.pickupTime));
                        pickupDate = assignRequest_.pickupTime;
                        assignRequest.pickupTime = pickupDate;
                    } else
                        tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pickupDate));

                    // Same for the delivery time: a saved value replaces the computed one
                    // everywhere, otherwise the computed value is shown.
                    if(assignRequest_.deliveryTime != null) {
                        tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(assignRequest_.deliveryTime));
                        deliveryDate = assignRequest_.deliveryTime;
                        assignRequest.deliveryTime = deliveryDate;
                    } else
                        tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(deliveryDate));

                    // The order info panel becomes visible as soon as any of its parts has data.
                    if (assignRequest_.orderID != null) {
                        order_info_panel.setVisibility(View.VISIBLE);
                        order_no_panel.setVisibility(View.VISIBLE);
                        tv_order_no.setText(assignRequest_.orderID.toString());
                    }
                    if (assignRequest_.user != null && (assignRequest_.user.firstName != null || assignRequest_.user.lastName != null)) {
                        order_info_panel.setVisibility(View.VISIBLE);
                        delivery_boy_name_panel.setVisibility(View.VISIBLE);
                        tv_delivery_boy_name.setText(String.format("%s",assignRequest_.user.getFullName()));
                    }
                    if (assignRequest_.user != null && assignRequest_.user.phone != null) {
                        order_info_panel.setVisibility(View.VISIBLE);
                        delivery_boy_phone_panel.setVisibility(View.VISIBLE);
                        tv_delivery_boy_phone.setText(String.format("%s",assignRequest_.user.phone));
                    }
                    // With no courier assigned yet, the panel shows how long ago the assignment
                    // was created, computed from its timestamp to now.
                    if (assignRequest_ != null && assignRequest_.user == null) {
                        order_info_panel.setVisibility(View.VISIBLE);
                        assigning_time_panel.setVisibility(View.VISIBLE);
                        tv_assigning_time.setText(String.format("%s",Util.getTimeDifference(assignRequest_.timeStamp, new Date())));
                    }
                    // The courier location view only reacts to taps when a courier is assigned.
                    if(assignRequest_.user != null)
                        iv_delivery_boy_location.setOnClickListener(v -> showDeliveryBoyLocation());
                }
            } else {
                tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pickupDate));
                tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(deliveryDate));
            }

            // The amount box shows the first line's price; populating it fires the amount watcher,
            // which writes the same value back. The price must be non-null here.
            if(orderRequest.articleOrderRequestDetails != null && orderRequest.articleOrderRequestDetails.size() > 0)
                et_package_amount.setText(orderRequest.articleOrderRequestDetails.get(0).price.toString());

            // A payment type saved on the order becomes the screen's current choice before the
            // buttons are built.
            if(orderRequest.paymentType != null)
                paymentType = orderRequest.paymentType;
        }

        populatePaymentTypes();
    }

    /**
     * Picks the cancel endpoint for the mode; an unknown mode string does nothing.
     */
    public void cancelOrder(View view) {
        switch (upsertDeliveryModeEnum) {
            case UpsertDeliveryModeEnum.assign:
                cancelAssignedOrder();
                break;
            case UpsertDeliveryModeEnum.request:
                cancelDeliveryRequest();
                break;
            case UpsertDeliveryModeEnum.create:
                cancelDeliveryOrder();
                break;
        }
    }

    /**
     * Asks the server to cancel the courier assignment, identified only by the order's
     * articleOrderRequestID.
     */
    private void cancelAssignedOrder() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        DeliveryProcessorRequest request = new DeliveryProcessorRequest();
        request.articleOrderRequestID = orderRequest.articleOrderRequestID;
        Call<BaseResponse<OrderRequest>> call = mApiService.CancelAssign(headers, request);
        Gson gson = new Gson();
        String json = gson.toJson(request);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                // On success the returned assignOrder is merged only when the local order already
                // had one; the caller then receives the order with updateOrder set to true and
                // this screen closes.
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                       response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo.assignOrder = response.body().payload.deliveryInfo.assignOrder;
                    }
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    intent.putExtras(bundle);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    // An error body triggers a dialog only when ApiHandler.isAuthenticated accepts
                    // it; the message comes from the body's message field, or the connection_lost
                    // text when that field is absent.
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        cancelAssignedOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // The dialog is shown only while this activity is not finishing.
                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                // Only IOException failures offer a retry; other failures just dismiss the
                // progress indicator.
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                cancelAssignedOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels a delivery request by sending the whole order.
     */
    private void cancelDeliveryRequest() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Call<BaseResponse<OrderRequest>> call = mApiService.CancelDeliveryRequest(headers, orderRequest);
        Gson gson = new Gson();
        String json = gson.toJson(assignRequest);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                            response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo.assignOrder = response.body().payload.deliveryInfo.assignOrder;
                    }
                    // This success result carries only position and the flag, not the order or
                    // assignment binders.
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        cancelDeliveryRequest();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                cancelDeliveryRequest();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels a created delivery order by sending the whole order; success and error handling
     * follow cancelDeliveryRequest.
     */
    private void cancelDeliveryOrder() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Call<BaseResponse<OrderRequest>> call = mApiService.CancelOrder(headers, orderRequest);
        Gson gson = new Gson();
        String json = gson.toJson(assignRequest);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                            response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo.assignOrder = response.body().payload.deliveryInfo.assignOrder;
                    }
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        cancelDeliveryOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                cancelDeliveryOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the update endpoint for the mode; an unknown mode string does nothing.
     */
    public void updateOrder(View view) {
        switch (upsertDeliveryModeEnum) {
            case UpsertDeliveryModeEnum.assign:
                updateAssignedOrder();
                break;
            case UpsertDeliveryModeEnum.request:
                updateDeliveryRequest();
                break;
            case UpsertDeliveryModeEnum.create:
                updateDeliveryOrder();
                break;
        }
    }

    /**
     * Sends the order id with the working assignment, so changed options and times reach the
     * server.
     */
    private void updateAssignedOrder() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        DeliveryProcessorRequest request = new DeliveryProcessorRequest();
        request.articleOrderRequestID = orderRequest.articleOrderRequestID;
        request.assignOrder = assignRequest;
        Call<BaseResponse<OrderRequest>> call = mApiService.EditAssignRequest(headers, request);
        Gson gson = new Gson();
        String json = gson.toJson(request);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                            response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo.assignOrder = response.body().payload.deliveryInfo.assignOrder;
                    }
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    intent.putExtras(bundle);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        updateAssignedOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                updateAssignedOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the order id, the working assignment, both addresses and the screen's payment choice
     * in one request.
     */
    private void updateDeliveryRequest() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        DeliveryProcessorRequest request = new DeliveryProcessorRequest();
        request.articleOrderRequestID = orderRequest.articleOrderRequestID;
        request.assignOrder = assignRequest;
        request.pickupAddress = orderRequest.pickupAddress;
        request.deliveryAddress = orderRequest.deliveryAddress;
        request.paymentType = paymentType;
        Call<BaseResponse<OrderRequest>> call = mApiService.EditDeliveryRequest(headers, request );
        Gson gson = new Gson();
        String json = gson.toJson(request);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // Unlike the other handlers, success replaces the order's whole deliveryInfo
                    // with the server's, provided the order already had one.
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo != null &&
                       response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo = response.body().payload.deliveryInfo;
                    }
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    intent.putExtras(bundle);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        updateDeliveryRequest();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                updateDeliveryRequest();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the whole order; assignment edits reach the server only if they were placed on the
     * order itself.
     */
    private void updateDeliveryOrder() {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        DeliveryClient mApiService = new RetrofitClient().getClient(this).create(DeliveryClient.class);
        Call<BaseResponse<OrderRequest>> call = mApiService.EditOrder(headers, orderRequest);
        Gson gson = new Gson();
        String json = gson.toJson(assignRequest);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest != null && orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null &&
                            response.body().payload != null && response.body().payload.deliveryInfo != null) {
                        orderRequest.deliveryInfo.assignOrder = response.body().payload.deliveryInfo.assignOrder;
                    }
                    Intent intent = getIntent();
                    intent.putExtra("position", position);
                    intent.putExtra("updateOrder", true);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    intent.putExtras(bundle);
                    setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                    finish();
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jObjError, DeliveryInfo.this)) {
                            // error case
                            if (alertDialog != null)
                                alertDialog.cancel();

                            alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        updateDeliveryOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity){
                                Activity activity = (Activity) DeliveryInfo.this.context;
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
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(DeliveryInfo.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                updateDeliveryOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity){
                        Activity activity = (Activity) DeliveryInfo.this.context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The picker only offers times from now on, yet the listener clamps again because the clock
     * moves while the dialog is open. A pickup later than delivery drags delivery along: choosing
     * 14:00 with delivery at 13:00 sets delivery to 14:00.
     */
    public void showPickupDateDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
        .bottomSheet()
        .mustBeOnFuture()
        .bottomSheetHeight(500)
        .curved()
        .title("Select Date")
        .defaultDate(pickupDate)
        .minDateRange(new Date())
        .listener(date -> {
            // A new Date object is created, so pickupDate no longer shares an object with any
            // earlier value.
            pickupDate = new DateTime(date).toDate();
            if(pickupDate.getTime() < new Date().getTime())
                pickupDate.setTime(new Date().getTime());

            tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pickupDate));
            assignRequest.pickupTime = pickupDate;

            if(pickupDate.getTime() > deliveryDate.getTime()) {
                // setTime changes deliveryDate in place, which also changes orderRequest.dueDate
                // when init made them the same object.
                deliveryDate.setTime(pickupDate.getTime());
                assignRequest.deliveryTime = deliveryDate;
                tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(deliveryDate));
            }
        }).display();
    }

    /**
     * The earliest offered time is the assignment's pickup time, or now when there is none. A
     * delivery earlier than pickup drags pickup back: choosing 11:00 with pickup at 12:00 sets
     * pickup to 11:00.
     */
    public void showDeliveryDateDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .mustBeOnFuture()
                .bottomSheetHeight(500)
                .curved()
                .title("Select Date")
                .defaultDate(deliveryDate)
                .minDateRange(assignRequest.pickupTime != null ? assignRequest.pickupTime : new Date())
                .listener(date -> {
                    deliveryDate = new DateTime(date).toDate();
                    if(deliveryDate.getTime() < new Date().getTime())
                        deliveryDate.setTime(new Date().getTime());

                    tv_delivery_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(deliveryDate));
                    assignRequest.deliveryTime = deliveryDate;

                    if(deliveryDate.getTime()  < pickupDate.getTime()) {
                        pickupDate.setTime(deliveryDate.getTime());
                        assignRequest.pickupTime = pickupDate;
                        tv_pickup_date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pickupDate));
                    }
                }).display();
    }

    /**
     * Opens the courier location screen with the current order; nothing is returned from it.
     */
    public void showDeliveryBoyLocation() {
        Intent intent = new Intent(context, DeliveryBoyLocation.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /************** Payment */
    public PaymentType paymentType;
    /**
     * Payment widgets are bound in init; populatePaymentTypes decides which buttons are visible.
     */
    private RadioGroup rg_payment_methods;
    private RadioButton btn_cash_payment, btn_card_payment, btn_room_payment, btn_wallet_payment, btn_app_card_payment;
    private LinearLayout ll_paymentMethod;
    /**
     * A new PaymentType is created unless the current one already has the same type text, so
     * re-clicking a method keeps its card, wallet or room details while switching methods discards
     * them. App, Wallet and Room then open PaymentMethods to pick those details.
     */
    public void onPaymentMethodClicked(View view) {
        boolean isClicked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.btn_cash_payment:
                if (isClicked) {
                    if(paymentType == null || (paymentType == null || paymentType.type == null) || (paymentType != null && paymentType.type != null && !paymentType.type.equals("Cash")))
                        paymentType = new PaymentType();

                    paymentType.type = PaymentTypeEnum.Cash.getPaymentType();
                    paymentType.code = "cash";
                    paymentType.title = "Cash";
                }
                break;
            case R.id.btn_card_payment:
                if (isClicked) {
                    if(paymentType == null || (paymentType == null || paymentType.type == null) || (paymentType != null && paymentType.type != null && !paymentType.type.equals("Card")))
                        paymentType = new PaymentType();

                    paymentType.type = PaymentTypeEnum.Card.getPaymentType();
                    paymentType.code = "pos";
                    paymentType.title = "Card";
                }
                break;
            case R.id.btn_app_card_payment:
                if (isClicked) {
                    if(paymentType == null || (paymentType == null || paymentType.type == null) || (paymentType != null && paymentType.type != null && !paymentType.type.equals("App")))
                        paymentType = new PaymentType();

                    paymentType.type = PaymentTypeEnum.App.getPaymentType();
                    paymentType.code = "card";
                    paymentType.title = "App";
                    selectPaymentMethod(view);
                }
                break;
            case R.id.btn_wallet_payment:
                if (isClicked) {
                    if(paymentType == null || (paymentType == null || paymentType.type == null) || (paymentType != null && paymentType.type != null && !paymentType.type.equals("Wallet")))
                        paymentType = new PaymentType();

                    paymentType.type = PaymentTypeEnum.Wallet.getPaymentType();
                    paymentType.code = "wallet";
                    paymentType.title = "Wallet";
                    selectPaymentMethod(view);
                }
                break;
            case R.id.btn_room_payment:
                if (isClicked) {
                    if(paymentType == null || (paymentType == null || paymentType.type == null) || (paymentType != null && paymentType.type != null && !paymentType.type.equals("Room")))
                        paymentType = new PaymentType();

                    paymentType.type = PaymentTypeEnum.Room.getPaymentType();
                    paymentType.code = "room";
                    paymentType.title = "Room";
                    selectPaymentMethod(view);
                }
                break;
        }

        // Redraws the check marks and detail panels from the updated paymentType.
        populatePaymentMethod();
    }

    /**
     * Opens PaymentMethods only for an authenticated user and only when the order has an operation
     * mode, because the allowed payment types are filtered by that mode. Without a supplier no
     * payment types are passed.
     */
    public void selectPaymentMethod(View view) {
        if (Util.isAuthenticated(this, null, true)) {
            if(orderRequest.operationMode == null) {
                Toast.makeText(this, res.getString(R.string.operation_mode_select_an_operation_mode), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(this, PaymentMethods.class);
            Bundle bundle = new Bundle();
            bundle.putBinder("paymentType", new ObjectWrapperForBinder(paymentType));
            intent.putExtras( bundle ) ;
            // The operation mode goes along as its own extra, next to the supplier's payment types
            // already filtered by that mode.
            intent.putExtra("operationMode", orderRequest.operationMode);
            // get payment types
            if(supplier != null) {
                intent.putExtra("paymentTypes", new Convert().toJSONElement(Util.getPaymentTypes(supplier.paymentTypes, orderRequest.operationMode)));
                intent.putExtra("supplier", new Convert().toJSONElement(supplier, Supplier.class));
            }
            if(supplier != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.paymentGatewayID != null)
                intent.putExtra("paymentGatewayID", supplier.paymentSettings.paymentGateway.paymentGatewayID);

            // A progress indicator is shown before launching; the chosen type returns through the
            // PaymentType branch of onActivityResult.
            showProgress("","Loading...");
            startActivityForResult(intent, ActivityRequestCode.PaymentType.getActivityRequestCode());
        }
    }

    /**
     * All five buttons start hidden. Employees always get cash, card and room; other users get one
     * button per supplier payment code for this operation mode, and unknown codes show nothing.
     * orderRequest must be non-null.
     */
    private void populatePaymentTypes() {
        btn_cash_payment.setVisibility(View.GONE);
        btn_card_payment.setVisibility(View.GONE);
        btn_room_payment.setVisibility(View.GONE);
        btn_wallet_payment.setVisibility(View.GONE);
        btn_app_card_payment.setVisibility(View.GONE);

        List<PaymentTypeElement> paymentTypeElementList = supplier != null ? Util.getPaymentTypes(supplier.paymentTypes, orderRequest.operationMode) : null;
        if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            btn_cash_payment.setVisibility(View.VISIBLE);
            btn_card_payment.setVisibility(View.VISIBLE);
            btn_room_payment.setVisibility(View.VISIBLE);
        } else if (paymentTypeElementList != null) {
            for (PaymentTypeElement paymentTypeElement : paymentTypeElementList) {
                switch (paymentTypeElement.code) {
                    case "cash":
                        btn_cash_payment.setVisibility(View.VISIBLE);
                        break;
                    case "pos":
                        btn_card_payment.setVisibility(View.VISIBLE);
                        break;
                    case "card":
                        btn_app_card_payment.setVisibility(View.VISIBLE);
                        break;
                    case "room":
                        btn_room_payment.setVisibility(View.VISIBLE);
                        break;
                    case "wallet":
                        btn_wallet_payment.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // The saved type's text picks the button to check, and any unrecognised text checks cash;
        // populatePaymentMethod then redoes this marking.
        if(paymentType != null) {
            switch (paymentType.type) {
                case "Cash":
                    btn_cash_payment.setChecked(true);
                    break;
                case "Card":
                    btn_card_payment.setChecked(true);
                    break;
                case "App":
                    btn_app_card_payment.setChecked(true);
                    break;
                case "Room":
                    btn_room_payment.setChecked(true);
                    break;
                case "Wallet":
                    btn_wallet_payment.setChecked(true);
                    break;
                default:
                    btn_cash_payment.setChecked(true);
                    break;
            }
        }

        populatePaymentMethod();
    }

    /**
     * Looks the detail views up on each call, clears every check, re-checks the button matching
     * paymentType, and shows only the detail panel for that method. With no payment type the whole
     * payment method area is hidden.
     */
    private void populatePaymentMethod() {
        LinearLayout ll_card_info = findViewById(R.id.ll_card_info);
        LinearLayout ll_wallet = findViewById(R.id.ll_wallet);
        LinearLayout ll_room_data = findViewById(R.id.ll_room_data);
        TextView tvCardNo = findViewById(R.id.tvCardNo);
        TextView tvCardHolder = findViewById(R.id.tvCardHolder);
        ImageView ivCardLogo = findViewById(R.id.ivCardLogo);
        TextView tvCardExpiry = findViewById(R.id.tvCardExpiry);
        TextView tvWallet = findViewById(R.id.tvWallet);
        ImageView ivWalletLogo = findViewById(R.id.ivWalletLogo);
        TextView room_contactPerson = findViewById(R.id.tvRoom_contactPerson);
        TextView room_roomNo = findViewById(R.id.tvRoom_roomNo);

        btn_cash_payment.setChecked(false);
        btn_card_payment.setChecked(false);
        btn_room_payment.setChecked(false);
        btn_wallet_payment.setChecked(false);
        btn_app_card_payment.setChecked(false);
        // Clearing the group as well as each button resets the group's own checked state before
        // the single re-check below.
        rg_payment_methods.clearCheck();

        if (paymentType != null) {
            ll_paymentMethod.setVisibility(View.VISIBLE);

            switch (paymentType.type) {
                case "Cash":
                    btn_cash_payment.setChecked(true);
                    break;
                case "Card":
                    btn_card_payment.setChecked(true);
                    break;
                case "App":
                    btn_app_card_payment.setChecked(true);
                    break;
                case "Room":
                    btn_room_payment.setChecked(true);
                    break;
                case "Wallet":
                    btn_wallet_payment.setChecked(true);
                    break;
                default:
                    btn_cash_payment.setChecked(true);
                    break;
            }

            // Card details appear only for the App method with a card attached; each empty field
            // is hidden, so a card with only a number shows just the number.
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) && paymentType.card != null) {
                ll_card_info.setVisibility(View.VISIBLE);
                tvCardNo.setText(paymentType.card.number != null ? paymentType.card.number : "");
                tvCardHolder.setText(paymentType.card.holder != null ? paymentType.card.holder : "");
                tvCardExpiry.setText(paymentType.card.expiry != null ? paymentType.card.expiry : "");
                if (paymentType.card.logo != null && !paymentType.card.logo.equals("")) {
                    ivCardLogo.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(paymentType.card.logo)
                            .fit()
                            .centerCrop()
                            .error(R.drawable.ic_card)
                            .into(ivCardLogo);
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
            } else
                ll_card_info.setVisibility(View.GONE);

            // The wallet icon address is built from the ServerURL string and the lower-cased
            // currency code: USD becomes images/currency/64x64/usd.png under that base.
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()) && paymentType.walletObj != null) {
                ll_wallet.setVisibility(View.VISIBLE);
                tvWallet.setText(paymentType.walletObj != null && paymentType.walletObj.currencyCode != null ? paymentType.walletObj.currencyCode : "");
                if (paymentType.walletObj != null && paymentType.walletObj.currencyCode != null && !paymentType.walletObj.currencyCode.equals(""))
                    Picasso.get()
                            .load(String.format("%simages/currency/64x64/%s.png", res.getString(R.string.ServerURL),paymentType.walletObj.currencyCode.toLowerCase()))
                            .fit()
                            .centerCrop()
                            .error(R.drawable.walletpayment)
                            .into(ivWalletLogo);
            } else
                ll_wallet.setVisibility(View.GONE);

            // Room details appear only for the Room method with room data attached.
            if (paymentType.type != null && paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()) && paymentType.room != null) {
                ll_room_data.setVisibility(View.VISIBLE);
                room_contactPerson.setText(paymentType.room.client);
                room_roomNo.setText(paymentType.room.number);
            } else
                ll_room_data.setVisibility(View.GONE);
        } else
            ll_paymentMethod.setVisibility(View.GONE);
    }

    /* Helpers */
    private void getOrganizationSmartContract() {
        // Without a supplier nothing is fetched, so smartContract and deliveryArticle stay null.
        if(supplier == null)
            return;
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        UtilClient mApiService = new RetrofitClient().getClient(this).create(UtilClient.class);
        Call<SmartContract> call = mApiService.GetSmartContract(headers, supplier.smartContractID);
        // A pending contract request stored under the same key in the inherited calls map is
        // cancelled first, so only the newest request stays active.
        if(calls != null && calls.containsKey("getSmartContract")) {
            Call call_ = calls.get("getSmartContract");
            if(!call_.isCanceled())
                call_.cancel();
        }
        calls.put("getSmartContract", call);
        call.enqueue(new Callback<SmartContract>() {
            @Override
            public void onResponse(Call<SmartContract> call, Response<SmartContract> response) {
                // Any server response, successful or not, marks the network as reachable.
                setNetworkConnectivity(true);

                if (response.isSuccessful() && response.body() != null) {
                    smartContract = response.body();
                    // A contract that names an organization starts the article fetch for that
                    // organization.
                    if(response.body().organization != null) {
                        getArticles(response.body().organization.organizationID);
                    }
                } else {
                    if(response.errorBody()!=null){
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        // An error body schedules a retry after attemptInterval, with the runnable
                        // stored under a fixed key in the inherited runnableMap; a failed response
                        // without an error body is not retried.
                        if (!call.isCanceled()) {
                            // retry after a delay
                            handler.postDelayed(Util.setRunnable(runnableMap, "getSmartContractRunnable", new Runnable() {
                                @Override
                                public void run() {
                                    getOrganizationSmartContract();
                                }
                            }), attemptInterval);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SmartContract> call, Throwable t) {
                // Cancelled calls are ignored; a NoConnectivityException marks the network as
                // unreachable, and an IOException schedules the same delayed retry.
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException)
                        setNetworkConnectivity(false);

                    if (t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSmartContractRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getOrganizationSmartContract();
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * Fetches the organization's delivery-type products; the time argument is the UTC time divided
     * by 1000, turning milliseconds into whole seconds, so 5,250 ms becomes 5.
     */
    private void getArticles(Integer organizationID) {
        RetrofitClient client = new RetrofitClient();
        ProductClient productClient = client.getClient(this).create(ProductClient.class);

        Call<List<Product>> call = productClient.GetOrganizationArticles(
                ApiHandler.getBaseHeader(this),
                null,
                ProductTypeEnum.Delivery.getProductType(),
                organizationID,
                null,
                Util.dateAsUTC(new Date()).getTime() / 1000l,
                null
        );
        // Any pending products request stored under the same key is cancelled before this one is
        // stored.
        if(calls != null && calls.containsKey("GetSupplierProducts")) {
            Call call_ = calls.get("GetSupplierProducts");
            if(!call_.isCanceled())
                call_.cancel();
        }
        calls.put("GetSupplierProducts", call);
        call.enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                setNetworkConnectivity(true);

                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    // Only the first product is used; populateUI then runs again, reapplying the
                    // defaults, the mode rules and the payment buttons.
                    deliveryArticle = response.body().get(0).toArticleOrderRequestDetail();
                    populateUI();
                } else {
                    // An empty product list with a successful response shows nothing; only a
                    // response with an error body shows the toast.
                    if(response.errorBody()!=null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                        Toast.makeText(DeliveryInfo.this, "Oops, something went wrong. Check the data and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // A failure from a request cancelled by a newer one is silent; other failures show
                // the toast.
                if (!call.isCanceled())
                    Toast.makeText(DeliveryInfo.this, "Oops, something went wrong. Check the data and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
