/*
 * Shows one ticket for an organization and lets the user either create it or cancel it, with an
 * optional pre-order attached. onCreate reads the ticket from a JSON intent extra and the supplier
 * from a binder-wrapped extra, fetching the supplier by organization ID when it is not passed.
 * populateTicket then fills the views; a ticket that already has an ID is shown read-only with a
 * cancel button instead of a create button. createTicket rebuilds the ticket's members and
 * communication types from the checkboxes and count fields, validates, and posts it, while
 * getFullOrder and getSupplier fill the product list asynchronously. The ticket, supplier, product
 * adapter, dialog and children-ages list are shared between the view handlers and these network
 * callbacks.
 */
package com.braralin.www.begourmet.ui.tickets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.ChildrenAgeAdapter;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CommunicationType;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.TicketMember;
import com.braralin.www.begourmet.api.entities.TicketMemberType;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.CommunicationTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.enums.TicketMemberTypeEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Activity for one ticket; its fields are written both by the UI handlers and by Retrofit
 * callbacks, which run later and may arrive in any order relative to each other.
 */
public class TicketUpsert extends BaseActivity {
    private static final int REQUEST_PHONE_CALL = 1;
    protected ApplicationContext applicationContext;
    private Session session;
    private User user;
    private Resources res;
    /**
     * The one dialog this screen keeps a handle on; the error paths cancel whatever it holds
     * before building a replacement, so at most one error dialog is open at a time.
     */
    private AlertDialog alertDialog;
    /**
     * Parsed from the intent in onCreate and mutated in place: createTicket writes members,
     * contact, start date and count into it before sending, and getFullOrder replaces its
     * articleOrderRequest with the server copy.
     */
    private Ticket ticket;
    /**
     * Comes from the intent binder or from getSupplier; it is handed to the product adapter,
     * whichever of the two arrives first.
     */
    private Supplier supplier;
    private List<Product> products;
    private Integer organizationID;

    private RelativeLayout rl_header, rl_body, btn_add_item, btn_create_ticket, btn_cancel_ticket;
    private LinearLayout ll_ticket_type_panel, ll_opening_hour, ll_distance, ll_walk_time, ll_valability, ll_ticket_no,
            ll_department, ll_description_tags_panel, ll_participants_data, ll_extra_info, ll_children, ll_communication_type_list,
            ll_participants_list, ll_preorder_panel;
    private TextView tv_organization_title, tv_department_title, tv_description, tv_opening_hour, tv_distance, tv_walk_time,
            tv_date, tv_person_no, tv_ticket_no, tv_preorder_total;
    private ImageView iv_company_logo;
    private RatingBar rb_ratingbar;
    private CheckBox btn_male, btn_female, btn_child, btn_sms, btn_notification, btn_email, btn_whatsapp;
    private EditText et_male_count, et_female_count, et_child_count, et_extra_info;
    private RecyclerView rv_children, rv_products;
    private Switch sw_product_view;
    private ChildrenAgeAdapter mAdapter;
    private ArticleOrderRequestDetailAdapter mProductAdapter;
    /**
     * The context used for dialogs; dialogs are shown only if it is an Activity that is not
     * finishing.
     */
    private Context cxt = this;
    /**
     * One entry per child, holding that child's age, or null until an age is entered; the
     * child-count watcher keeps its size equal to the typed count, and the same list object is
     * bound to mAdapter.
     */
    private List<Integer> childrenAges = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be the app's ApplicationContext class, otherwise this cast
        // throws ClassCastException at startup.
        applicationContext = ((ApplicationContext)getApplicationContext());
        setContentView(R.layout.activity_ticket_upsert);

        // init must run before populateTicket, because it binds the views and creates mAdapter,
        // both of which populateTicket uses.
        init();

        // Without a "ticket" extra the ticket stays null and populateTicket takes its basic-ticket
        // branch, hiding the organization details.
        if (getIntent().getStringExtra("ticket") != null)
            ticket = new Convert<Ticket>().fromJSON(getIntent().getStringExtra("ticket"), Ticket.class);

        // The supplier is passed in-process through an ObjectWrapperForBinder; if it is not
        // passed, it is fetched by the ticket's organization ID, and if neither source exists it
        // stays null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder)
            supplier = (Supplier) ((ObjectWrapperForBinder)getIntent().getExtras().getBinder("supplier")).getData();
        else if (ticket != null && ticket.organization != null)
            getSupplier(ticket.organization.organizationID);

