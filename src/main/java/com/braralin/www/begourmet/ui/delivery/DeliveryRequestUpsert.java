/*
 * Collects the details for a delivery assignment of one order and sends a finished assignment back
 * to the screen that opened it. onCreate reads the session user, the supplier, the order and the
 * caller's position and update flag from the intent. It starts from the order's existing
 * assignOrder or assignRequest when there is one. init binds the views, connects four selection
 * adapters and a text watcher that write into assignRequest.details, and computes the default
 * pickup and delivery times. populateUI then fills the option lists from the supplier's delivery
 * settings and the contact fields from the order, and switches to update mode when an assignOrder
 * exists. The two date dialogs keep pickup no later than delivery.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.CommunicationTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryContentTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryTransportTypeAdapter;
import com.braralin.www.begourmet.api.adapters.DeliveryWeightTypeAdapter;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.AssignRequestDetail;
import com.braralin.www.begourmet.api.entities.CommunicationType;
import com.braralin.www.begourmet.api.entities.DeliveryContentType;
import com.braralin.www.begourmet.api.entities.DeliveryTransportType;
import com.braralin.www.begourmet.api.entities.DeliveryWeightType;
import com.braralin.www.begourmet.api.entities.OperationModeProperty;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.Util;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Activity holding one AssignRequest that the option lists, the package text field and the date
 * pickers all edit in place; an AssignRequest returned by a child screen is passed on to this
 * screen's caller.
 */
public class DeliveryRequestUpsert extends BaseActivity {

    protected ApplicationContext applicationContext;
    /**
     * Empty lists created in onCreate before init hands them to the adapters; the supplier's real
     * options arrive later through onNewData in populateUI.
     */
    private List<DeliveryContentType> contentTypeList;
    private List<DeliveryTransportType> transportTypeList;
    private List<DeliveryWeightType> weightTypeList;
    private List<CommunicationType> communicationTypeList;

    private DeliveryContentTypeAdapter contentTypeAdapter;
    private DeliveryTransportTypeAdapter transportTypeAdapter;
    private DeliveryWeightTypeAdapter weightTypeAdapter;
    private CommunicationTypeAdapter communicationTypeAdapter;

    private RecyclerView rv_content_type;
    private RecyclerView rv_vehicle_type;
    private RecyclerView rv_weights;
    private RecyclerView rv_communication_type;

    private LinearLayout vehicle_type_panel;
    private LinearLayout package_content_panel;
    private LinearLayout content_type_panel;
    private LinearLayout weight_type_panel;
    private LinearLayout pickup_info_panel;
    private LinearLayout pickup_time_panel;
    private LinearLayout communication_type_panel;

    private RelativeLayout btn_close;

    private Context context;

    /**
     * Both dates start at the moment the activity object is created; init, and both date dialogs,
     * move them so that pickup is no later than delivery.
     */
    private Date pickupDate = new Date();
    private Date deliveryDate = new Date();

    private Supplier supplier;

    private TextView tv_delivery_address;
    private TextView tv_pickup_address;

    private TextView tv_pickup_date;
    private TextView tv_delivery_date;

    private TextView tv_delivery_info_number;
    private TextView tv_package_content_number;
    private TextView tv_pickup_info_number;

    private EditText tv_pickup_name;
    private EditText tv_pickup_phone;
    private EditText tv_delivery_name;
    private EditText tv_delivery_phone;

    private User user;
    private EditText et_package_content;

    private Resources res;

    private LinearLayout form_panel;
    private Button btn_skip;
    private Button btn_submit;
    private Button btn_update_order;
    private Button btn_cancel_order;
    private Button btn_confirm;

    /**
     * Order passed in under the "orderRequest" binder extra; it stays null when that extra is
     * absent or not wrapped in ObjectWrapperForBinder.
     */
    private OrderRequest orderRequest;

    /**
     * Starts as an empty request and is replaced in onCreate when the order already carries an
     * assignment; the selection listeners, the text watcher and the date dialogs all write into
     * this object.
     */
    private AssignRequest assignRequest = new AssignRequest();
    private LinearLayout delivery_info_panel;
    private LinearLayout delivery_time_panel;
    /**
     * Caller's list position, -1 when the extra is missing; it is sent back unchanged in
     * onActivityResult.
     */
    private int position;

