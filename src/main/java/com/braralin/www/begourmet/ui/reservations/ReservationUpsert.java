/*
 * Runs a single reservation screen. It creates a new reservation, and it also lets staff or the
 * customer act on an existing one. onCreate reads the reservation, schedule, supplier, partner and
 * product extras, and populateReservation renders them and builds the duration choices.
 * computeOrder then has the server price any pre-ordered items, and computeTotal and
 * checkTimeAvailabilities use that price to update the totals and the end time. Creating goes
 * through createReservation, the payment chooser and confirmPaymentType when an amount is due, and
 * then confirmCreateReservation, whose reply leads to a card, wallet, redirect or waiter payment,
 * to createOrder, or to closeReservation. The reservation and orderRequest fields are the shared
 * state these steps read and replace, and child screens report back through onActivityResult,
 * keyed on the result code they set.
 */
package com.braralin.www.begourmet.ui.reservations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Payment.PayLoad;
import com.braralin.www.begourmet.api.Payment.PaymentOrder;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeRequest;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.WalletPaymentRequest;
import com.braralin.www.begourmet.api.WalletPaymentResponse;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.TagAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.DepartmentSchedulerDate;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.entities.partials.ArticleOrderRequestPartial;
import com.braralin.www.begourmet.api.entities.partials.ReservationPartial;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.enums.UserTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnArticleOrderRequestDetailListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.DatePickerSelector;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.PaymentMethods;
import com.braralin.www.begourmet.ui.PaymentRedirect;
import com.braralin.www.begourmet.ui.orderRequests.RequestOrderDetails;
import com.braralin.www.begourmet.ui.delivery.DeliveryOrderView;
import com.braralin.www.begourmet.ui.orders.PreOrder;
import com.braralin.www.begourmet.ui.user.contact.UserContactList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps all screen state in instance fields. Retrofit callbacks and child-activity results
 * therefore change the same reservation and orderRequest objects the views were built from. Any
 * code that swaps in a new reservation must re-render the views or pass the new object on itself,
 * as the ReservationDepartments result branch does by calling populateReservation again.
 */
public class ReservationUpsert extends BaseActivity {

    /**
     * Request code that onPhoneClicked passes to ActivityCompat.requestPermissions. The switch in
     * onRequestPermissionsResult matches it so it can resume the call once CALL_PHONE is granted.
     */
    private static final int REQUEST_PHONE_CALL = 1;
    /**
     * Map shared with ArticleOrderRequestDetailAdapter, which receives this exact instance in
     * populateReservation. isValid treats any entry here as a validation failure and toasts one
     * entry as "key: value". Because this is a HashMap, which entry counts as "first" follows hash
     * order, not insertion order.
     */
    HashMap<String,String> validationMessages = new HashMap<String,String>();
    /**
     * Application object that tracks the foreground activity. onResume and onPause register this
     * screen there, and clearReferences removes it again when the screen is destroyed.
     */
    protected ApplicationContext applicationContext;
    /**
     * Set to this in init. The dialog code checks that it is an Activity that is not finishing
     * before calling show, because showing a dialog on a finishing activity's window can throw.
     */
    private Context cxt;

    private RelativeLayout btn_view_map;
    private RelativeLayout btn_phone_call;
    private ImageView iv_company_logo;
    private ImageView iv_background;
    private RelativeLayout rl_notification_panel;
    private TextView tv_reservation_default_amount;
    private TextView tv_department_title;
    private TextView tv_order_no;
    private TextView tv_organization_title;
    private TextView tv_description;
    private TextView tv_date;
    private TextView tv_person_no;
    private RecyclerView rv_tags;
    /**
     * Created in populateReservation only when the department defines a tag list. It therefore
     * stays null otherwise, and the check that hides the description and tag panel depends on
     * that.
     */
    private TagAdapter mTagAdapter;
    private RecyclerView rv_products;
    /**
     * Adapter for the pre-ordered items. It is built in populateReservation over
     * reservation.articleOrderRequestDetails and refreshed through onNewData after every list
     * change. Its showExpanded, readOnly, supplier, dueDate and readOnlyArticles fields are set
     * directly from this activity.
     */
    private ArticleOrderRequestDetailAdapter mProductAdapter;
    private TextView tv_preorder_total;
    private EditText et_customer_name;
    private EditText et_customer_phone;
    private EditText et_extra_info;
    private EditText et_duration;
    private RelativeLayout btn_add_item;
    private RelativeLayout btn_cancel_reservation;
    private RelativeLayout btn_reject_reservation;
    private RelativeLayout btn_accept_reservation;
    private RelativeLayout btn_commit_reservation;
    private RelativeLayout btn_create_order;
    private RelativeLayout btn_create_reservation;
    private RelativeLayout btn_whatsapp;
    private LinearLayout ll_preorder_panel;
    private LinearLayout ll_reservation_type_panel;
    private LinearLayout ll_description_tags_panel;

    private RelativeLayout rl_select_person_panel;
    private LinearLayout ll_assign_department;

    private LinearLayout btn_change_contact_info;

    private LinearLayout ll_walk_time;
    private LinearLayout ll_opening_hour;
    private LinearLayout ll_distance;

    private TextView tv_walk_time;
    private TextView tv_distance;
    private TextView tv_opening_hour;
    private TextView tv_create_reservation;
    private TextView tv_pay_text;
    private TextView tv_preorder_paid;
    private TextView tv_preorder_due_amount;
    private RatingBar rb_ratingbar;
    /**
     * Label inside the persons panel. It shows the chosen count as "N person" or "N persons", and
     * is updated together with tv_person_no whenever the count changes.
     */
    private TextView btnSelectPersons;
    private Switch sw_product_view;

    /**
     * Session built in init. It supplies the signed-in user, and after a contact is picked from
     * UserContactList the updated user is written back to it.
     */
    private Session session;
    private User user;
    /**
     * Supplier of the reservation. It comes from the "supplier" binder extra or from the
     * asynchronous getSupplier call, so it can arrive after populateReservation has already handed
     * the adapter whatever value it held at that moment.
     */
    private Supplier supplier;
    /**
     * Optional partner supplier from the "partner" binder extra. When present,
     * confirmCreateReservation stores it as the reservation's external location organization, and
     * it is also forwarded to PreOrder and PaymentRedirect.
     */
    private Supplier partner;

    /**
     * Central state of the screen. It is parsed from the "reservation" extra, edited by the form
     * and pickers, and replaced wholesale by the server payload in confirmCreateReservation and
     * acceptReservation and by the ReservationDepartments result.
     */
    private Reservation reservation;
    /**
     * Optional single item from the "articleOrderRequestDetail" extra. populateReservation appends
     * it to the reservation's item list, and when the department accepts collective bookings its
     * article ID is marked read-only in the adapter.
     */
    private ArticleOrderRequestDetails articleOrderRequestDetail;
    /**
     * Order derived from the reservation. fillOrderRequest rebuilds it from scratch, and the
     * responses from computeOrder and createOrder replace it. computeTotal and
     * checkTimeAvailabilities read its amount, total and serviceExecutionTime before falling back
     * to the reservation's own values.
     */
    private OrderRequest orderRequest;

    private Resources res;

    /**
     * Single slot for the current error or retry dialog. Every handler cancels the old instance
     * before building a new one, so at most one of these dialogs is tracked and a repeated failure
     * does not stack dialogs.
     */
    private AlertDialog alertDialog;
    private MyOptionsPickerView intervalPicker;
    /**
     * Duration choices as label-to-minutes entries, each measured from reservation.startDate.
     * populateReservation fills the list, the interval picker selects from it, and
     * checkTimeAvailabilities snaps to one of its indexes.
     */
    private ArrayList<Map.Entry<String, Integer>> itemsIntervals = new ArrayList<>();
    /**
     * Products passed in as a binder extra. onAddItem forwards them to PreOrder only when the
     * first product's organization ID equals the supplier's organization ID.
     */
    private List<Product> products;

    /**
     * Row position given by the caller. closeReservation returns it, and assignDepartment forwards
     * it, so the list that opened this screen can update that row.
     */
    private int position;
    /**
     * Step, in minutes, between the duration choices generated in populateReservation. Zero, which
     * is also the default when the extra is missing, produces only one choice: the current
     * start-to-end span.
     */
    private int quantum;
    /**
     * Schedule parsed from the "reservationDepartment" extra. onChangeDate turns its
     * availableDates and blockedDates into the date lists it hands to DatePickerSelector.
     */
    private DepartmentScheduler departmentScheduler;

    /**
     * Built lazily on the first tap in showPersonsPickerDialog, so itemsPersons is only filled
     * once a department's capacity is known.
     */
    private MyOptionsPickerView personsPicker;
    private ArrayList<String> itemsPersons = new ArrayList<>();

    /**
     * Reservation type from the intent, defaulting to 0. It decides whether the duration is
     * derived from the service time and whether the reservation type panel shows.
     * confirmCreateReservation copies it into the reservation before sending.
     */
    private int reservationTypeID;