        // This runs before getSupplier's response can arrive, so the product adapter may be
        // created before the supplier is known; getSupplier covers that case by updating the
        // adapter afterwards.
        populateTicket();
    }

    @Override protected void onResume(){
        // Registers this screen as the current activity with the application object before the
        // base class resumes.
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    @Override protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy () {
        // Unregisters this screen from the application object before the base class tears it down.
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's current-activity reference only when it still points at this
     * screen, so a newer screen that has already registered itself is left in place.
     */
    private void clearReferences(){
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the Order screen started by onAddOrder returns, whatever its result code, this
        // screen hands its own launching intent back with the TicketUpsert code and closes.
        if (requestCode == ActivityRequestCode.TicketOrder.getActivityRequestCode()) {
            Intent intent = getIntent();
            setResult(ActivityRequestCode.TicketUpsert.getActivityRequestCode(), intent);
            finish();
        }
    }

    /**
     * Caches resources and the session user, binds every view, and attaches the children-age
     * adapter and watcher; the user may be null, and later uses check for that.
     */
    private void init() {
        res = getResources();
        session = new Session(this);
        user = session.getUser();

        rl_body = findViewById(R.id.rl_body);
        rl_header = findViewById(R.id.rl_header);
        btn_create_ticket = findViewById(R.id.btn_create_ticket);
        btn_cancel_ticket = findViewById(R.id.btn_cancel_ticket);
        ll_opening_hour = findViewById(R.id.ll_opening_hour);
        ll_distance = findViewById(R.id.ll_distance);
        ll_walk_time = findViewById(R.id.ll_walk_time);
        ll_ticket_no = findViewById(R.id.ll_ticket_no);
        ll_department = findViewById(R.id.ll_department);
        ll_ticket_type_panel = findViewById(R.id.ll_ticket_type_panel);
        ll_valability = findViewById(R.id.ll_valability);
        ll_description_tags_panel = findViewById(R.id.ll_description_tags_panel);
        ll_participants_data = findViewById(R.id.ll_participants_data);
        ll_extra_info = findViewById(R.id.ll_extra_info);
        tv_opening_hour = findViewById(R.id.tv_opening_hour);
        tv_distance = findViewById(R.id.tv_distance);
        tv_walk_time = findViewById(R.id.tv_walk_time);
        tv_organization_title = findViewById(R.id.tv_organization_title);
        tv_ticket_no = findViewById(R.id.tv_ticket_no);
        tv_department_title = findViewById(R.id.tv_department_title);
        tv_person_no = findViewById(R.id.tv_person_no);
        tv_date = findViewById(R.id.tv_date);
        tv_description = findViewById(R.id.tv_description);
        iv_company_logo = findViewById(R.id.iv_company_logo);
        rb_ratingbar = findViewById(R.id.rb_ratingbar);
        btn_male = findViewById(R.id.btn_male);
        btn_female = findViewById(R.id.btn_female);
        btn_child = findViewById(R.id.btn_child);
        btn_sms = findViewById(R.id.btn_sms);
        btn_email = findViewById(R.id.btn_email);
        btn_notification = findViewById(R.id.btn_notification);
        btn_whatsapp = findViewById(R.id.btn_whatsapp);
        et_male_count = findViewById(R.id.et_male_count);
        et_female_count = findViewById(R.id.et_female_count);
        et_child_count = findViewById(R.id.et_child_count);
        et_extra_info = findViewById(R.id.et_extra_info);
        rv_children = findViewById(R.id.rv_children);
        ll_children = findViewById(R.id.ll_children);
        ll_communication_type_list = findViewById(R.id.ll_communication_type_list);
        ll_participants_list = findViewById(R.id.ll_participants_list);
        ll_preorder_panel = findViewById(R.id.ll_preorder_panel);
        btn_add_item = findViewById(R.id.btn_add_item);
        rv_products = findViewById(R.id.rv_products);
        tv_preorder_total = findViewById(R.id.tv_preorder_total);
        sw_product_view = findViewById(R.id.sw_product_view);

        //-- RECYCLER VIEWS --//
        mAdapter = new ChildrenAgeAdapter(this, childrenAges);
        // The adapter holds the same childrenAges list that the watcher below resizes, and the
        // watcher then calls onNewData with it.
        rv_children.setAdapter(mAdapter);

        et_child_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Anything that is not purely digits, including an empty field, counts as 0
                // children; for example, "3" gives 3 and "" gives 0.
                Integer newItemCount = s.toString().matches("\\d+") ? Integer.parseInt(s.toString()) : 0;
                Integer oldItemCount = childrenAges.size();

                // Shrinking removes entries from the end, so the ages already entered for the
                // first children survive; for example, going from 3 to 1 removes index 2, then
                // index 1.
                if (newItemCount < oldItemCount) // DECREMENT
                    for (int i = oldItemCount - 1; i >= newItemCount; i--)
                        childrenAges.remove(i);

                // Growing appends null ages; for example, going from 1 to 3 adds two nulls after
                // the existing age.
                if (newItemCount > oldItemCount) // INCREMENT
                    for (int i = oldItemCount; i < newItemCount; i++)
                        childrenAges.add(null);

                mAdapter.onNewData(childrenAges);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    }

    /**
     * Fills the screen from ticket; with no ticket only the organization rows are hidden. Rows
     * whose data is missing are set to GONE, so the layout shows only what the ticket carries.
     */
    @SuppressLint("SetTextI18n")
    private void populateTicket()
    {
        if (ticket != null) {
            // SET THE COMPANY LOGO
            if (ticket.organization != null && ticket.organization.logo != null)
                Picasso.get().load(ticket.organization.logo)
                        .fit().centerInside()
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                        .error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_company_logo);
            else
                Picasso.get().load(R.drawable.restaurant)
                        .fit().centerInside()
                        .transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim10), 0))
                        .into(iv_company_logo);

            // A ticket ID means the ticket already exists: its number and creation time are shown
            // as "ID / dd.MM.yyyy HH:mm", and every input is disabled, including the age fields
            // via mAdapter.readOnly.
            if (ticket != null && ticket.ticketID != null) {
                tv_ticket_no.setText(String.format("%s / %s",
                        ticket != null && ticket.ticketID != null ? ticket.ticketID : "",
                        ticket != null ? Util.formatDate(ticket.timeStamp, "dd.MM.yyyy HH:mm") : ""));
                ll_ticket_no.setVisibility(View.VISIBLE);
                btn_sms.setEnabled(false);
                btn_email.setEnabled(false);
                btn_notification.setEnabled(false);
                btn_whatsapp.setEnabled(false);
                btn_male.setEnabled(false);
                btn_female.setEnabled(false);
                btn_child.setEnabled(false);
                et_child_count.setEnabled(false);
                et_male_count.setEnabled(false);
                et_female_count.setEnabled(false);
                et_extra_info.setEnabled(false);
                mAdapter.readOnly = true;
                mAdapter.notifyDataSetChanged();
            } else
                ll_ticket_no.setVisibility(View.GONE);

            if (ticket != null && ticket.members != null && ticket.members.size() > 0) {
                // A member count of 0 is shown as 1, and the plural "s" is added only above 1; for
                // example, 3 gives "Ticket for 3 persons" and 0 gives "Ticket for 1 person".
                int personCount = Util.getMemberCount(ticket.members);
                tv_person_no.setText(String.format("Ticket for %s person%s",
                        personCount > 0 ? personCount : 1,
                        personCount > 1 ? "s" : ""));
                ll_ticket_type_panel.setVisibility(View.VISIBLE);
            } else if (ticket != null && ticket.contact != null){
                tv_person_no.setText(String.format("%s, %s",
                        ticket.contact.getName(),
                        ticket.contact.phone != null ? ticket.contact.phone : ""));
                ll_ticket_type_panel.setVisibility(View.VISIBLE);
            } else
                ll_ticket_type_panel.setVisibility(View.GONE);

            tv_organization_title.setText(ticket != null && ticket.organization != null ? ticket.organization.title : "");

            if (ticket != null && ticket.department != null) {
                tv_department_title.setText(ticket != null && ticket.department != null ? ticket.department.title : "");
                ll_department.setVisibility(View.VISIBLE);
            } else
                ll_department.setVisibility(View.GONE);

            if (ticket != null && ticket.description != null) {
                tv_description.setText(ticket != null && ticket.description != null ? ticket.description : "");
                ll_description_tags_panel.setVisibility(View.VISIBLE);
            } else
                ll_description_tags_panel.setVisibility(View.GONE);

            if (ticket != null && ticket.startDate != null) {
                // Shows the start day and the start and end times, as "EEE, dd MMM @ HH:mm -
                // HH:mm".
                tv_date.setText(String.format("%s @ %s",
                        Util.formatDate(ticket.startDate, "EEE, dd MMM"),
                        Util.formatDate(ticket.startDate, "HH:mm") + " - " + Util.formatDate(ticket.endDate, "HH:mm")));
                ll_valability.setVisibility(View.VISIBLE);
            } else
                ll_valability.setVisibility(View.GONE);

            et_extra_info.setText(ticket.detail);
            // Existing tickets get the cancel button and a locked detail field; new tickets get
            // the create button.
            if (ticket != null && ticket.ticketID != null) {
                et_extra_info.setEnabled(false);
                btn_create_ticket.setVisibility(View.GONE);
                btn_cancel_ticket.setVisibility(View.VISIBLE);
            } else {
                btn_create_ticket.setVisibility(View.VISIBLE);
                btn_cancel_ticket.setVisibility(View.GONE);
            }

            if (ticket != null && ticket.organization != null) {
                // A missing rating is shown as 0 stars.
                if (ticket.organization.rating != null && ticket.organization.rating != null)
                    rb_ratingbar.setRating(ticket.organization.rating.value);
                else
                    rb_ratingbar.setRating(0);

                if (ticket.organization.openingHours != null && ticket.organization.openingHours.size() > 0) {
                    tv_opening_hour.setText(ticket.organization.getOpeningHourStatus());
                } else
                    ll_opening_hour.setVisibility(View.GONE);

                // A distance or walking time of zero or less hides its row instead of showing a
                // zero value.
                if (ticket.organization.getDistance() > 0)
                    tv_distance.setText(Util.formatKilometers(ticket.organization.getDistance()));
                else
                    ll_distance.setVisibility(View.GONE);

                if (ticket.organization.getWalkingTime() > 0)
                    tv_walk_time.setText(Util.formatMinutes(ticket.organization.getWalkingTime()));
                else
                    ll_walk_time.setVisibility(View.GONE);
            }

            // Sets each participant checkbox from the member of the matching type; this runs only
            // when members exist, so otherwise the checkboxes keep their layout state.
            if (ticket != null && ticket.members != null && ticket.members.size() > 0) {// POPULATE MEMBERS
                TicketMember male = Util.getMember(ticket.members, TicketMemberTypeEnum.Male.getTicketMemberType());
                TicketMember female = Util.getMember(ticket.members, TicketMemberTypeEnum.Female.getTicketMemberType());
                TicketMember child = Util.getMember(ticket.members, TicketMemberTypeEnum.Child.getTicketMemberType());

                if (male != null) {
                    btn_male.setChecked(true);
                    et_male_count.setVisibility(View.VISIBLE);
                    et_male_count.setText(male.count != null ? male.count.toString() : "");
                } else {
                    btn_male.setChecked(false);
                    et_male_count.setText("");
                    et_male_count.setVisibility(View.GONE);
                }

                if (female != null) {
                    btn_female.setChecked(true);
                    et_female_count.setVisibility(View.VISIBLE);
                    et_female_count.setText(female.count != null ? female.count.toString() : "");
                } else {
                    btn_female.setChecked(false);
                    et_female_count.setText("");
                    et_female_count.setVisibility(View.GONE);
                }

                if (child != null) {
                    btn_child.setChecked(true);
                    // This setText fires the child-count watcher, which pads or trims childrenAges
                    // to the count; the clear and addAll below then replace that list with the
                    // server's ages.
                    et_child_count.setText(child.count != null ? child.count.toString() : "");
                    et_child_count.setVisibility(View.VISIBLE);
                    ll_children.setVisibility(View.VISIBLE);
                    // After this, the list length follows the ages the server sent rather than the
                    // count; with a null count or no ages, the list ends up empty.
                    childrenAges.clear();
                    if (child.count != null && child.ages != null && child.ages.size() > 0)
                        childrenAges.addAll(child.ages);

                    mAdapter.onNewData(childrenAges);
                } else {
                    btn_child.setChecked(false);
                    // Clearing the text also fires the watcher, which empties childrenAges before
                    // the explicit clear.
                    et_child_count.setText("");
                    et_child_count.setVisibility(View.GONE);
                    childrenAges.clear();
                    mAdapter.clear();
                    ll_children.setVisibility(View.GONE);
                }
            }

            // Each communication checkbox is checked only if the ticket carries that type; a
            // ticket with no types leaves the boxes as the layout set them.
            if (ticket != null && ticket.communicationTypes != null && ticket.communicationTypes.size() > 0) {
                CommunicationType sms = Util.getCommunicationType(ticket.communicationTypes, CommunicationTypeEnum.Sms.getCommunicationType());
                CommunicationType email = Util.getCommunicationType(ticket.communicationTypes, CommunicationTypeEnum.Email.getCommunicationType());
                CommunicationType notification = Util.getCommunicationType(ticket.communicationTypes, CommunicationTypeEnum.Notification.getCommunicationType());
                CommunicationType whatsapp = Util.getCommunicationType(ticket.communicationTypes, CommunicationTypeEnum.Whatsapp.getCommunicationType());

                if (sms != null) btn_sms.setChecked(true); else btn_sms.setChecked(false);
                if (email != null) btn_email.setChecked(true); else btn_email.setChecked(false);
                if (notification != null) btn_notification.setChecked(true); else btn_notification.setChecked(false);
                if (whatsapp != null) btn_whatsapp.setChecked(true); else btn_whatsapp.setChecked(false);
            }

            // The attached pre-order loads asynchronously; its rows and total appear only when
            // getFullOrder's response arrives.
            if (ticket != null && ticket.articleOrderRequestID != null)
                getFullOrder(ticket.articleOrderRequestID);

            // POPULATE ORDER
            ll_preorder_panel.setVisibility(View.GONE);
            // The pre-order panel is shown only for assigned, boarded or committed tickets, with
            // the add button hidden by default.
            if (ticket != null && ticket.status != null && (ticket.status.statusID == StatusEnum.assigned || ticket.status.statusID == StatusEnum.boarded || ticket.status.statusID == StatusEnum.committed)) {
                ll_preorder_panel.setVisibility(View.VISIBLE);
                btn_add_item.setVisibility(View.GONE);

                // The add-item button appears only on an assigned ticket that has no order yet,
                // and only for a user whose type passes Util.isUserMode.
                if (ticket.articleOrderRequestID == null && ticket.status.statusID == StatusEnum.assigned && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID))
                    btn_add_item.setVisibility(View.VISIBLE);
            }

        }
        else { // BASIC TICKET
            // Without a ticket there is no organization to describe, so the rating and distance
            // rows are hidden.
            rb_ratingbar.setVisibility(View.GONE);
            ll_opening_hour.setVisibility(View.GONE);
            ll_distance.setVisibility(View.GONE);
            ll_walk_time.setVisibility(View.GONE);
        }

    }

    /**
     * Writes "Total: <formatted total> <currency code>", leaving the code empty when the currency
     * is missing; the line is updated only once the order's detail list exists.
     */
    private void computeTotal() {
        if (ticket != null && ticket.articleOrderRequest != null && ticket.articleOrderRequest.articleOrderRequestDetails != null) {
            tv_preorder_total.setText(String.format("Total: %s", Util.formatValue(ticket.articleOrderRequest.total)
                    + " " + (ticket.articleOrderRequest != null && ticket.articleOrderRequest.currency != null ? ticket.articleOrderRequest.currency.code : "")));
        }
    }

    /**
     * Checking shows the male count field; unchecking clears and hides it, and createTicket reads
     * the count only while the box is checked.
     */
    public void onMaleClicked(View view) {
        CheckBox male = (CheckBox)view;

        if (male.isChecked()) {
            et_male_count.setVisibility(View.VISIBLE);
        } else {
            et_male_count.setText("");
            et_male_count.setVisibility(View.GONE);
            male.setChecked(false);
        }
    }

    public void onFemaleClicked(View view) {
        CheckBox female = (CheckBox)view;

        if (female.isChecked()) {
            et_female_count.setVisibility(View.VISIBLE);
        } else {
            et_female_count.setText("");
            et_female_count.setVisibility(View.GONE);
            female.setChecked(false);
        }
    }

    /**
     * Unchecking empties the child count, and through its watcher also empties childrenAges,
     * before the age list is hidden.
     */
    public void onChildClicked(View view) {
        CheckBox child = (CheckBox)view;

        if (child.isChecked()) {
            et_child_count.setVisibility(View.VISIBLE);
            ll_children.setVisibility(View.VISIBLE);
        } else {
            et_child_count.setText("");
            et_child_count.setVisibility(View.GONE);
            ll_children.setVisibility(View.GONE);
            child.setChecked(false);
        }
    }

    /**
     * The checked state left by the click is what createTicket reads to include SMS as a
     * communication type.
     */
    public void onSmsClicked(View view) {
        CheckBox sms = (CheckBox)view;

        if (sms.isChecked()) {
            // do nothing
        } else
            sms.setChecked(false);
    }

    public void onEmailClicked(View view) {
        CheckBox email = (CheckBox)view;

        if (email.isChecked()) {
            // do nothing
        } else {
            email.setChecked(false);
        }
    }

    public void onNotificationClicked(View view) {
        CheckBox notification = (CheckBox)view;

        if (notification.isChecked()) {
            // do nothing
        } else {
            notification.setChecked(false);
        }
    }

    public void onWhatsappClicked(View view) {
        CheckBox whatsapp = (CheckBox)view;

        if (whatsapp.isChecked()) {
            // do nothing
        } else {
            whatsapp.setChecked(false);
        }
    }

    /**
     * Closes without setting a result, so onActivityResult in the caller gets the default result.
     */
    public void goBack(View view) {
        finish();
    }

    /**
     * Validates the user, rebuilds the ticket's member and channel lists from the form, fills the
     * defaults, and only then validates the fields and sends the ticket. Each step that fails
     * returns before anything is sent.
     */
    public void createTicket(View view) {
        if (!Util.isAuthenticated(this, null, true, true))
            return;

        // Users whose type passes Util.isUserMode must also have a phone number that
        // ApiHandler.isPhoneValid accepts.
        if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID))
            if (!ApiHandler.isPhoneValid(this,null))
                return;

        if (ticket.members == null)
            ticket.members = new ArrayList<>();
        // The member list is rebuilt from scratch on every tap, so pressing create again never
        // duplicates entries.
        ticket.members.clear();

        if (btn_male.isChecked())
            ticket.members.add(new TicketMember(et_male_count.getText().toString().matches("\\d+") ? Integer.parseInt(et_male_count.getText().toString()) : null, new TicketMemberType(TicketMemberTypeEnum.male, "Male"), null));

        if (btn_female.isChecked())
            ticket.members.add(new TicketMember(et_female_count.getText().toString().matches("\\d+") ? Integer.parseInt(et_female_count.getText().toString()) : null, new TicketMemberType(TicketMemberTypeEnum.female, "Female"), null));

        if (btn_child.isChecked())
            ticket.members.add(new TicketMember(et_child_count.getText().toString().matches("\\d+") ? Integer.parseInt(et_child_count.getText().toString()) : null, new TicketMemberType(TicketMemberTypeEnum.child, "Child"), mAdapter.listItems));

        if (ticket.communicationTypes == null)
            ticket.communicationTypes = new ArrayList<>();
        // Channels are rebuilt the same way, one entry per checked box.
        ticket.communicationTypes.clear();

        if (btn_sms.isChecked())
            ticket.communicationTypes.add(new CommunicationType(CommunicationTypeEnum.sms, "Sms"));

        if (btn_notification.isChecked())
            ticket.communicationTypes.add(new CommunicationType(CommunicationTypeEnum.notification, "Notification"));

        if (btn_email.isChecked())
            ticket.communicationTypes.add(new CommunicationType(CommunicationTypeEnum.email, "Email"));

        if (btn_whatsapp.isChecked())
            ticket.communicationTypes.add(new CommunicationType(CommunicationTypeEnum.whatsapp, "Whatsapp"));

        if (ticket.contact == null) {
            // Without a contact, the ticket uses the current session user's contact info, re-read
            // here in case it changed since init.
            user = session.getUser();
            ticket.contact = user.getContactInfo(true);
        }

        if (ticket.startDate == null)
            ticket.startDate = Calendar.getInstance().getTime();

        // The count is derived from the members just added, so it must come after them.
        ticket.count = ticket.getMembersCount();

        // The ticket object is already modified when validation fails; the next tap rebuilds the
        // lists anyway.
        if (!isValid())
            return;

        confirmCreateTicket();
    }

    /**
     * Asks for a cancellation reason in a non-cancelable dialog. The builder's positive listener
     * is empty, and the real one is set on the shown button, so tapping confirm with an empty
     * reason shows an error and keeps the dialog open instead of closing it.
     */
    public void cancelTicket(View view) {
        final EditText reasonInput = new EditText(getApplicationContext());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("Please fill in the reason for cancellation")
                .setPositiveButton(R.string.confirm, (dialog, button) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog, button) -> dialog.cancel())
                .setCancelable(false);
        alertDialogBuilder.setView(reasonInput);
        alertDialog = alertDialogBuilder.create();

        if (cxt instanceof Activity) {
            Activity a = (Activity)cxt;
            if (a != null && !a.isFinishing())
                alertDialog.show();

            // AlertDialog creates its buttons when it is shown, which is why the listener is
            // attached after show.
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reasonInput.getText().toString().equals("")) {
                        reasonInput.setError("Required!");
                    } else {
                        String reason = reasonInput.getText().toString();
                        alertDialog.dismiss();
                        confirmCancelTicket(reason);
                    }
                }
            });
        }
    }

    /**
     * Sends a minimal Ticket holding only the ID, with the reason carried in detail. On success
     * the screen closes, and the error dialogs offer a retry that calls this method again with the
     * same reason.
     */
    private void confirmCancelTicket(String reason) {
        showProgress("","Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Retrofit retrofit = new RetrofitClient().getClient(this);
        TicketClient client = retrofit.create(TicketClient.class);
        Ticket t = new Ticket();
        t.ticketID = ticket.ticketID;
        t.detail = reason;

        Call<BaseResponse<Ticket>> call = client.CancelTicket(headers, t);
        call.enqueue(new Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(Call<BaseResponse<Ticket>> call, Response<BaseResponse<Ticket>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject responseJson = ApiHandler.getJsonObject(response.errorBody());

                        // The retry dialog is shown only when ApiHandler.isAuthenticated accepts
                        // the error body; it uses the server's message, or connection_lost when
                        // the body has none.
                        if (ApiHandler.isAuthenticated(responseJson, TicketUpsert.this)) {
                            if (alertDialog != null)
                                alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(TicketUpsert.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(responseJson.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> { dialog.cancel(); confirmCancelTicket(reason); })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert).create();

                            if (cxt instanceof Activity) {
                                Activity a = (Activity)cxt;
                                if (a != null && !a.isFinishing())
                                    alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Ticket>> call, Throwable t) {
                dismissProgress();
                // Only IOException failures get the retry dialog; any other throwable just removes
                // the progress indicator.
                if (t instanceof IOException) {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(TicketUpsert.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> { dialog.cancel(); confirmCancelTicket(reason); })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity) {
                        Activity a = (Activity)cxt;
                        if (a != null && !a.isFinishing())
                            alertDialog.show();
                    }
                }
            }
        });

    }

    private boolean isValid() {
        // Checks the required fields under rl_body through Util.checkFieldsRequired, and shows a
        // toast when any is empty.
        boolean ret = Util.checkFieldsRequired(findViewById(R.id.rl_body));
        if (!ret) Toast.makeText(this, "Fill in the required fields", Toast.LENGTH_LONG).show();
        return ret;
    }

    /**
     * Posts the whole ticket. Success requires a body with a non-null payload; if the server also
     * returns a dialog, only its positive button closes the screen, while the other two just
     * dismiss it, and with no dialog the screen closes immediately.
     */
    private void confirmCreateTicket() {
        showProgress("","Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Retrofit retrofit = new RetrofitClient().getClient(this);
        TicketClient client = retrofit.create(TicketClient.class);
        Call<BaseDialogResponse<Ticket, CustomDialog>> call = client.CreateTicket(headers, ticket);
        call.enqueue(new Callback<BaseDialogResponse<Ticket, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Ticket, CustomDialog>> call, Response<BaseDialogResponse<Ticket, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful() && response.body() != null && response.body().payload != null) {
                    if (response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery,
                                response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                });
                    }
                    else
                        finish();
                } else {
                    JSONObject responseJson = ApiHandler.getJsonObject(response.errorBody());
                    // Errors are toasted with the server's message only when
                    // ApiHandler.isAuthenticated accepts the error body.
                    if (ApiHandler.isAuthenticated(responseJson, TicketUpsert.this, null, true))
                        Toast.makeText(TicketUpsert.this, responseJson.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Ticket, CustomDialog>> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the Order screen for an assigned ticket only, and expects ticket.organization to be
     * non-null. If the ticket has no order yet, a pre-order is created whose due date and due
     * timestamp are the ticket's start, linked by the ticket ID; it is passed through a binder
     * wrapper, and onActivityResult handles the return.
     */
    public void onAddOrder(View view) {
        if (ticket.status != null && ticket.status.statusID == StatusEnum.assigned) {
            Intent intent = new Intent(this, Order.class);
            intent.putExtra("organizationID", ticket.organization.organizationID);
            intent.putExtra("ticketOrder", true);
            if (ticket.department != null && ticket.department.organizationID != null)
                intent.putExtra("departmentID", ticket.department.organizationID);

            if (ticket.articleOrderRequest == null) {
                ticket.articleOrderRequest = new OrderRequest();
                ticket.articleOrderRequest.operationMode = OperationModeEnum.PreOrder.getOperationsMode();
                ticket.articleOrderRequest.organization = ticket.organization;
                ticket.articleOrderRequest.department = ticket.department;
                ticket.articleOrderRequest.dueDate = ticket.startDate;
                ticket.articleOrderRequest.dueTimeStamp = ticket.startDate;
                ticket.articleOrderRequest.ticketID = ticket.ticketID;
            }

            Bundle extras = new Bundle();
            extras.putBinder("orderRequest", new ObjectWrapperForBinder(ticket.articleOrderRequest));
            intent.putExtras(extras);
            startActivityForResult(intent, ActivityRequestCode.TicketOrder.getActivityRequestCode());
        }
    }

    // Loads the pre-order attached to the ticket
    private void getFullOrder(Integer orderID) {
        // Loads the order into ticket.articleOrderRequest and binds it to a read-only product
        // adapter, using the switch state for expanded rows and whatever supplier is known so far.
        if (orderID == null) return;

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        Retrofit retrofit = new RetrofitClient().getClient(this);
        ProductClient client = retrofit.create(ProductClient.class);
        Call<OrderRequest> call = client.GetOrder(headers, orderID);
        call.enqueue(new Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {
                if (response.body() != null && response.isSuccessful()) {
                    ticket.articleOrderRequest = response.body();
                    mProductAdapter = new ArticleOrderRequestDetailAdapter(ticket.articleOrderRequest.articleOrderRequestDetails,
                            ticket.articleOrderRequest.organization, false, cxt, null, true, null);
                    mProductAdapter.dueDate = ticket.articleOrderRequest.dueDate;
                    mProductAdapter.supplier = supplier;
                    mProductAdapter.readOnly = true;
                    mProductAdapter.showExpanded = sw_product_view.isChecked();
                    rv_products.setAdapter(mProductAdapter);
                    // Lets the pool for view type 0 hold as many views as there are detail rows;
                    // for example, 12 details allow 12 recycled row views.
                    rv_products.getRecycledViewPool().setMaxRecycledViews(0,
                            ticket != null && ticket.articleOrderRequest != null && ticket.articleOrderRequest.articleOrderRequestDetails != null
                                    ? ticket.articleOrderRequest.articleOrderRequestDetails.size() : 0);

                    // applied again once the pending layout pass has run
                    final Handler handler = new Handler();
                    handler.post(() -> {
                        rv_products.getRecycledViewPool().setMaxRecycledViews(0,
                                ticket != null && ticket.articleOrderRequest != null && ticket.articleOrderRequest.articleOrderRequestDetails != null
                                        ? ticket.articleOrderRequest.articleOrderRequestDetails.size() : 0);
                    });
                    // The total is computed only after the fetched order has been stored on the
                    // ticket.
                    computeTotal();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                        // The load error is toasted only when ApiHandler.isAuthenticated accepts
                        // the error body.
                        if (ApiHandler.isAuthenticated(jObjError, TicketUpsert.this)) {
                            Toast.makeText(TicketUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {
                Toast.makeText(TicketUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Loads the supplier details
    private void getSupplier(Integer organizationID) {
        // Uses the base header rather than the authorization header. If the product adapter
        // already exists, it receives the supplier too, which covers the order loading before the
        // supplier.
        Retrofit retrofit = new RetrofitClient().getClient(this);
        SupplierClient client = retrofit.create(SupplierClient.class);
        Call<Supplier> call = client.GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                if (response.isSuccessful() && response.body() != null) {
                    supplier = response.body();
                    if (mProductAdapter != null)
                        mProductAdapter.supplier = supplier;
                } else {
                    // A failed response without an error body is ignored without showing a
                    // message.
                    if (response.errorBody() != null)
                        Toast.makeText(TicketUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                Toast.makeText(TicketUpsert.this, getResources().getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing until getFullOrder has built the adapter; otherwise it copies the switch state
     * and rebinds every row.
     */
    public void onProductViewChanged(View view) {
        if (mProductAdapter == null)
            return;
        mProductAdapter.showExpanded = sw_product_view.isChecked();
        mProductAdapter.notifyDataSetChanged();
    }
}