    private AlertDialog alertDialog;
    private OrderRequest clonedOrderRequest;
    private LinearLayout btn_pickup_address;
    /**
     * Caller's update flag, false when the extra is missing; like position, it is only echoed back
     * in the result intent.
     */
    private boolean updateOrder;
    private LinearLayout btn_delivery_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         this.contentTypeList = new ArrayList<>();
         this.transportTypeList = new ArrayList<>();
         this.weightTypeList = new ArrayList<>();
         this.communicationTypeList = new ArrayList<>();
         // The application object is cast to ApplicationContext so this screen can register itself
         // as the current activity.
         this.applicationContext = (ApplicationContext) getApplicationContext();
         setContentView(R.layout.activity_delivery_request_upsert);
         this.context = this;

         Session session = new Session(this);
         this.user = session.getUser();
         res = getResources();

         // instanceof is false for a missing binder, so a supplier sent without
         // ObjectWrapperForBinder leaves supplier null instead of throwing.
         if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
             supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
         }

         if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
             this.orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData();

             // An existing assignOrder is preferred over a pending assignRequest; if neither is
             // present, assignRequest keeps the empty object from its field initializer.
             if (this.orderRequest != null && this.orderRequest.deliveryInfo != null && this.orderRequest.deliveryInfo.assignOrder != null) {
                 assignRequest = this.orderRequest.deliveryInfo.assignOrder.cloneObject();
             } else if (orderRequest != null && this.orderRequest.deliveryInfo != null && this.orderRequest.deliveryInfo.assignRequest != null){
                 assignRequest = this.orderRequest.deliveryInfo.assignRequest.cloneObject();
             }
         }

         position = getIntent().getIntExtra("position", -1);
         updateOrder = getIntent().getBooleanExtra("updateOrder", false);
         // init must run after supplier, orderRequest and assignRequest are set, because its
         // listeners and its default time calculation read them; populateUI must run after init
         // because it uses the adapters and views that init creates.
         this.init();
         this.populateUI();
    }

    @Override
    protected void onResume() {
         super.onResume();
         this.applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
         // The activity also registers itself on pause, so it stays the current activity until
         // clearReferences removes it in onDestroy.
         this.applicationContext.setCurrentActivity(this);
         super.onPause();
    }

    @Override
    protected void onDestroy() {
         clearReferences();
         super.onDestroy();
    }

    @Override
    public void onLowMemory() {
         super.onLowMemory();
    }

    private void clearReferences() {
         // Clears the registration only if this activity is still the current one, so an activity
         // that registered itself later is not unregistered.
         if (this.equals(applicationContext.getCurrentActivity())) {
             applicationContext.setCurrentActivity(null);
             finish();
         }
    }

    /**
     * Binds every view, builds the four adapters with listeners that fill assignRequest.details,
     * and sets the starting pickup and delivery times on both the fields and assignRequest.
     */
    public void init() {
        et_package_content = findViewById(R.id.et_package_content);
        tv_pickup_address = findViewById(R.id.tv_pickup_address);
        tv_pickup_name = findViewById(R.id.tv_pickup_name);
        tv_pickup_phone = findViewById(R.id.tv_pickup_phone);
        tv_delivery_address = findViewById(R.id.tv_delivery_address);
        tv_delivery_name = findViewById(R.id.tv_delivery_name);
        tv_delivery_phone = findViewById(R.id.tv_delivery_phone);
        rv_content_type = findViewById(R.id.rv_content_type);
        rv_vehicle_type = findViewById(R.id.rv_vehicle_type);
        rv_weights = findViewById(R.id.rv_weights);
        rv_communication_type = findViewById(R.id.rv_communication_type);
        btn_close = findViewById(R.id.btn_close);
        vehicle_type_panel = findViewById(R.id.vehicle_type_panel);
        package_content_panel = findViewById(R.id.package_content_panel);
        content_type_panel = findViewById(R.id.content_type_panel);
        weight_type_panel = findViewById(R.id.weight_type_panel);
        pickup_info_panel = findViewById(R.id.pickup_info_panel);
        pickup_time_panel = findViewById(R.id.pickup_time_panel);
        delivery_info_panel = findViewById(R.id.delivery_info_panel);
        delivery_time_panel = findViewById(R.id.delivery_time_panel);
        communication_type_panel = findViewById(R.id.communication_type_panel);
        tv_pickup_date = findViewById(R.id.tv_pickup_date);
        tv_delivery_date = findViewById(R.id.tv_delivery_date);
        form_panel = findViewById(R.id.form_panel);
        btn_skip = findViewById(R.id.btn_skip);
        btn_submit = findViewById(R.id.btn_submit);
        btn_cancel_order = findViewById(R.id.btn_cancel_order);
        btn_update_order = findViewById(R.id.btn_update_order);
        tv_package_content_number = findViewById(R.id.tv_package_content_number);
        tv_pickup_info_number = findViewById(R.id.tv_pickup_info_number);
        tv_delivery_info_number = findViewById(R.id.tv_delivery_info_number);
        btn_pickup_address = findViewById(R.id.btn_pickup_address);
        btn_delivery_address = findViewById(R.id.btn_delivery_address);

        // Content types allow several selections: the listener receives the whole selected list
        // and turns it into one space-separated string.
        OnSelectedValueChangeListener contentTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (value != null) {
                    List<DeliveryContentType> types = (List<DeliveryContentType>) value;
                    if (types != null) {
                        // details is created on first use here, as in every other listener,
                        // because a fresh or cloned AssignRequest may have none.
                        if (assignRequest.details == null) {
                            assignRequest.details = new AssignRequestDetail();
                        }
                        List<String> contentType = new ArrayList<>();
                        for (DeliveryContentType item : types) {
                           contentType.add(item.title);
                        }
                        // For example, the selected titles "Soup" and "Bread" give "Soup Bread";
                        // the same string is put into the package field, which fires the
                        // TextWatcher below, and the watcher writes the same value again.
                        assignRequest.details.contentType = TextUtils.join(" ",contentType);
                        et_package_content.setText(TextUtils.join(" ",contentType));
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View view) {

            }
        };
        this.contentTypeAdapter = new DeliveryContentTypeAdapter(context, this.contentTypeList, contentTypeListener);
        rv_content_type.setAdapter(this.contentTypeAdapter);

        // Transport type allows one selection; the chosen DeliveryTransportType object itself is
        // stored, not its title.
        OnSelectedValueChangeListener carTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (value != null) {
                    DeliveryTransportType type = (DeliveryTransportType) value;
                    if (type != null) {
                        if (assignRequest.details == null) {
                            assignRequest.details = new AssignRequestDetail();
                        }
                        assignRequest.details.transportType = type;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View view) {

            }
        };
        this.transportTypeAdapter = new DeliveryTransportTypeAdapter(context, this.transportTypeList, carTypeListener);
        rv_vehicle_type.setAdapter(this.transportTypeAdapter);

        // Weight type also allows one selection and stores the chosen object directly in
        // details.weightType.
        OnSelectedValueChangeListener weightTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (value != null) {
                    DeliveryWeightType type = (DeliveryWeightType) value;
                    if (type != null) {
                        if (assignRequest.details == null) {
                            assignRequest.details = new AssignRequestDetail();
                        }
                        assignRequest.details.weightType = type;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View view) {

            }
        };
        this.weightTypeAdapter = new DeliveryWeightTypeAdapter(context, this.weightTypeList, weightTypeListener);
        rv_weights.setAdapter(this.weightTypeAdapter);

        // Communication types allow several selections; the adapter's list object is stored as it
        // is, without being joined into text.
        OnSelectedValueChangeListener communicationTypeListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (value != null) {
                    List<CommunicationType> types = (List<CommunicationType>) value;
                    if (types != null) {
                        if (assignRequest.details == null) {
                            assignRequest.details = new AssignRequestDetail();
                        }
                        assignRequest.details.communicationTypes = types;
                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View view) {

            }
        };
        this.communicationTypeAdapter = new CommunicationTypeAdapter(context, this.communicationTypeList, communicationTypeListener);
        rv_communication_type.setAdapter(this.communicationTypeAdapter);

        // These labels show the times from field initialization; populateUI writes them again
        // after the defaults below are computed whenever an order is present.
        tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT)
                .format(pickupDate));
        tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT)
                .format(deliveryDate));

        btn_close.setOnClickListener(view -> finish());

        // Every keystroke replaces details.contentType, so free text typed after choosing content
        // types overrides the joined titles.
        et_package_content.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (assignRequest.details == null) {
                   assignRequest.details = new AssignRequestDetail();
                }
                assignRequest.details.contentType = s.toString();
             }

             @Override
             public void afterTextChanged(Editable s) {

             }
        });

        // Default pickup time is now plus the operation mode's configured pickup offset in minutes
        if (this.supplier != null && this.supplier.properties != null && this.supplier.properties.operationMode != null && this.supplier.properties.operationMode.properties != null) {
            // The order's operation mode selects the supplier's settings; for example, a
            // pickupTime value of 30 at 14:00 gives a default pickup of 14:30, and intValue drops
            // any fractional minutes.
            OperationModeProperty operationModeProperties = supplier.getOperationModeProperties(orderRequest.operationMode);
            if (operationModeProperties.pickupTime != null && operationModeProperties.pickupTime.value != null) {
                Calendar today = Calendar.getInstance();
                today.add(Calendar.MINUTE, operationModeProperties.pickupTime.value.intValue());
                pickupDate = today.getTime();
            }
        }
        if (this.orderRequest != null && this.orderRequest.dueDate != null) {
            // A new Date is made from the due date's millisecond value, so the order's own dueDate
            // object is never the one that gets adjusted.
            deliveryDate = new Date(this.orderRequest.dueDate.getTime());
        }

        // Keeps delivery at or after pickup. This changes the Date object in place; deliveryDate
        // is a copy of orderRequest.dueDate, so the order's due date is left as it was.
        if (pickupDate.getTime() > deliveryDate.getTime()) {
            deliveryDate.setTime(pickupDate.getTime());
        }
        // assignRequest holds the same Date objects as the fields, so in-place setTime calls on
        // pickupDate or deliveryDate also change assignRequest until either field is replaced.
        assignRequest.deliveryTime = deliveryDate;
        assignRequest.pickupTime = pickupDate;

        btn_pickup_address.setOnClickListener(view -> selectPickupAddress(view));

        btn_delivery_address.setOnClickListener(view -> selectDeliveryAddress(view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ActivityRequestCode.AssignOrder.getActivityRequestCode()) {
            // This local assignRequest is the one returned by the child screen and hides the field
            // of the same name; the field's edits are not part of this result.
            AssignRequest assignRequest = (AssignRequest) ((ObjectWrapperForBinder) data.getExtras().getBinder("assignRequest")).getData();
            if (assignRequest != null) {
                // The intent that started this activity is reused as the result, so the caller's
                // original extras come back with position, updateOrder, the returned request and
                // the original order added on top.
                Intent intent = getIntent();
                intent.putExtra("position", position);
                intent.putExtra("updateOrder", updateOrder);
                Bundle extras = new Bundle();
                extras.putBinder("assignRequest", new ObjectWrapperForBinder(assignRequest));
                extras.putBinder("orderRequest", new ObjectWrapperForBinder(this.orderRequest));
                intent.putExtras(extras);
                // setResult must come before finish so the caller receives the DeliveryInfo result
                // code together with this intent.
                setResult(ActivityRequestCode.DeliveryInfo.getActivityRequestCode(), intent);
                finish();
            }
        }
    }

    public void submit(View view) {
        // Delegates the required-field check to Util for the whole delivery page layout.
        Util.checkFieldsRequired((LinearLayout) findViewById(R.id.delivery_info_page));
    }

    /**
     * Fills the screen from the supplier and the order; each optional list panel is hidden when
     * the supplier offers no entries of that kind, so users only see choices that exist.
     */
    private void populateUI() {
        if (this.supplier != null) {
            if (this.supplier.properties != null && this.supplier.properties.delivery != null && this.supplier.properties.delivery.contentTypes != null && this.supplier.properties.delivery.contentTypes.size() > 0) {
                contentTypeAdapter.onNewData(this.supplier.properties.delivery.contentTypes);
            } else {
                content_type_panel.setVisibility(View.GONE);
            }

            if (this.supplier.properties != null && this.supplier.properties.delivery != null && this.supplier.properties.delivery.transportTypes != null && this.supplier.properties.delivery.transportTypes.size() > 0) {
                // Inside this branch the list is known to be non-empty, so a transport type is
                // marked as required whenever the supplier offers any.
                transportTypeAdapter.required = (this.supplier.properties.delivery.transportTypes.size() > 0);
                transportTypeAdapter.onNewData(this.supplier.properties.delivery.transportTypes);
            } else {
                vehicle_type_panel.setVisibility(View.GONE);
            }

            if (this.supplier.properties != null && this.supplier.properties.delivery != null && this.supplier.properties.delivery.weightTypes != null && this.supplier.properties.delivery.weightTypes.size() > 0) {
                // Same rule as for transport types: a weight selection is required whenever the
                // supplier lists any weights.
                weightTypeAdapter.required = (this.supplier.properties.delivery.weightTypes.size() > 0);
                weightTypeAdapter.onNewData(this.supplier.properties.delivery.weightTypes);
            } else {
                weight_type_panel.setVisibility(View.GONE);
            }

            if (this.supplier.properties != null && this.supplier.properties.delivery != null && this.supplier.properties.delivery.communicationTypes != null && this.supplier.properties.delivery.communicationTypes.size() > 0) {
                communicationTypeAdapter.onNewData(this.supplier.properties.delivery.communicationTypes);
            } else {
                communication_type_panel.setVisibility(View.GONE);
            }

            tv_pickup_address.setText(this.supplier.getAddress());
            // The supplier's phone is the starting pickup phone; the order's responsible user
            // below replaces it when that user has a phone.
            tv_pickup_phone.setText(this.supplier.phone);
        }

        if (this.orderRequest != null) {
            if (this.orderRequest.deliveryAddress != null) {
                tv_delivery_address.setText(this.orderRequest.deliveryAddress.getAddress());
            }
            if (this.orderRequest.contactInfo != null && this.orderRequest.contactInfo.name != null) {
                tv_delivery_name.setText(this.orderRequest.contactInfo.name);
            }
            if (this.orderRequest.contactInfo != null && this.orderRequest.contactInfo.phone != null) {
                tv_delivery_phone.setText(this.orderRequest.contactInfo.phone);
            }
            if (this.orderRequest.responsibleUser != null) {
                // The pickup contact name comes only from the order's responsible user; without
                // one the name field stays empty.
                tv_pickup_name.setText(this.orderRequest.responsibleUser.getFullName());
                if (this.orderRequest.responsibleUser.phone != null) {
                    tv_pickup_phone.setText(this.orderRequest.responsibleUser.phone);
                } else {
                    tv_pickup_phone.setText(this.supplier.phone);
                }
            }

            // An existing assignOrder switches the screen to update mode: skip and submit are
            // hidden, cancel and update are shown, and the stored choices are selected again in
            // the adapters.
            if (this.orderRequest.deliveryInfo != null && this.orderRequest.deliveryInfo.assignOrder != null) {
                form_panel.setEnabled(false);
                btn_skip.setVisibility(View.GONE);
                btn_submit.setVisibility(View.GONE);
                btn_cancel_order.setVisibility(View.VISIBLE);
                btn_update_order.setVisibility(View.VISIBLE);
                if (this.orderRequest.deliveryInfo.assignOrder.details != null) {
                    if (this.orderRequest.deliveryInfo.assignOrder.details.contentType != null) {
                        // setText fires the TextWatcher, so this stored content text is also
                        // written into assignRequest.details.contentType.
                        et_package_content.setText(this.orderRequest.deliveryInfo.assignOrder.details.contentType);
                    }
                    if (this.orderRequest.deliveryInfo.assignOrder.details.transportType != null) {
                        // Selection is given to the adapter directly, and notifyDataSetChanged
                        // redraws the rows so the stored item appears highlighted.
                        transportTypeAdapter.selectedItem = this.orderRequest.deliveryInfo.assignOrder.details.transportType;
                        transportTypeAdapter.notifyDataSetChanged();
                    }
                    if (this.orderRequest.deliveryInfo.assignOrder.details.weightType != null) {
                        weightTypeAdapter.selectedItem = this.orderRequest.deliveryInfo.assignOrder.details.weightType;
                        weightTypeAdapter.notifyDataSetChanged();
                    }

                    if (this.orderRequest.deliveryInfo.assignOrder.details.communicationTypes != null) {
                        communicationTypeAdapter.selectedItems = this.orderRequest.deliveryInfo.assignOrder.details.communicationTypes;
                        communicationTypeAdapter.notifyDataSetChanged();
                    }
                }

                if (this.orderRequest.deliveryInfo.assignOrder.pickupTime != null) {
                    tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT)
                            .format(this.orderRequest.deliveryInfo.assignOrder.pickupTime));
                    // Copies the order's stored Date, so later in-place setTime calls on
                    // pickupDate do not change the order's assignOrder.
                    this.pickupDate = new Date(this.orderRequest.deliveryInfo.assignOrder.pickupTime.getTime());
                    // pickupDate is now a different object, so assignRequest is pointed at it
                    // again; otherwise the dialogs' in-place changes would miss assignRequest.
                    assignRequest.pickupTime = pickupDate;
                } else {
                    tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT)
                            .format(pickupDate));
                }

                if (this.orderRequest.deliveryInfo.assignOrder.deliveryTime != null) {
                    tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT)
                            .format(this.orderRequest.deliveryInfo.assignOrder.deliveryTime));
                    // Same copy rule as pickupTime above applies to the stored delivery
                    // time.
                    this.deliveryDate = new Date(this.orderRequest.deliveryInfo.assignOrder.deliveryTime.getTime());
                    // Same re-pointing as for pickupTime, because deliveryDate was replaced by a
                    // new copy.
                    assignRequest.deliveryTime = deliveryDate;
                } else {
                    // Without a stored delivery time, the date computed in init (due date or later
                    // pickup) stays in effect.
                    tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT)
                            .format(deliveryDate));
                }
            } else {
                // Without an existing assignment the screen shows the defaults from init, which
                // are already saved in assignRequest.
                tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT)
                        .format(pickupDate));
                tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT)
                        .format(deliveryDate));
            }
        }
    }

    private void selectPickupAddress(View view) {
    }

    private void selectDeliveryAddress(View view) {
    }


    /**
     * Opens a future-only picker starting at the current pickup time; selecting a time updates
     * pickupDate, its label and assignRequest, and pushes delivery forward if needed.
     */
    public void showPickupDateDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .mustBeOnFuture()
                .bottomSheetHeight(500)
                .curved()
                .title("Select Date")  // title label
                .defaultDate(pickupDate)  // set default date to display when open
                .minDateRange(new Date()) // set minimum date to select, all date before this date will be blocked
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // Joda's toDate returns a new Date, so assignRequest.pickupTime must be
                        // set again below to point at it.
                        pickupDate = new DateTime(date).toDate();
                        // A time already in the past, for example one chosen just before the
                        // dialog was confirmed, is raised to the current time.
                        if (pickupDate.getTime() < new Date().getTime()) {
                            pickupDate.setTime(new Date().getTime());
                        }
                        tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT)
                                .format(pickupDate));
                        assignRequest.pickupTime = pickupDate;
                        // For example, picking 16:00 while delivery is 15:00 moves delivery to
                        // 16:00 in place, keeping delivery no earlier than pickup.
                        if (pickupDate.getTime() > deliveryDate.getTime()) {
                            deliveryDate.setTime(pickupDate.getTime());
                            assignRequest.deliveryTime = deliveryDate;
                            tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT)
                                    .format(deliveryDate));
                        }

                    }
                }).display();
    }

    /**
     * Opens a picker that blocks times before the request's pickup time, or before the current
     * time when none is set yet; selecting a time updates deliveryDate, its label and
     * assignRequest.
     */
    public void showDeliveryDateDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .mustBeOnFuture()
                .bottomSheetHeight(500)
                .curved()
                .title("Select Date")  // title label
                .defaultDate(deliveryDate)  // set default date to display when open
                .minDateRange(assignRequest.pickupTime != null ? assignRequest.pickupTime : new Date()) // set minimum date to select, all date before this date will be blocked
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        deliveryDate = new DateTime(date).toDate();
                        // The same clamp to the current time as in the pickup dialog applies to
                        // delivery.
                        if (deliveryDate.getTime() < new Date().getTime()) {
                            deliveryDate.setTime(new Date().getTime());
                        }
                        tv_delivery_date.setText(DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT)
                                .format(deliveryDate));
                        assignRequest.deliveryTime = deliveryDate;
                        // If delivery still lands before pickup, pickup is pulled back to match;
                        // for example, delivery 13:00 with pickup 14:00 sets pickup to 13:00 in
                        // place.
                        if (deliveryDate.getTime() < pickupDate.getTime()) {
                            pickupDate.setTime(deliveryDate.getTime());
                            assignRequest.pickupTime = pickupDate;
                            tv_pickup_date.setText(DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT)
                                    .format(pickupDate));
                        }

                    }
                })
                .display();
    }
}