    /**
     * Order matters here. init must bind the views and load the user before anything else. The
     * reservation extra is parsed before the supplier block because the getSupplier fallback needs
     * reservation.organization. Finally populateReservation renders the screen, and computeOrder
     * prices it, though computeOrder returns early for reservations that already have an ID.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) this.getApplicationContext();

        setContentView(R.layout.activity_reservation_upsert);

        init();

        // Products are passed as a binder-wrapped object rather than serialized, so they are read
        // back with getBinder and unwrapped with getData.
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().getBinder("products") instanceof ObjectWrapperForBinder){
                products = (ArrayList)((ObjectWrapperForBinder)getIntent().getExtras().getBinder("products")).getData();
            }
        }

        // The intent is only consulted when it holds a nonzero value, so quantum keeps its default
        // of 0 when the extra is absent.
        if(getIntent().getIntExtra("quantum", 0) != 0) {
            quantum = getIntent().getIntExtra("quantum", 0);
        }
        if(getIntent().getStringExtra("reservationDepartment") != null) {
            Convert<DepartmentScheduler> convert = new Convert<DepartmentScheduler>();
            departmentScheduler = convert.fromJSON(getIntent().getStringExtra("reservationDepartment"), DepartmentScheduler.class);
        }

        // When the "reservation" extra is absent, reservation stays null and populateReservation
        // takes its else branch, which only hides the rating, opening-hour, distance and walk-time
        // rows.
        if(getIntent().getStringExtra("reservation") != null) {
            Convert<Reservation> convert = new Convert<Reservation>();
            reservation = convert.fromJSON(getIntent().getStringExtra("reservation"), Reservation.class);
        }

        if(getIntent().getStringExtra("articleOrderRequestDetail") != null) {
            Convert<ArticleOrderRequestDetails> convert = new Convert<ArticleOrderRequestDetails>();
            articleOrderRequestDetail = convert.fromJSON(getIntent().getStringExtra("articleOrderRequestDetail"), ArticleOrderRequestDetails.class);
        }

        // The supplier block only runs when the intent has extras at all. The getSupplier fallback
        // fires only when no supplier binder was given and the reservation names an organization.
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder){
                supplier = (Supplier)((ObjectWrapperForBinder)getIntent().getExtras().getBinder("supplier")).getData();
            }else if(reservation != null && reservation.organization != null) {
                // Asynchronous: this returns at once, and supplier is filled in later by the
                // callback in getSupplier.
                getSupplier(reservation.organization.organizationID);
            }
            if(getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder){
                partner = (Supplier)((ObjectWrapperForBinder)getIntent().getExtras().getBinder("partner")).getData();
            }
        }

        // Both values default to 0 when the caller omits them.
        position = getIntent().getIntExtra("position", 0);
        reservationTypeID = getIntent().getIntExtra("reservationTypeID", 0);

        populateReservation();
        computeOrder();
    }

    @Override
    protected void onResume() {
        // Registers this screen as the application's current activity before the superclass
        // resumes it.
        applicationContext.setCurrentActivity(this);
        super.onResume();

    }

    @Override
    protected void onPause() {
        // onPause also registers this screen, so the reference is dropped only by clearReferences
        // during onDestroy.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the application's reference before the superclass tears the activity down.
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's current activity only when it still points to this screen, so a
     * newer activity that has already registered itself is left in place.
     */
    private void clearReferences(){
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)){
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_CALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    try {
                        if(reservation.organization != null) {
                            if(reservation.organization.phone != null){
                                // ACTION_CALL places the call straight away rather than opening
                                // the dialer. That is why this path needs the CALL_PHONE
                                // permission.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + reservation.organization.phone));
                                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                                    startActivity(intent);
                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Dispatches on the resultCode each child screen sets, which is its ActivityRequestCode value,
     * not on requestCode. The superclass is only called for results that were not cancelled. Every
     * branch assumes the child filled the extras that branch reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_CANCELED){
            super.onActivityResult(requestCode, resultCode, data);
        }
        //DateSelector
        if(resultCode == ActivityRequestCode.DatePickerSelector.getActivityRequestCode()) {
            // A missing extra defaults to 0, which yields the epoch time. The label below is
            // rebuilt from the new start and end.
            reservation.startDate = new Date(data.getLongExtra("startDate", 0));
            reservation.endDate = new Date(data.getLongExtra("endDate", 0));
            // The label shows the start day as weekday, day and month, followed by "@" and the
            // start and end times in HH:mm.
            tv_date.setText(String.format("%s @ %s",
                    Util.formatDate(reservation.startDate, "EEE, dd MMM"),
                    Util.formatDate(reservation.startDate, "HH:mm") + " - " + Util.formatDate(reservation.endDate, "HH:mm")));
        }

        //Login
        else if(resultCode == ActivityRequestCode.Login.getActivityRequestCode()){
            // After a login the user is reloaded from the session. Only a new reservation made in
            // user mode gets its contact fields prefilled from that user's contact.
            user = session.getUser();
            if(reservation.reservationID == null) {
                if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                    setContactInfo(user.getContactInfo(true));
                }
            }
        }

        else if(resultCode == ActivityRequestCode.PreOrder.getActivityRequestCode()){
            if(data.getStringExtra("productList") != null){
                // Items picked in PreOrder are appended to the existing list, not used to replace
                // it. The adapter is refreshed, and computeOrder reprices the whole list.
                reservation.articleOrderRequestDetails.addAll(new Convert().fromJsonToArray(data.getStringExtra("productList"), ArticleOrderRequestDetails[].class));
                mProductAdapter.onNewData(reservation.articleOrderRequestDetails);
                computeOrder();
            }
        }else if(resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()){
            // The position extra defaults to -1, so only a valid index triggers a single-row
            // refresh. The order is repriced either way.
            int pos = data.getIntExtra("position", -1);
            if(pos >= 0) {
                mProductAdapter.notifyItemChanged(pos);
            }
            computeOrder();
        }else if(resultCode == ActivityRequestCode.PaymentType.getActivityRequestCode()) {
            resumeOnCreation = true;
            showProgress("", "Loading...");
            // The chosen payment type is stored on the reservation before confirmPaymentType runs,
            // because that method decides the creation status from it.
            reservation.paymentType = ((PaymentType)((ObjectWrapperForBinder)data.getExtras().getBinder("paymentType")).getData());
            confirmPaymentType();
        }else if(resultCode == ActivityRequestCode.ReservationDepartments.getActivityRequestCode()) {
            // The department assignment screen returns a whole reservation object, which replaces
            // this one, and the full view setup runs again over it.
            reservation = (Reservation)((ObjectWrapperForBinder)data.getExtras().getBinder("reservation")).getData();
            populateReservation();
        }else if(resultCode == ActivityRequestCode.UserContactList.getActivityRequestCode()) {
            UserContact userContact = (UserContact)((ObjectWrapperForBinder)data.getExtras().getBinder("userContact")).getData();
            // The picked contact is stored on the user and saved to the session so that it
            // persists, and then copied into the name and phone fields.
            user.contactInfo = userContact;
            session.setUser(user);
            setContactInfo(user.getContactInfo(true));
        }else if(resultCode == ActivityRequestCode.PhoneValidation.getActivityRequestCode()){
            // After phone validation, and likewise email validation, creation restarts from the
            // top so that all the checks in createReservation run again. The null view is harmless
            // because createReservation never reads it.
            createReservation(null);
        }else if(resultCode == ActivityRequestCode.EmailValidation.getActivityRequestCode()){
            createReservation(null);
        }else if(resultCode == ActivityRequestCode.PaymentRedirect.getActivityRequestCode()){
            // The payment redirect screen ends this flow. This branch finishes directly and sets
            // no result itself, unlike closeReservation.
            finish();
        }
    }

    /**
     * Must run after setContentView, because every findViewById here resolves against
     * activity_reservation_upsert. It also loads the signed-in user from a new Session, which
     * populateReservation and the action handlers read.
     */
    private void init() {
        cxt = this;
        res = getResources();
        session = new Session(this);
        user = session.getUser();

        tv_reservation_default_amount = findViewById(R.id.tv_reservation_default_amount);
        tv_department_title = findViewById(R.id.tv_department_title);
        tv_order_no = findViewById(R.id.tv_order_no);
        tv_organization_title = findViewById(R.id.tv_organization_title);
        tv_description = findViewById(R.id.tv_description);
        tv_date = findViewById(R.id.tv_date);
        tv_person_no = findViewById(R.id.tv_person_no);
        tv_preorder_total = findViewById(R.id.tv_preorder_total);
        et_customer_name = findViewById(R.id.et_customer_name);
        et_customer_phone = findViewById(R.id.et_customer_phone);
        et_extra_info = findViewById(R.id.et_extra_info);
        et_duration = findViewById(R.id.et_duration);
        rv_tags = findViewById(R.id.rv_tags);
        rv_products = findViewById(R.id.rv_products);
        btn_view_map = findViewById(R.id.btn_view_map);
        btn_phone_call = findViewById(R.id.btn_phone_call);
        btn_whatsapp = findViewById(R.id.btn_whatsapp);
        iv_company_logo = findViewById(R.id.iv_company_logo);
        iv_background = findViewById(R.id.iv_background);
        rl_notification_panel = findViewById(R.id.rl_notification_panel);

        btn_add_item = findViewById(R.id.btn_add_item);
        btn_cancel_reservation = findViewById(R.id.btn_cancel_reservation);
        btn_reject_reservation = findViewById(R.id.btn_reject_reservation);
        btn_create_reservation = findViewById(R.id.btn_create_reservation);
        btn_accept_reservation = findViewById(R.id.btn_accept_reservation);
        btn_commit_reservation = findViewById(R.id.btn_commit_reservation);
        btn_create_order = findViewById(R.id.btn_create_order);
        ll_preorder_panel = findViewById(R.id.ll_preorder_panel);
        ll_reservation_type_panel = findViewById(R.id.ll_reservation_type_panel);
        ll_description_tags_panel = findViewById(R.id.ll_description_tags_panel);
        btn_change_contact_info = findViewById(R.id.btn_change_contact_info);
        ll_opening_hour = findViewById(R.id.ll_opening_hour);
        ll_distance = findViewById(R.id.ll_distance);
        ll_walk_time = findViewById(R.id.ll_walk_time);

        tv_opening_hour = findViewById(R.id.tv_opening_hour);
        tv_distance = findViewById(R.id.tv_distance);
        tv_walk_time = findViewById(R.id.tv_walk_time);
        tv_create_reservation = findViewById(R.id.tv_create_reservation);
        rb_ratingbar = findViewById(R.id.rb_ratingbar);
        rl_select_person_panel = findViewById(R.id.rl_select_person_panel);
        btnSelectPersons = findViewById(R.id.btnSelectPersons);
        ll_assign_department = findViewById(R.id.ll_assign_department);
        sw_product_view = findViewById(R.id.sw_product_view);

        tv_pay_text = findViewById(R.id.tv_pay_text);
    }

    /**
     * Fetches supplier details in the background with the base headers. On success the supplier
     * field is replaced. An error body or a network failure only shows a toast, leaving supplier
     * as it was.
     */
    private void getSupplier(Integer supplierID) {
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(cxt);
        Map<String, String> header = ApiHandler.getBaseHeader(cxt);
        SupplierClient client = retrofit.create(SupplierClient.class);

        Call<Supplier> call = client.GetSupplierDetails(header, supplierID);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {

                if (response.isSuccessful() && response.body() != null) {
                    supplier = response.body();
                }else if(response.errorBody() != null){
                    Toast.makeText(ReservationUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                Toast.makeText(ReservationUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders the reservation into every view, builds the product adapter and the duration
     * choices, and sets which controls are visible or editable from the user's role and the
     * reservation's ID and status. It ends with computeTotal. With no reservation, only the
     * organization info rows are hidden.
     */
    private void populateReservation(){

        // Staff may type the customer's name and phone themselves, so those fields are enabled and
        // the contact-list button is hidden.
        if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)){
            et_customer_name.setEnabled(true);
            et_customer_phone.setEnabled(true);
            btn_change_contact_info.setVisibility(View.GONE);
        }

        if(reservation != null){
            // Article order list
            if(reservation.articleOrderRequestDetails == null) {
                reservation.articleOrderRequestDetails = new ArrayList<>();
            }
            // The single item from the intent is appended on every run of this method.
            if(articleOrderRequestDetail != null) {
                reservation.articleOrderRequestDetails.add(articleOrderRequestDetail);
            }

            // The organization logo is loaded with rounded corners of the Dim10 radius. The
            // restaurant drawable is used on error and whenever there is no logo.
            if(reservation.organization != null && reservation.organization.logo != null){
                Picasso.get().load(reservation.organization.logo).fit().centerInside()
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10), 0))
                        .error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_company_logo);
            }else{
                Picasso.get().load(R.drawable.restaurant).fit().centerInside()
                        .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10), 0))
                        .into(iv_company_logo);
            }

            // The department logo fills the header image with a center crop. The generic
            // reservation image stands in when the logo is absent or fails to load.
            if(reservation.department != null && reservation.department.logo != null){
                Picasso.get().load(reservation.department.logo).fit().centerCrop()
                        .error(R.drawable.reservation_image)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_background);
            }else{
                Picasso.get().load(R.drawable.reservation_image).fit().centerCrop()
                        .into(iv_background);
            }
            // A new reservation has no ID yet, so the order-number label is left empty.
            tv_order_no.setText(String.format("%s", reservation != null && reservation.reservationID != null ? reservation.reservationID : ""));
            tv_organization_title.setText(reservation.organization != null ? reservation.organization.title : "");
            tv_department_title.setText(reservation.department != null ? reservation.department.title : "");
            // The description lives deep in the department's reservation properties. Each level is
            // null-checked, and an empty result hides the view.
            tv_description.setText(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.description != null ? reservation.department.properties.reservation.properties.description : "");
            if(tv_description.getText().toString().equals("")){
                tv_description.setVisibility(View.GONE);
            }

            // The minimum-order banner appears only for a positive amount. For an amount of 50, it
            // reads "50 " followed by the department's currency code and " min. order".
            if(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.amount != null && reservation.department.properties.reservation.properties.amount > 0){
                rl_notification_panel.setVisibility(View.VISIBLE);
                tv_reservation_default_amount.setText(String.format("%s %s min. order", String.valueOf(reservation.department.properties.reservation.properties.amount), reservation.department.currency != null ? reservation.department.currency.code : ""));
            }

            // The recycled-view pool is capped at the tag count once now and once more on the next
            // turn of the message queue through Handler.post.
            if(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.tags != null) {
                mTagAdapter = new TagAdapter(this,
                        reservation.department.properties.reservation.properties.tags);
                rv_tags.setAdapter(mTagAdapter);
                rv_tags.getRecycledViewPool().setMaxRecycledViews(0, reservation.department.properties.reservation.properties.tags.size());
                final Handler handler = new Handler();
                handler.post(() -> rv_tags.getRecycledViewPool().setMaxRecycledViews(0, reservation.department.properties.reservation.properties.tags.size()));
            }

            // The whole description-and-tags panel is hidden only when the description is empty
            // and a tag adapter exists with no items. With no tag list at all, mTagAdapter can
            // still be null, and then the panel stays visible.
            if(tv_description.getText().toString().equals("")) {
                if (mTagAdapter != null && mTagAdapter.getItemCount() <= 0) {
                    ll_description_tags_panel.setVisibility(View.GONE);
                }
            }
            tv_date.setText(String.format("%s @ %s",
                    Util.formatDate(reservation.startDate, "EEE, dd MMM"),
                    Util.formatDate(reservation.startDate, "HH:mm") + " - " + Util.formatDate(reservation.endDate, "HH:mm")));

            // Util.getDuration returns a label paired with a minute count. With no duration, the
            // field shows the format's empty parts, " ( min)".
            Map.Entry<String, Integer> duration = Util.getDuration(reservation.startDate, reservation.endDate);
            if(duration != null) {
                et_duration.setText(String.format("%s (%s min)", duration.getKey(), duration.getValue()));
            }else{
                et_duration.setText(String.format("%s (%s min)", "", ""));
            }

            // A count of 1 reads "Booking for 1 person" and a count of 3 reads "Booking for 3
            // persons".
            tv_person_no.setText(String.format("Booking for %s person%s", reservation.count, reservation.count > 1 ? "s" : ""));

            // A new reservation in user mode starts with the signed-in user's contact. Staff and
            // existing reservations show the contact stored on the reservation, or empty fields
            // when it has none.
            if(reservation.reservationID == null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)){
                setContactInfo(user.getContactInfo(true));
            }else {
                setContactInfo(reservation != null ? reservation.contact : null);
            }
            et_extra_info.setText(reservation.detail);
            // Every quantity or total change in a row reprices the order. onChangeData first
            // copies the adapter's list into the reservation.
            OnArticleOrderRequestDetailListener orderListener = new OnArticleOrderRequestDetailListener() {
                @Override
                public void onAddQuantity(Integer position) {
                    computeOrder();
                }

                @Override
                public void onSubstractQuantity(Integer position) {
                    computeOrder();
                }

                @Override
                public void onTotalChanged() {
                    computeOrder();
                }

                @Override
                public void onChangeData(List listItems, ArticleOrderRequestDetails fullItem, OrderRequest mOrder) {
                    updateProductList(listItems);
                    computeOrder();
                }
            };
            // The adapter works on the reservation's own item list and receives the shared
            // validationMessages map that isValid checks.
            mProductAdapter = new ArticleOrderRequestDetailAdapter(reservation.articleOrderRequestDetails, reservation.organization, reservation != null && reservation.reservationID != null, this, orderListener, true, validationMessages);
            mProductAdapter.dueDate = reservation.startDate;
            mProductAdapter.supplier = supplier;
            mProductAdapter.showExpanded = false;
            // The panel is hidden first and shown again when the department accepts pre-orders or
            // items already exist.
            ll_preorder_panel.setVisibility(View.GONE);
            rv_products.setAdapter(mProductAdapter);
            rv_products.getRecycledViewPool().setMaxRecycledViews(0, reservation.articleOrderRequestDetails.size());
            final Handler handler = new Handler();
            handler.post(() ->  rv_products.getRecycledViewPool().setMaxRecycledViews(0, reservation.articleOrderRequestDetails.size()));

            if((reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.acceptPreorder != null && reservation.department.properties.reservation.properties.acceptPreorder) || (reservation.articleOrderRequestDetails != null && reservation.articleOrderRequestDetails.size() > 0)) {
                ll_preorder_panel.setVisibility(View.VISIBLE);
            }

            // The picker is handed itemsIntervals before this method fills it with the duration
            // entries below.
            intervalPicker = new MyOptionsPickerView<>(this);
            intervalPicker.setPicker(itemsIntervals);
            intervalPicker.setTitle("Duration");
            intervalPicker.setCyclic(false);
            intervalPicker.setSelectOptions(0);
            // Choosing an entry sets the end to start plus that entry's minutes. A start of 18:00
            // and a 90-minute choice give an end of 19:30, and the date label and duration field
            // are rewritten to match.
            intervalPicker.setOnoptionsSelectListener((index, option2, option3) -> {
                if (itemsIntervals != null && itemsIntervals.size() > 0) {
                    et_duration.setText(String.format("%s (%s min)", itemsIntervals.get(index).getKey(), itemsIntervals.get(index).getValue()));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(reservation.startDate);
                    calendar.add(Calendar.MINUTE, itemsIntervals.get(index).getValue());
                    reservation.endDate = calendar.getTime();
                    tv_date.setText(String.format("%s @ %s",
                            Util.formatDate(reservation.startDate, "EEE, dd MMM"),
                            Util.formatDate(reservation.startDate, "HH:mm") + " - " + Util.formatDate(reservation.endDate, "HH:mm")));
                }
            });

            // Choices step by quantum minutes from the start up to lastDate, or to endDate when
            // lastDate is null, and the last step is included. With a start of 18:00, a quantum of
            // 30 and a limit of 19:30, the entries are 30, 60 and 90 minutes.
            if (quantum != 0) {
                Calendar currCal = Calendar.getInstance();
                currCal.setTime(reservation.startDate);
                currCal.add(Calendar.MINUTE, quantum);

                Calendar endCal = Calendar.getInstance();
                endCal.setTime(reservation.lastDate != null ? reservation.lastDate : reservation.endDate);
                while ((currCal.getTime().getTime()) <= endCal.getTime().getTime()) {
                    itemsIntervals.add(Util.getDuration(reservation.startDate, currCal.getTime()));
                    currCal.add(Calendar.MINUTE, quantum);
                }
            } else {
                // With no quantum there is a single choice, equal to the current start-to-end
                // span.
                itemsIntervals.add(Util.getDuration(reservation.startDate, reservation.endDate));
            }

            // An existing reservation is shown read-only: no new items, and the contact, notes,
            // duration and person fields are all locked. The buttons shown depend on the role and
            // the status.
            if(reservation.reservationID != null){
                btn_add_item.setVisibility(View.GONE);
                mProductAdapter.readOnly = true;
                et_customer_name.setEnabled(false);
                et_customer_phone.setEnabled(false);
                et_extra_info.setEnabled(false);
                et_duration.setEnabled(false);
                rl_select_person_panel.setEnabled(false);
                if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)){
                    // Staff see cancel, reject, accept and department assignment while the
                    // reservation is Requested or Pending. Once it is Accepted they see cancel,
                    // commit and assignment. When it is Committed they see create order, but only
                    // if there are items to turn into an order.
                    if(reservation.status.statusID == StatusEnum.Requested.getStatusID() || reservation.status.statusID == StatusEnum.Pending.getStatusID()){
                        btn_cancel_reservation.setVisibility(View.VISIBLE);
                        btn_reject_reservation.setVisibility(View.VISIBLE);
                        btn_accept_reservation.setVisibility(View.VISIBLE);
                        ll_assign_department.setVisibility(View.VISIBLE);
                    }else if(reservation.status.statusID == StatusEnum.Accepted.getStatusID()){
                        btn_cancel_reservation.setVisibility(View.VISIBLE);
                        btn_commit_reservation.setVisibility(View.VISIBLE);
                        ll_assign_department.setVisibility(View.VISIBLE);
                    }else if(reservation.status.statusID == StatusEnum.Committed.getStatusID()){
                        if(reservation.articleOrderRequestDetails != null && reservation.articleOrderRequestDetails.size() > 0) {
                            btn_create_order.setVisibility(View.VISIBLE);
                        }
                    }
                }else {
                    // Customers can only cancel, and only while the reservation is Requested or
                    // Accepted.
                    if (reservation.status.statusID == StatusEnum.Requested.getStatusID() || reservation.status.statusID == StatusEnum.Accepted.getStatusID()) {
                        btn_cancel_reservation.setVisibility(View.VISIBLE);
                    }
                }

                // An existing reservation without pre-ordered items has no pre-order panel.
                if(reservation.articleOrderRequestDetails == null || reservation.articleOrderRequestDetails.size() <= 0){
                    ll_preorder_panel.setVisibility(View.GONE);
                }

                // The condition reduces to: the reservation has a type and that type is not
                // location. A null type therefore keeps the panel visible.
                if(reservation.reservationType != null && (reservation.reservationType == null || !reservation.reservationType.reservationTypeID.equals(ReservationTypeEnum.location))){
                    ll_reservation_type_panel.setVisibility(View.GONE);
                }else{
                    ll_reservation_type_panel.setVisibility(View.VISIBLE);
                }
            } else{
                // In a new Service reservation the duration field is locked, because
                // checkTimeAvailabilities sets the duration from the priced service time instead.
                btn_create_reservation.setVisibility(View.VISIBLE);
                if(reservationTypeID == ReservationTypeEnum.Service.getReservationTypeID()){
                    et_duration.setEnabled(false);
                }

                if(reservationTypeID == ReservationTypeEnum.location){
                    ll_reservation_type_panel.setVisibility(View.VISIBLE);
                }else{
                    ll_reservation_type_panel.setVisibility(View.GONE);
                }
                // For collective bookings the item passed in cannot be edited in the adapter. Its
                // quantity is instead driven by the person count chosen in initPersonPicker.
                if(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.acceptCollective != null && reservation.department.properties.reservation.properties.acceptCollective){
                    mProductAdapter.readOnlyArticles = new ArrayList<>();
                    if(articleOrderRequestDetail != null && articleOrderRequestDetail.article != null) {
                        mProductAdapter.readOnlyArticles.add(articleOrderRequestDetail.article.articleID);
                    }
                }
            }

            // Each organization info row is filled from its data or hidden. A missing rating shows
            // zero stars, and zero distance or walking time hides that row.
            if(reservation.organization != null){
                if(reservation.organization.rating != null){
                    rb_ratingbar.setRating(reservation.organization.rating.value);
                }else{
                    rb_ratingbar.setRating(0);
                }

                if(reservation.organization.openingHours != null && reservation.organization.openingHours.size() > 0){
                    tv_opening_hour.setText((reservation.organization.getOpeningHourStatus()));
                }else{
                    ll_opening_hour.setVisibility(View.GONE);
                }

                if (reservation.organization.getDistance() > 0) {
                    tv_distance.setText(Util.formatKilometers(reservation.organization.getDistance()));
                }else{
                    ll_distance.setVisibility(View.GONE);
                }

                if(reservation.organization.getWalkingTime() > 0){
                    tv_walk_time.setText(Util.formatMinutes(reservation.organization.getWalkingTime()));
                }else{
                    ll_walk_time.setVisibility(View.GONE);
                }
            }

            // The person selector appears for collective bookings or when more than one person is
            // booked. This also reveals the reservation type panel, overriding the visibility set
            // above.
            if((reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.acceptCollective != null && reservation.department.properties.reservation.properties.acceptCollective) || reservation.count > 1){
                rl_select_person_panel.setVisibility(View.VISIBLE);
                ll_reservation_type_panel.setVisibility(View.VISIBLE);
                btnSelectPersons.setText(String.format("%s person%s", reservation.count, reservation.count > 1 ? "s" : ""));
            }

            // A pending status relabels the create button with the request_reservation_button
            // text.
            if(reservation.status != null && reservation.status.statusID == StatusEnum.pending){
                tv_create_reservation.setText(res.getString(R.string.request_reservation_button));
            }

            if(reservation.reservationID != null){
                btn_change_contact_info.setVisibility(View.GONE);
            }
            // Run last, because it reads the reservation's currency and department amount and then
            // calls checkTimeAvailabilities, which needs itemsIntervals and intervalPicker to be
            // ready.
            computeTotal();
        }else{
            rb_ratingbar.setVisibility(View.GONE);
            ll_opening_hour.setVisibility(View.GONE);
            ll_distance.setVisibility(View.GONE);
            ll_walk_time.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds orderRequest from the reservation on every call, which drops any priced copy the
     * server returned earlier. The mode is set to PreOrder, the timestamp to now, the due date to
     * the reservation start, and the payment type is cleared.
     */
    private void fillOrderRequest(){
        orderRequest = new Convert<OrderRequest>().convertTo(reservation, OrderRequest.class);
        orderRequest.contactInfo = reservation.contact;
        orderRequest.operationMode = OperationModeEnum.PreOrder.getOperationsMode();
        orderRequest.timeStamp = new Date();
        orderRequest.paymentType = null;
        orderRequest.dueDate = reservation.startDate;
        orderRequest.externalLocation = reservation.externalLocation;
    }

    /**
     * Returns true only for a new reservation whose order names an organization ID.
     * fillOrderRequest still runs, replacing orderRequest, before the existing-reservation check
     * rejects it.
     */
    private boolean prepareDataToCompute(){
        if(reservation == null){
            return false;
        }
        fillOrderRequest();

        // Check if the organization is valid
        if(orderRequest == null || orderRequest.organization == null || orderRequest.organization.organizationID == null || (reservation != null && reservation.reservationID != null)){
            return false;
        }

        return true;
    }

    /**
     * Sends the current order to the server for pricing. Only one pricing call is live at a time:
     * a previous call stored under "computeOrder" in the shared calls map is cancelled before the
     * new one is stored and enqueued. Cancelled calls are ignored in both callbacks, so a slow
     * older reply cannot overwrite a newer result.
     */
    private void computeOrder(){
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        Retrofit retrofit = mRetrofitClient.getClient(this);
        ProductClient productClient = retrofit.create(ProductClient.class);

        if(!prepareDataToCompute()){
            return;
        }

        // The action buttons are disabled while the server recalculates the order, so no action
        // can send a reservation whose totals are out of date. They are re-enabled only when a
        // successful, uncancelled response arrives. After an error or failure they stay disabled,
        // and the error is shown.
        btn_cancel_reservation.setEnabled(false);
        btn_reject_reservation.setEnabled(false);
        btn_create_reservation.setEnabled(false);
        btn_accept_reservation.setEnabled(false);
        btn_commit_reservation.setEnabled(false);
        btn_create_order.setEnabled(false);

        Gson gson = new Gson();
        String jsonString = gson.toJson(orderRequest);
        // The request body is the order converted to ArticleOrderRequestPartial, not the full
        // OrderRequest object.
        Call<BaseResponse<OrderRequest>> call = productClient.CalculateOrder(headers, new Convert<ArticleOrderRequestPartial>().convertTo(orderRequest, ArticleOrderRequestPartial.class));
        String methodCall = "computeOrder";
        if(calls != null && calls.containsKey(methodCall)){
            Call dupCall = calls.get(methodCall);
            if(!dupCall.isCanceled()){
                dupCall.cancel();
            }
        }
        calls.put(methodCall, call);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                // The priced order replaces orderRequest. updateProductList then copies its items
                // into the reservation and recomputes the totals and duration.
                if (response.body() != null && response.body().payload != null && response.isSuccessful()) {
                    if(!call.isCanceled()) {
                        orderRequest = response.body().payload;

                        updateProductList(orderRequest.articleOrderRequestDetails != null ? (ArrayList<ArticleOrderRequestDetails>) orderRequest.articleOrderRequestDetails : new ArrayList<>());
                        btn_cancel_reservation.setEnabled(true);
                        btn_reject_reservation.setEnabled(true);
                        btn_create_reservation.setEnabled(true);
                        btn_accept_reservation.setEnabled(true);
                        btn_commit_reservation.setEnabled(true);
                        btn_create_order.setEnabled(false);

                        // Server warnings, such as notes about item availability, are shown
                        // briefly without blocking the reservation.
                        if(response.body().warnings != null && !response.body().warnings.equals("")){
                            Toast.makeText(ReservationUpsert.this, response.body().warnings, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (response.errorBody() != null) {
                    // The error body's "message" field is shown, with connection_lost as the
                    // fallback text when the field is absent.
                    JSONObject messages = ApiHandler.getJsonObject(response.errorBody());
                    Integer i = 1;
                    Integer limit = 2;
                    Toast.makeText(ReservationUpsert.this, messages.optString("message", res.getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                // A failure of a call that was cancelled because a newer pricing call replaced it
                // is not shown.
                if (!call.isCanceled())
                    Toast.makeText(ReservationUpsert.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces the reservation's items in place with clear and addAll, so the adapter's reference
     * to that list stays valid. A null input leaves the list empty. computeTotal runs afterwards.
     */
    private void updateProductList(List<ArticleOrderRequestDetails> listItems){
        // Prepare the article order details
        reservation.articleOrderRequestDetails.clear();
        if(listItems != null){
            reservation.articleOrderRequestDetails.addAll(listItems);
        }
        mProductAdapter.onNewData(reservation.articleOrderRequestDetails);
        computeTotal();
    }

    private void computeTotal(){
        // Each value prefers the priced order, then the reservation's current value, then zero. So
        // before the first pricing reply arrives, the reservation's own amount and total are kept.
        reservation.amount = orderRequest != null && orderRequest.amount != null ? orderRequest.amount : reservation.amount == null ? 0.0f : reservation.amount;
        reservation.total = orderRequest != null && orderRequest.total != null ? orderRequest.total : reservation.total == null ? 0.0f : reservation.total;
        // The service time comes from the same sources. A positive value such as 45 adds the
        // prefix "(45') " before the formatted total.
        Integer serviceTime = orderRequest != null && orderRequest.serviceExecutionTime != null ? orderRequest.serviceExecutionTime : reservation.serviceExecutionTime == null ? 0 : reservation.serviceExecutionTime;
        tv_preorder_total.setText(String.format("Total: %s%s", serviceTime != null && serviceTime > 0 ? "(" + serviceTime + "') " : "", Util.formatValue(reservation.total) + " " + (reservation.currency != null ? reservation.currency.code : "")));

        if(tv_pay_text != null) {
            // When the department's minimum exceeds the total, the minimum is what gets paid and
            // it is written into reservation.amount. With a minimum of 50 and a total of 30, the
            // label reads "and Pay 50". With a total of 80 it reads "and Pay 80". With no minimum
            // and a total of 0 it is empty.
            if (reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.amount != null && reservation.department.properties.reservation.properties.amount > 0 && reservation.department.properties.reservation.properties.amount > reservation.total) {
                tv_pay_text.setText(String.format("and Pay %s %s", Util.formatValue(reservation.department.properties.reservation.properties.amount), reservation.currency != null ? reservation.currency.code : ""));
                reservation.amount = reservation.department.properties.reservation.properties.amount;
            } else if (reservation.total > 0) {
                tv_pay_text.setText(String.format("and Pay %s %s", Util.formatValue(reservation.total), reservation.currency != null ? reservation.currency.code : ""));
            } else{
                tv_pay_text.setText("");
            }
        }

        // Recomputed after every total change so the duration follows the priced service time. The
        // boolean result is not used here.
        checkTimeAvailabilities();
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Without CALL_PHONE, this only asks for the permission, and the call continues in
     * onRequestPermissionsResult. With the permission it dials the organization phone at once, if
     * one is set.
     */
    public void onPhoneClicked(View view){
        int hasCallPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (hasCallPermission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CALL);
        }else {
            try {
                if(reservation.organization != null) {
                    if(reservation.organization.phone != null){
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + reservation.organization.phone)));
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the delivery map screen with an empty bundle and the DeliveryOrder request code.
     */
    public void onMapViewClicked(View view){
        showProgress("", "Loading...");
        Intent intent = new Intent(this, DeliveryOrderView.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);

        startActivityForResult(intent, ActivityRequestCode.DeliveryOrder.getActivityRequestCode());
    }

    /**
     * Turns the organization phone into a chat link with Util.formatPhoneForWhatsapp and opens it
     * with ACTION_VIEW. Without an organization phone it does nothing.
     */
    public void onWhatsappClicked(View view){
        if(reservation != null && reservation.organization != null && reservation.organization.phone != null){
            String contact = Util.formatPhoneForWhatsapp(reservation.organization.phone);
            String url = "https://wa.me/" + contact;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * The duration picker opens only for a reservation not yet saved, and only when its status is
     * absent, Requested or Pending.
     */
    public void onChangeInterval(View view){
        if(reservation != null && reservation.reservationID == null && (reservation.status == null || (reservation.status != null && (reservation.status.code.equals(StatusEnum.Requested.getStatus()) ||
                reservation.status.code.equals(StatusEnum.Pending.getStatus()))))) {
            intervalPicker.show();
        }
    }

    /**
     * Dates can only be changed on a reservation not yet saved and with a schedule. The schedule's
     * available and blocked slots become date lists, and the current start and end go along as
     * milliseconds. The picked range returns through the DatePickerSelector branch of
     * onActivityResult.
     */
    public void onChangeDate(View view){
        if(reservation.reservationID != null || departmentScheduler == null || departmentScheduler.availableDates == null) return;
        ArrayList<Date> processDates = new ArrayList<>(), blockedDates = new ArrayList<>();
        for (DepartmentSchedulerDate slot : departmentScheduler.availableDates) processDates.add(slot.date);
        if (departmentScheduler.blockedDates != null) for (DepartmentSchedulerDate slot : departmentScheduler.blockedDates) blockedDates.add(slot.date);
        startActivityForResult(new Intent(this, DatePickerSelector.class).putExtra("processDates", processDates).putExtra("blockedDates", blockedDates)
                .putExtra("startDate", reservation.startDate.getTime()).putExtra("endDate", reservation.endDate.getTime()), ActivityRequestCode.DatePickerSelector.getActivityRequestCode());
    }

    /**
     * Opens PreOrder for a reservation not yet saved, passing the supplier, partner and department
     * as JSON. The products list is added only when its first product belongs to the supplier. The
     * picked items come back through the PreOrder branch, where they are appended.
     */
    public void onAddItem(View view) {
        if(reservation.reservationID == null) {
            Intent intent = new Intent(this, PreOrder.class);
            if(supplier != null) {
                intent.putExtra("supplier", new Convert().toJSONElement(supplier, Supplier.class));
            }
            if(partner != null) {
                intent.putExtra("partner", new Convert().toJSONElement(partner, Supplier.class));
            }
            if(supplier != null && products != null && products.size() > 0 && products.get(0) != null && products.get(0).organization != null && products.get(0).organization.organizationID != null && products.get(0).organization.organizationID.equals(supplier.organizationID)) {
                Bundle bundle = new Bundle();
                bundle.putBinder("products", new ObjectWrapperForBinder(products));
                intent.putExtras(bundle);
            }

            if (reservation.department != null) {
                intent.putExtra("department", new Convert().toJSONElement(reservation.department, Supplier.class));
            }
            startActivityForResult(intent, ActivityRequestCode.PreOrder.getActivityRequestCode());
        }
    }
    /**
     * Gate for creating a reservation. Unauthenticated users stop at once, and DefaultUser and
     * HostUser accounts are sent to login. Invalid forms stop, and user-mode accounts also need a
     * valid phone. Then a positive amount, which may be the department minimum set by
     * computeTotal, opens the payment chooser; otherwise the reservation is created with its
     * current status.
     */
    public void createReservation(View view){
        if(!Util.isAuthenticated(this, null, true)) return;

        if(user != null && user.userType != null && (user.userType.userTypeID == UserTypeEnum.DefaultUser.getUserType() || user.userType.userTypeID == UserTypeEnum.HostUser.getUserType())){
            ApiHandler.displayLogin(this, null, false);
            return;
        }

        if(!isValid()) return;
        if(user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)){
            if(!ApiHandler.isPhoneValid(this, null)) return;
        }
        if(reservation.amount != null && reservation.amount > 0) {
            showPaymentMethods();
        }else{
            confirmCreateReservation(reservation.status);
        }
    }

    /**
     * Opens PaymentMethods with the current payment type as a binder and the department's allowed
     * payment types and the supplier as JSON. The choice comes back through the PaymentType branch
     * of onActivityResult.
     */
    private void showPaymentMethods() {
        Intent intent = new Intent(this, PaymentMethods.class);
        Bundle bundle = new Bundle();
        bundle.putBinder("paymentType", new ObjectWrapperForBinder(reservation.paymentType));
        intent.putExtras(bundle);
        if(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.paymentTypes != null) {
            intent.putExtra("paymentTypes", new Convert().toJSONElement(reservation.department.properties.reservation.properties.paymentTypes));
        }
        if(supplier != null) {
            intent.putExtra("supplier", new Convert().toJSONElement(supplier, Supplier.class));
        }

        showProgress("", "Loading...");
        startActivityForResult(intent, ActivityRequestCode.PaymentType.getActivityRequestCode());
    }

    /**
     * Does nothing without a payment type. App and Wallet payments create the reservation with the
     * Initialized status. Any other type passes null, so confirmCreateReservation picks the
     * default status by role.
     */
    private void confirmPaymentType() {
        if (reservation.paymentType == null) {
            return;
        }

        if (reservation.paymentType.type == PaymentTypeEnum.App.getPaymentType() || reservation.paymentType.type == PaymentTypeEnum.Wallet.getPaymentType()) {
            confirmCreateReservation(new Status(StatusEnum.initialized, StatusEnum.Initialized.getStatus()));
        } else {
            confirmCreateReservation(null);
        }
    }

    /**
     * Copies the form's name, phone and notes into the reservation and sets its status and type. A
     * partner, when present, is attached as the external location organization. The reservation is
     * then sent as a ReservationPartial. The reply decides which payment or order step follows,
     * and a failure offers a retry with the same status.
     */
    private void confirmCreateReservation(Status status){
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        if(reservation.contact == null) {
            reservation.contact = new UserContact();
        }

        reservation.contact.phone = et_customer_phone.getText().toString();
        reservation.contact.name = et_customer_name.getText().toString();
        reservation.detail = et_extra_info.getText().toString();
        // An explicit status wins. Otherwise staff create the reservation already Accepted, and
        // other users create it as Requested. This branch reads user.userType, so it needs a
        // loaded user.
        reservation.status = status != null ? status : Util.isEmployee(user.userType.userTypeID) ? new Status(StatusEnum.accepted, StatusEnum.Accepted.getStatus()) : new Status(StatusEnum.requested, StatusEnum.Requested.getStatus());
        reservation.reservationTypeID = reservationTypeID;

        if(partner != null){
            if(reservation.externalLocation == null){
                reservation.externalLocation = new ExternalLocation();
            }
            reservation.externalLocation.organization = partner;
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);

        OrganizationClient client = retrofit.create(OrganizationClient.class);

        Call<BaseDialogResponse<Reservation, CustomDialog>> call = client.CreateReservation(headers, new Convert<ReservationPartial>().convertTo(reservation, ReservationPartial.class));
        Gson gson = new Gson();
        String jsonString = gson.toJson(reservation);
        call.enqueue(new Callback<BaseDialogResponse<Reservation, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Reservation, CustomDialog>> call, Response<BaseDialogResponse<Reservation, CustomDialog>> response) {
                // The server's copy replaces the reservation, so the next steps use its ID and
                // amounts. App and Wallet payments go on to initializePayment. Cash, Card and Room
                // go on to createOrder or a closing dialog for staff, or to waiterPayment for
                // customers. Any other case shows the server dialog, if there is one, and closes.
                if (response.isSuccessful() && response.body() != null && response.body().payload != null) {
                    reservation = response.body().payload;
                    if(reservation.paymentType != null && reservation.paymentType.type != null && (reservation.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType()) || reservation.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType()))) {
                        initializePayment();
                    }else if(reservation.paymentType != null && reservation.paymentType.type != null && (reservation.paymentType.type.equals(PaymentTypeEnum.Cash.getPaymentType()) || reservation.paymentType.type.equals(PaymentTypeEnum.Card.getPaymentType()) || reservation.paymentType.type.equals(PaymentTypeEnum.Room.getPaymentType()))) {
                        if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
                            if (reservation.articleOrderRequestDetails != null && reservation.articleOrderRequestDetails.size() > 0) {
                                createOrder(null);
                            } else {
                                dismissProgress();
                                if (response.body() != null && response.body().dialog != null) {
                                    // Every button of the server-supplied dialog dismisses it and
                                    // closes the screen, so the outcome is the same whatever the
                                    // user taps.
                                    showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, id) -> {
                                        dialog.dismiss();
                                        closeReservation();
                                    }, (dialog, id) -> {
                                        dialog.dismiss();
                                        closeReservation();
                                    }, (dialog, id) -> {
                                        dialog.dismiss();
                                        closeReservation();
                                    });
                                } else {
                                    closeReservation();
                                }
                            }
                        }else{
                            waiterPayment();
                        }
                    }else {
                        dismissProgress();
                        if (response.body() != null && response.body().dialog != null) {
                            showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, id) -> {
                                dialog.dismiss();
                                closeReservation();
                            }, (dialog, id) -> {
                                dialog.dismiss();
                                closeReservation();
                            }, (dialog, id) -> {
                                dialog.dismiss();
                                closeReservation();
                            });
                        } else {
                            closeReservation();
                        }
                    }
                } else {
                    // The retry dialog appears only when ApiHandler.isAuthenticated accepts the
                    // error JSON. Otherwise the progress indicator is dismissed and nothing more
                    // is shown here.
                    dismissProgress();
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    // Retrying resends with the original status, and it re-reads
                                    // the form fields.
                                    confirmCreateReservation(status);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseDialogResponse<Reservation, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            confirmCreateReservation(status);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Asks for a cancellation reason in a dialog. The positive button's listener is replaced after
     * show, so an empty reason marks the field and keeps the dialog open, instead of the dialog
     * closing by default.
     */
    public void cancelReservation(View view){
        if(!Util.isAuthenticated(this, null, true)) return;
        final EditText edittext = new EditText(getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for cancellation")
                .setPositiveButton(R.string.confirm, (dialog, whichButton) -> {

                })
                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                .setCancelable(false);
        builder.setView(edittext);

        alertDialog = builder.create();
        if (cxt instanceof Activity) {
            Activity activity = (Activity) cxt;
            if (activity != null && !activity.isFinishing()) {
                alertDialog.show();
            }
            // getButton is read after show because the dialog's buttons are only created once it
            // is shown.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (edittext.getText().toString().equals("")) {
                        edittext.setError("Required!");
                    } else {
                        String reason = edittext.getText().toString();
                        alertDialog.dismiss();
                        confirmCancelReservation(reason);
                    }
                }
            });
        }
    }

    /**
     * Stores the reason on the reservation and posts the whole reservation to the cancel endpoint.
     * Success closes the screen with a result. Errors and failures offer a retry with the same
     * reason.
     */
    public void confirmCancelReservation(final String reason) {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        OrganizationClient client = retrofit.create(OrganizationClient.class);
        reservation.reason = reason;

        Call<BaseResponse<Reservation>> call = client.CancelReservation(headers, reservation);
        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                dismissProgress();
                if (response.isSuccessful() && response.body() != null) {
                    closeReservation();
                } else {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    confirmCancelReservation(reason);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            confirmCancelReservation(reason);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Same flow as cancelReservation but for rejection. An empty reason is refused in place, and a
     * filled one goes to confirmRejectReservation.
     */
    public void rejectReservation(View view){
        if(!Util.isAuthenticated(this, null, true)) return;
        final EditText edittext = new EditText(getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for rejection")
                .setPositiveButton(R.string.confirm, (dialog, whichButton) -> {

                })
                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                .setCancelable(false);
        builder.setView(edittext);

        alertDialog = builder.create();
        if (cxt instanceof Activity) {
            Activity activity = (Activity) cxt;
            if (activity != null && !activity.isFinishing()) {
                alertDialog.show();
            }
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (edittext.getText().toString().equals("")) {
                        edittext.setError("Required!");
                    } else {
                        String reason = edittext.getText().toString();
                        alertDialog.dismiss();
                        confirmRejectReservation(reason);
                    }
                }
            });
        }
    }

    /**
     * Stores the reason on the reservation and posts it to the reject endpoint. Success closes the
     * screen, and errors offer a retry with the same reason.
     */
    public void confirmRejectReservation(final String reason) {
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        OrganizationClient client = retrofit.create(OrganizationClient.class);
        reservation.reason = reason;

        Call<BaseResponse<Reservation>> call = client.RejectReservation(headers, reservation);
        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                dismissProgress();
                if (response.isSuccessful() && response.body() != null) {
                    closeReservation();
                } else {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    confirmRejectReservation(reason);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            confirmRejectReservation(reason);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Staff acceptance. The form must be valid and a department assigned first. The server's copy
     * then replaces the reservation, and if it has items an order is created from it at once;
     * otherwise the screen closes.
     */
    public void acceptReservation(View view){
        if(!Util.isAuthenticated(this, null, true)) return;
        if(!isValid()) return;
        if(reservation.department == null) {
            Toast.makeText(this, "Please assign the reservation.", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        OrganizationClient client = retrofit.create(OrganizationClient.class);

        Call<BaseResponse<Reservation>> call = client.AcceptReservation(headers, reservation);
        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                dismissProgress();
                if (response.isSuccessful() && response.body() != null) {
                    reservation = response.body().payload;
                    if (reservation.articleOrderRequestDetails != null && reservation.articleOrderRequestDetails.size() > 0) {
                        createOrder(null);
                    }else{
                        closeReservation();
                    }
                } else {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    // Retrying reruns the whole method, so validation and the
                                    // department check run again.
                                    acceptReservation(view);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            acceptReservation(view);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Builds the order from the current reservation, which after acceptance or creation is the
     * server's copy, and submits it. On success it opens RequestOrderDetails with the created
     * order and finishes without setting a result. Errors offer a retry.
     */
    public void createOrder(View view){
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);

        fillOrderRequest();
        Gson gson = new Gson();
        String jsonString = gson.toJson(orderRequest);
        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = client.CreateOrder(headers, orderRequest);

        call.enqueue(new Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    orderRequest = response.body().payload;
                    Intent intent = new Intent(ReservationUpsert.this, RequestOrderDetails.class);
                    Bundle args = new Bundle();
                    args.putBinder("articles", new ObjectWrapperForBinder<>(orderRequest.articleOrderRequestDetails));
                    // The response payload is used without null checks, so this path relies on the
                    // server returning an order with a status.
                    args.putBinder("statusID", new ObjectWrapperForBinder<>(orderRequest.status.statusID));
                    args.putBinder("dueDate", new ObjectWrapperForBinder<>(orderRequest.dueDate));
                    args.putBinder("pendingOrder", new ObjectWrapperForBinder<>(orderRequest));
                    args.putBinder("supplier", new ObjectWrapperForBinder<>(supplier));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(args);
                    startActivity(intent);
                    finish();
                } else if (response.errorBody() != null) {
                    dismissProgress();
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    createOrder(view);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    // When the error body's "error" field is 501, closing the
                                    // dialog also opens ApiHandler.displayKyc.
                                    if (jsonObject != null && jsonObject.optInt("error", 0) == 501) {
                                        ApiHandler.displayKyc(ReservationUpsert.this, null);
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

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            createOrder(view);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                            dialog.cancel();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);

                // Staff also get a save_offline button. In this code it only closes the dialog.
                if(user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)){
                    builder.setNeutralButton(R.string.save_offline, (dialog, whichButton) -> {
                        dialog.cancel();
                    });
                }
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
     * Staff commit. The form is validated first, and the reservation is posted to the commit
     * endpoint. Success closes the screen, and errors offer a retry that validates again.
     */
    public void commitReservation(View view){
        if(!Util.isAuthenticated(this, null, true)) return;
        if(!isValid()) return;
        showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        OrganizationClient client = retrofit.create(OrganizationClient.class);

        Call<BaseResponse<Reservation>> call = client.CommitReservation(headers, reservation);
        call.enqueue(new Callback<BaseResponse<Reservation>>() {
            @Override
            public void onResponse(Call<BaseResponse<Reservation>> call, Response<BaseResponse<Reservation>> response) {
                dismissProgress();
                if (response.isSuccessful() && response.body() != null) {
                    closeReservation();
                } else {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    commitReservation(view);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseResponse<Reservation>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            commitReservation(view);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Both required fields are always checked, so both can show errors, and focus ends on the
     * phone field when both are empty. The duration check runs even after a field error. Then any
     * adapter validation message forces false and is toasted, so two toasts can appear.
     */
    private boolean isValid() {
        boolean valid = true;

        if(et_customer_name.getText().toString().equals("")){
            et_customer_name.setError("Customer name is mandatory!");
            et_customer_name.requestFocus();
            valid = false;
        }

        if(et_customer_phone.getText().toString().equals("")){
            et_customer_phone.setError("Phone number is mandatory!");
            et_customer_phone.requestFocus();
            valid = false;
        }

        if(!valid){
            Toast.makeText(this, "Fill in the required fields", Toast.LENGTH_LONG).show();
        }

        if(!checkTimeAvailabilities()){
            valid = false;
        }

        valid = (validationMessages != null && validationMessages.size() > 0 ? false : valid);
        if(!valid && validationMessages != null && validationMessages.size() > 0) {
            Toast.makeText(this, validationMessages.entrySet().iterator().next().getKey() + ": " + validationMessages.entrySet().iterator().next().getValue(), Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    /**
     * Only Service reservations are checked. A positive priced service time is snapped to a
     * duration choice chosen by Util.getNearestIntervalIndex, and the end time is moved to match.
     * A null index means no choice fits, which shows a toast and returns false. Every other case
     * returns true.
     */
    public boolean checkTimeAvailabilities(){
        if (reservationTypeID == ReservationTypeEnum.Service.getReservationTypeID()) {
            Integer serviceTime = orderRequest != null && orderRequest.serviceExecutionTime != null ? orderRequest.serviceExecutionTime : 0;
            if (serviceTime != null && serviceTime > 0) {
                if (itemsIntervals != null && itemsIntervals.size() > 0) {
                    Integer nearest = Util.getNearestIntervalIndex(itemsIntervals, serviceTime);
                    if (nearest == null) {
                        Toast.makeText(this, res.getString(R.string.reservation_exceed_time_interval), Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        intervalPicker.setSelectOptions(nearest);
                        et_duration.setText(String.format("%s (%s min)", itemsIntervals.get(nearest).getKey(), itemsIntervals.get(nearest).getValue()));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reservation.startDate);
                        // The end becomes start plus the chosen entry's minutes. With a start of
                        // 18:00 and an entry of 60 minutes, the end is 19:00, and the picker, the
                        // duration field and the date label are all updated.
                        calendar.add(Calendar.MINUTE, itemsIntervals.get(nearest).getValue());
                        reservation.endDate = calendar.getTime();
                        tv_date.setText(String.format("%s @ %s",
                                Util.formatDate(reservation.startDate, "EEE, dd MMM"),
                                Util.formatDate(reservation.startDate, "HH:mm") + " - " + Util.formatDate(reservation.endDate, "HH:mm")));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Asks the server to open a payment for the saved reservation, sending its ID, payment type,
     * organization and total. The returned articleOrderID goes to payWithCard when a saved card is
     * chosen, to PaymentRedirect for an App payment without one, or to payWithWallet for a wallet
     * payment.
     */
    public void initializePayment() {
        showProgress("", "Loading...");
        // Builds its own Retrofit from the ApiURL resource with a plain Gson converter, rather
        // than through RetrofitClient as the other calls do.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        ProductClient client = retrofit.create(ProductClient.class);
        PaymentOrder paymentOrder = new PaymentOrder();
        paymentOrder.reservationID = reservation.reservationID;
        paymentOrder.paymentMethod = reservation.paymentType;
        paymentOrder.organizationID = reservation.organization != null && reservation.organization.organizationID != null ? reservation.organization.organizationID : null;
        paymentOrder.total = reservation.total;

        Call<BaseResponse<PayLoad>> call = client.InitializePayment(headers, paymentOrder);
        call.enqueue(new Callback<BaseResponse<PayLoad>>() {
            @Override
            public void onResponse(Call<BaseResponse<PayLoad>> call, Response<BaseResponse<PayLoad>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    if (reservation.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())) {
                        // A non-empty saved card ID pays directly. Otherwise the redirect screen
                        // receives the enrollCard flag, and its result finishes this screen
                        // through the PaymentRedirect branch.
                        if (reservation.paymentType.card.cardID != null && !reservation.paymentType.card.cardID.equals("")) {
                            payWithCard(response.body().payload.articleOrderID, reservation.paymentType.card.cardID);
                        } else {
                            dismissProgress();
                            Intent intent = new Intent(getApplicationContext(), PaymentRedirect.class);
                            intent.putExtra("articleOrderID", response.body().payload.articleOrderID);
                            intent.putExtra("enrollCard", reservation.paymentType.card.enrollCard);
                            Bundle bundle = new Bundle();
                            bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                            if(partner != null) {
                                bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                            }
                            intent.putExtras(bundle);
                            startActivityForResult(intent, ActivityRequestCode.PaymentRedirect.getActivityRequestCode());
                        }
                    } else if (reservation.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                        payWithWallet(response.body().payload.articleOrderID);
                    }

                } else if (response.errorBody() != null) {
                    dismissProgress();
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    initializePayment();
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    if (jsonObject != null && jsonObject.optInt("error", 0) == 501) {
                                        ApiHandler.displayKyc(ReservationUpsert.this, null);
                                    }
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            initializePayment();
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Charges the saved card for the given order through the supplier's payment gateway. Success
     * shows the server dialog, if any, and then closes. Errors offer a retry with the same order
     * and card.
     */
    public void payWithCard(String articleOrderID, String cardID){
        showProgress("", "Loading...");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        PaymentProcessorInitializeRequest payRequest = new PaymentProcessorInitializeRequest();
        payRequest.articleOrderID = articleOrderID;
        payRequest.cardID = cardID;
        // The gateway ID is read from the supplier's payment settings, so the supplier must be
        // loaded by now.
        payRequest.paymentGatewayID = supplier.paymentSettings.paymentGateway.paymentGatewayID;

        ProductClient client = retrofit.create(ProductClient.class);
        Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call = client.PaymentProcessorPay(headers, payRequest);
        call.enqueue(new Callback<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call, Response<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        }, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        }, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        });
                    } else {
                        closeReservation();
                    }
                } else if (response.errorBody() != null) {
                    dismissProgress();
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle("Info")
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    payWithCard(articleOrderID, cardID);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    if (jsonObject != null && jsonObject.optInt("error", 0) == 501) {
                                        ApiHandler.displayKyc(ReservationUpsert.this, null);
                                    }
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            payWithCard(articleOrderID, cardID);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Pays the given order from the user's wallet. The server's dialog is shown only to user-mode
     * accounts, and everyone else is closed out at once.
     */
    public void payWithWallet(String articleOrderID){
        showProgress("", "Loading...");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        WalletPaymentRequest payRequest = new WalletPaymentRequest();
        payRequest.articleOrderID = articleOrderID;

        ProductClient client = retrofit.create(ProductClient.class);
        Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call = client.WalletPayment(headers, payRequest);
        call.enqueue(new Callback<BaseDialogResponse<WalletPaymentResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call, Response<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        }, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        }, (dialog, id) -> {
                            dialog.dismiss();
                            closeReservation();
                        });
                    } else {
                        closeReservation();
                    }
                } else if (response.errorBody() != null) {
                    dismissProgress();
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                                .setTitle("Info")
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    payWithWallet(articleOrderID);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    if (jsonObject != null && jsonObject.optInt("error", 0) == 501) {
                                        ApiHandler.displayKyc(ReservationUpsert.this, null);
                                    }
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            payWithWallet(articleOrderID);
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Notifies the server that payment will be taken in person, posting the whole reservation.
     * Success closes the screen, and errors offer a retry.
     */
    public void waiterPayment(){
        showProgress("", "Loading...");
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        OrganizationClient organizationClient = mRetrofit.create(OrganizationClient.class);

        Call<BaseResponse> call = organizationClient.WaiterPayment(headers, reservation);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    closeReservation();
                } else if (response.errorBody() != null) {
                    final JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, ReservationUpsert.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    waiterPayment();
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).create();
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
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog = new AlertDialog.Builder(ReservationUpsert.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                            dialog.cancel();
                            waiterPayment();
                        })
                        .setNegativeButton(R.string.close, (dialog, whichButton) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Returns the launching intent as the result data, with the row position added, under the
     * ReservationUpsert result code, and then finishes.
     */
    private void closeReservation() {
        Intent data = getIntent();
        data.putExtra("position", position);
        setResult(ActivityRequestCode.ReservationUpsert.getActivityRequestCode(), data);
        finish();
    }

    /**
     * The panel is disabled for saved reservations, so the picker opens only while booking. The
     * picker is built on first use.
     */
    public void showPersonsPickerDialog(View view) {
        if(rl_select_person_panel.isEnabled()) {
            if (personsPicker == null) {
                initPersonPicker();
            }
            personsPicker.show();
        }
    }

    /**
     * The choices run from 1 to the department's capacity, or from 1 to 10 when there is no
     * department or its capacity is not positive. A capacity of 4 gives "1" to "4".
     */
    private void initPersonPicker(){
        personsPicker = new MyOptionsPickerView<>(this);
        personsPicker.setPicker(itemsPersons);
        personsPicker.setTitle("Persons");
        personsPicker.setCyclic(false);
        personsPicker.setSelectOptions(0);
        personsPicker.setOnoptionsSelectListener((index, option2, option3) -> {
            // The chosen label is parsed back into the count. For collective bookings with items,
            // every row's quantity is set to that count, and the order is repriced.
            reservation.count = Integer.valueOf(itemsPersons.get(index));

            if(reservation.department != null && reservation.department.properties != null && reservation.department.properties.reservation != null && reservation.department.properties.reservation.properties != null && reservation.department.properties.reservation.properties.acceptCollective != null && reservation.department.properties.reservation.properties.acceptCollective && (mProductAdapter.listItems != null && mProductAdapter.listItems.size() > 0)) {
                for (ArticleOrderRequestDetails articleOrderRequestDetails : mProductAdapter.listItems) {
                    articleOrderRequestDetails.quantity = reservation.count;
                }


                computeOrder();
            }
            btnSelectPersons.setText(String.format("%s person%s", reservation.count, reservation.count > 1 ? "s" : ""));
            tv_person_no.setText(String.format("Booking for %s person%s", reservation.count, reservation.count > 1 ? "s" : ""));
        });

        int maxCount = reservation.department != null && reservation.department.capacity > 0 ? reservation.department.capacity : 10;
        for(int i=1; i<=maxCount; i++){
            itemsPersons.add(String.valueOf(i));
        }
    }

    /**
     * Opens department assignment with the user's own supplier, this reservation and its row
     * position. The updated reservation comes back through the ReservationDepartments branch.
     */
    public void assignDepartment(View view) {
        Intent intent = new Intent(cxt, ReservationDepartments.class);
        Bundle args = new Bundle();
        args.putBinder("supplier", new ObjectWrapperForBinder<>(user.supplier));
        args.putBinder("reservation", new ObjectWrapperForBinder<>(reservation));
        intent.putExtra("position", position);
        intent.putExtra("assignMode", true);
        intent.putExtras(args);

        startActivityForResult(intent, ActivityRequestCode.ReservationDepartments.getActivityRequestCode());
    }

    /**
     * Same authentication and account-type gate as createReservation. It then opens the contact
     * list, whose choice returns through the UserContactList branch.
     */
    public void changeContactInfo(View view) {
        if(!Util.isAuthenticated(this, null, true)) return;
        if(user != null && user.userType != null && (user.userType.userTypeID == UserTypeEnum.DefaultUser.getUserType() || user.userType.userTypeID == UserTypeEnum.HostUser.getUserType())){
            ApiHandler.displayLogin(this, null, false);
            return;
        }

        Intent intent = new Intent(this, UserContactList.class);
        showProgress("", "Loading...");
        startActivityForResult(intent, ActivityRequestCode.UserContactList.getActivityRequestCode());
    }

    /**
     * A null contact clears both fields.
     */
    private void setContactInfo(UserContact contact){
        et_customer_name.setText(contact != null ? contact.name : "");
        et_customer_phone.setText(contact != null ? contact.phone : "");
    }

    /**
     * Mirrors the switch into the adapter's showExpanded flag and rebinds every row.
     */
    public void onProductViewChanged(View view) {
        mProductAdapter.showExpanded = sw_product_view.isChecked();
        mProductAdapter.notifyDataSetChanged();
    }
}
