/*
 * Lets the user choose a date and time, a person count and a reservation type for one supplier,
 * then fetches that supplier's free department slots from the server and turns a tapped slot into
 * a reservation. Intent extras (supplier, partner, products, an existing reservation and an
 * article order detail) are read in onCreate and init. populateUI then sets the article and person
 * panels and calls populateTableList, which fills the organizations list. When a slot is tapped,
 * the adapter's OnDepartmentSchedulerListener computes the end date. In assign mode the slot is
 * written into the passed reservation and returned to the caller; otherwise a new reservation is
 * sent to ReservationUpsert. startDate, selectedPersons, selectedReservationTypeID and
 * temp_articleOrderRequestDetail are the state shared by the pickers, the request and the slot
 * handler.
 */
package com.braralin.www.begourmet.ui.reservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.OrganizationSchedulerAdapter;
import com.braralin.www.begourmet.api.adapters.ReservationTypeAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.DepartmentSchedulerDate;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Reservation;
import com.braralin.www.begourmet.api.entities.ReservationType;
import com.braralin.www.begourmet.api.entities.Status;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ReservationTypeEnum;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnDepartmentSchedulerListener;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ReservationDepartments extends BaseActivity {

    protected ApplicationContext applicationContext;
    private AlertDialog alertDialog;
    private Session session;
    private Resources res;
    /**
     * Context used for the reservation-type adapter and for the no-connectivity toast.
     */
    private Context cxt = this;

    private Supplier supplier;
    private Supplier partner;
    private User user;

    private TextView btnSelectDate, btnSelectPersons, tv_title,
            tv_opening_hour, tv_distance, tv_walk_time,
            tv_no_departments;
    private ImageView iv_logo;
    private LinearLayout ll_opening_hour, ll_distance, ll_walk_time, ll_request_reservation, ll_people_count_panel;
    private RatingBar rb_ratingbar;
    private RecyclerView rv_organizations, rv_reservation_types;
    private MyOptionsPickerView personsPicker;
    private ArrayList<String> itemsPersons = new ArrayList();
    /**
     * Date picked in the dialog; startDate is the value that the request and the reservations
     * actually use.
     */
    private Date selectedDate = Calendar.getInstance().getTime();
    private Date selectedTime = new Date();
    private int selectedPersons = 1;

    private OrganizationSchedulerAdapter mAdapter;
    private ReservationTypeAdapter mReservationTypeAdapter;

    private SwipeRefreshLayout swipe_container;

    /**
     * Reservation handed in by the caller; when it is set and assignMode is true, a tapped slot
     * edits it and returns it instead of opening ReservationUpsert.
     */
    private Reservation reservation;

    private int position;
    /**
     * True when the caller only wants a slot assigned to the reservation it passed in; read from
     * the "assignMode" extra, default false.
     */
    private boolean assignMode;
    private Date endDate = new Date();
    private Date startDate = new Date();
    /**
     * Backing list given to OrganizationSchedulerAdapter; it is empty until the first availability
     * response arrives.
     */
    private ArrayList<OrganizationScheduler> items = new ArrayList<>();
    private ArrayList<ReservationType> reservationTypes = new ArrayList<>();
    /**
     * Reservation type sent with every availability request and checked against Service when end
     * dates are computed; the intent's type or the reservation-type list can replace it.
     */
    private int selectedReservationTypeID = ReservationTypeEnum.location;
    /**
     * Type from the "reservationTypeID" extra, 0 when absent; a positive value also limits the
     * type list in init to that one type.
     */
    private int reservationTypeID;
    private LinearLayout article_panel;
    private TextView tv_article_quantity;
    private TextView tv_article_title;
    private TextView tv_article_extra_options;
    private TextView tv_article_total;
    private TextView tv_article_execution_time;
    private ArticleOrderRequestDetails articleOrderRequestDetail;
    /**
     * Working copy of the article detail; populateUI keeps it only for the Service type, and when
     * it is null the article panel, the department filter and the execution-time rules are all
     * skipped.
     */
    private ArticleOrderRequestDetails temp_articleOrderRequestDetail;
    private TextView tv_ask_for_reservation;
    /**
     * Products handed to ReservationUpsert; they come from the intent or, for employees, from the
     * session when a slot is tapped.
     */
    private List<Product> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = ((ApplicationContext) getApplicationContext());
        setContentView(R.layout.activity_department_reservation);

        // Read from the intent with a default of 0; no other shown code uses it.
        position = this.getIntent().getIntExtra("position", 0);
        reservationTypeID = this.getIntent().getIntExtra("reservationTypeID", 0);
        assignMode = this.getIntent().getBooleanExtra("assignMode", false);

        // A positive type from the intent overrides the default selection before init builds the
        // type list and picks its highlighted entry.
        if (reservationTypeID > 0) {
            selectedReservationTypeID = reservationTypeID;
        }

        // init must run before the extras below are applied, because it binds btnSelectPersons and
        // ll_request_reservation, which the reservation branch writes to.
        init();

        // The article detail arrives as JSON and is kept twice: the decoded original and a working
        // clone, which populateUI later keeps or drops depending on the type.
        if (this.getIntent().getExtras() != null && this.getIntent().getStringExtra("articleOrderRequestDetail") != null) {
            articleOrderRequestDetail = new Convert<ArticleOrderRequestDetails>().fromJSON(getIntent().getStringExtra("articleOrderRequestDetail"), ArticleOrderRequestDetails.class);
            temp_articleOrderRequestDetail = articleOrderRequestDetail.cloneObject();
        }

        // Products, like the supplier, partner and reservation, travel as an in-process object
        // wrapped in a binder rather than as serialized data; the instanceof check also covers a
        // missing key.
        if (this.getIntent().getExtras() != null
                && this.getIntent().getExtras().getBinder("products") instanceof ObjectWrapperForBinder) {

            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) this.getIntent().getExtras().getBinder("products");
            products = (List<Product>) wrapper.getData();
        }

        if (this.getIntent().getExtras() != null
                && this.getIntent().getExtras().getBinder("reservation") instanceof ObjectWrapperForBinder) {

            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) this.getIntent().getExtras().getBinder("reservation");
            reservation = (Reservation) wrapper.getData();

            // Editing an existing reservation starts the search at its own start time instead of
            // now.
            startDate = reservation.startDate;
            // The assignment runs before the ternary is evaluated, so the label uses the new
            // count: a reservation for 3 shows "3 people", one for 1 shows "1 person".
            btnSelectPersons.setText(String.format("%s %s",
                    selectedPersons = reservation.count, (selectedPersons > 1 ? "people" : "person")));

            // Hides the request-reservation panel when a reservation is being edited; this runs
            // after init, so it overrides the visibility init may have set.
            ll_request_reservation.setVisibility(View.GONE);
        }

        // The date button shows startDate in the locale's short date and time form, either now or
        // the passed reservation's start.
        btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate));

        // Called by the organizations adapter when a department slot is tapped; it derives endDate
        // and lastDate from the department's schedule and then either returns the edited
        // reservation or opens ReservationUpsert with a new one.
        OnDepartmentSchedulerListener listener = new OnDepartmentSchedulerListener() {

            @Override
            public void onDateChanged(DepartmentScheduler department, OrganizationScheduler organization, Date startDate) {

                Date lastDate = null;

                // Assign branch: only taken when the caller both asked for assign mode and passed
                // a reservation; otherwise a fresh reservation is built below.
                if (assignMode && reservation != null) {

                    reservation.startDate = startDate;

                    if (department.availableDates != null && department.availableDates.size() > 0) {

                        // The default upper bound is the department's last listed available date,
                        // which assumes availableDates is in time order.
                        lastDate = department.availableDates.get(department.availableDates.size() - 1).date;

                        reservation.lastDate = lastDate;
                    }

                    if (department.blockedDates != null && department.blockedDates.size() > 0) {

                        // A later blocked date, when Util finds one for this start, replaces the
                        // bound so that a reservation cannot run into it.
                        DepartmentSchedulerDate departmentSchedulerDate = Util.getNextReservationDepartmentDate(department.blockedDates, reservation.startDate);

                        if (departmentSchedulerDate != null) {
                            lastDate = reservation.lastDate = departmentSchedulerDate.date;
                        }
                    }

                    // Service reservations end after the article's execution time; other types end
                    // after the department's minimum execution time in hours.
                    if (selectedReservationTypeID == ReservationTypeEnum.Service.getReservationTypeID()) {

                        if (temp_articleOrderRequestDetail != null && temp_articleOrderRequestDetail.executionTime != null && temp_articleOrderRequestDetail.executionTime > 0) {

                            // Example: start 10:00 with an execution time of 45 gives an end of
                            // 10:45.
                            reservation.endDate = Util.addToDate(startDate, Calendar.MINUTE, temp_articleOrderRequestDetail.executionTime);

                            if (department.availableDates != null && department.availableDates.size() > 0) {

                                // containsDate needs an exact Date match; if the end is not itself
                                // a listed slot, it moves to the first listed slot after it, so
                                // 10:45 with slots 10:00, 10:30 and 11:00 becomes 11:00. With no
                                // later slot the end stays unchanged.
                                if (!containsDate(department.availableDates, reservation.endDate)) {

                                    for (DepartmentSchedulerDate availableDate : department.availableDates) {

                                        if (availableDate.date.after(reservation.endDate)) {

                                            reservation.endDate = availableDate.date;
                                            break;
                                        }
                                    }
                                }
                            }

                            // If the service cannot finish before the bound (for example an end of
                            // 11:00 with a bound of 10:30), the user is warned and nothing is
                            // returned or opened.
                            if (lastDate != null && lastDate.before(reservation.endDate)) {

                                Toast.makeText(ReservationDepartments.this,
                                        String.format("Please select a time range that matches the execution time of the selected service: %s minute%s",
                                                temp_articleOrderRequestDetail.executionTime, (temp_articleOrderRequestDetail.executionTime.intValue() > 1 ? "s" : ""))
                                        , Toast.LENGTH_LONG).show();
                                return;
                            }

                        } else {

                            // A Service type without a usable execution time ends after the
                            // department's quantum in minutes, or at the start itself when no
                            // quantum is set.
                            reservation.endDate = Util.addToDate(startDate, Calendar.MINUTE,
                                    (department.properties != null &&
                                            department.properties.reservation != null &&
                                            department.properties.reservation.properties != null &&
                                            department.properties.reservation.properties.quantum != null ?
                                            department.properties.reservation.properties.quantum : 0));
                        }

                    } else {

                        // Other types end after minExecutionTime hours, 2 by default: a start of
                        // 18:00 gives an end of 20:00.
                        reservation.endDate = Util.addToDate(startDate, Calendar.HOUR,
                                (department.properties != null &&
                                        department.properties.reservation != null &&
                                        department.properties.reservation.properties != null &&
                                        department.properties.reservation.properties.minExecutionTime != null ?
                                        department.properties.reservation.properties.minExecutionTime : 2));

                        // Unlike the Service case, an end past the bound is clipped instead of
                        // rejected, so a bound of 19:30 turns 20:00 into 19:30.
                        if (lastDate != null && lastDate.before(reservation.endDate)) {
                            reservation.endDate = lastDate;
                        }
                    }

                    reservation.count = selectedPersons;
                    // The department carried by the reservation takes the organization's first
                    // attachment as its logo, or null when there is none.
                    reservation.department = department.cloneObject();

                    if (organization != null &&
                            organization.attachments != null &&
                            organization.attachments.size() > 0) {

                        reservation.department.logo = organization.attachments.get(0).filePath;

                    } else {
                        reservation.department.logo = null;
                    }

                    // The launching intent is reused as the result, with the edited reservation
                    // wrapped under the same "reservation" key it arrived with.
                    final Intent intent = getIntent();

                    Bundle bundle = new Bundle();
                    bundle.putBinder("reservation", new ObjectWrapperForBinder(reservation));

                    intent.putExtras(bundle);

                    // The request code of this screen is passed as the result code, so the caller
                    // has to compare the result code against that value.
                    setResult(ActivityRequestCode.ReservationDepartments.getActivityRequestCode(), intent);
                    finish();

                } else {

                    // Builds a new reservation with the same end-date rules as the assign branch,
                    // then adds the organization and currency needed by ReservationUpsert.
                    Reservation temp = new Reservation();
                    temp.startDate = startDate;

                    if (department.availableDates != null && department.availableDates.size() > 0) {

                        lastDate = department.availableDates.get(department.availableDates.size() - 1).date;

                        temp.lastDate = lastDate;
                    }

                    if (department.blockedDates != null && department.blockedDates.size() > 0) {

                        DepartmentSchedulerDate departmentSchedulerDate = Util.getNextReservationDepartmentDate(department.blockedDates, temp.startDate);

                        if (departmentSchedulerDate != null) {
                            lastDate = temp.lastDate = departmentSchedulerDate.date;
                        }
                    }

                    if (selectedReservationTypeID == ReservationTypeEnum.Service.getReservationTypeID()) {

                        if(temp_articleOrderRequestDetail != null &&
                                temp_articleOrderRequestDetail.executionTime != null &&
                                temp_articleOrderRequestDetail.executionTime > 0){

                            temp.endDate = Util.addToDate(startDate, Calendar.MINUTE, temp_articleOrderRequestDetail.executionTime);

                            if (department.availableDates != null && department.availableDates.size() > 0) {

                                if (!containsDate(department.availableDates, temp.endDate)) {

                                    for (DepartmentSchedulerDate availableDate : department.availableDates) {

                                        if (availableDate.date.after(temp.endDate)) {

                                            temp.endDate = availableDate.date;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The same execution-time check as above; a rejected slot leaves the
                            // user on this screen.
                            if (lastDate != null && lastDate.before(temp.endDate)) {

                                Toast.makeText(ReservationDepartments.this,
                                        String.format("Please select a time range that matches the execution time of the selected service: %s minute%s",
                                                temp_articleOrderRequestDetail.executionTime, (temp_articleOrderRequestDetail.executionTime.intValue() > 1 ? "s" : ""))
                                        , Toast.LENGTH_LONG).show();
                                return;
                            }

                        } else {

                            temp.endDate = Util.addToDate(startDate, Calendar.MINUTE,
                                    (department.properties != null &&
                                            department.properties.reservation != null &&
                                            department.properties.reservation.properties != null &&
                                            department.properties.reservation.properties.quantum != null ?
                                            department.properties.reservation.properties.quantum : 0));
                        }

                    } else {

                        temp.endDate = Util.addToDate(startDate, Calendar.HOUR,
                                (department.properties != null &&
                                        department.properties.reservation != null &&
                                        department.properties.reservation.properties != null &&
                                        department.properties.reservation.properties.minExecutionTime != null ?
                                        department.properties.reservation.properties.minExecutionTime : 2));

                        if (lastDate != null && lastDate.before(temp.endDate)) {
                            temp.endDate = lastDate;
                        }
                    }

                    temp.count = selectedPersons;
                    temp.department = department.cloneObject();

                    if (organization != null &&
                            organization.attachments != null &&
                            organization.attachments.size() > 0) {

                        temp.department.logo = organization.attachments.get(0).filePath;

                    } else {
                        temp.department.logo = null;
                    }

                    // The currency comes from the organization of the tapped department, not from
                    // the supplier extra.
                    temp.organization = organization;
                    temp.currency = organization.currency;

                    Intent intent = new Intent(ReservationDepartments.this, ReservationUpsert.class);

                    Bundle bundle = new Bundle();

                    // Employees who were launched without products fall back to the product list
                    // stored in the session.
                    if(products == null && user != null &&
                            user.userType != null &&
                            Util.isEmployee(user.userType.userTypeID)) {

                        products = session.getUserProducts();
                    }

                    if (products != null) {
                        bundle.putBinder("products", new ObjectWrapperForBinder(products));
                    }

                    // The supplier object is forwarded only when it is the organization whose
                    // department was tapped.
                    if (supplier != null &&
                            supplier.organizationID.equals(organization.organizationID)) {
                        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                    }

                    if (partner != null) {
                        bundle.putBinder("partner", new ObjectWrapperForBinder(partner));
                    }

                    intent.putExtras(bundle);

                    // The department, the reservation and the quantum go as JSON and plain extras,
                    // while the object lists above go through binders.
                    intent.putExtra("reservationDepartment", new Convert().toJSONElement(department, DepartmentScheduler.class));
                    intent.putExtra("reservation", new Convert().toJSONElement(temp, Reservation.class));

                    intent.putExtra("quantum", (department.properties != null &&
                            department.properties.reservation != null &&
                            department.properties.reservation.properties != null &&
                            department.properties.reservation.properties.quantum != null ?
                            department.properties.reservation.properties.quantum : 0));

                    intent.putExtra("reservationTypeID", selectedReservationTypeID);

                    // For a Service selection the original article detail from the intent is
                    // forwarded; otherwise, if the department names a reservation article that is
                    // among the products, that product is converted into a fresh order detail.
                    if (temp_articleOrderRequestDetail != null) {
                        intent.putExtra("articleOrderRequestDetail", new Convert().toJSONElement(articleOrderRequestDetail, ArticleOrderRequestDetails.class));
                    }else if(products != null &&
                            department != null &&
                            department.properties != null &&
                            department.properties.reservation != null &&
                            department.properties.reservation.properties != null &&
                            department.properties.reservation.properties.article != null) {

                        Product product = Util.getProductByID(products, department.properties.reservation.properties.article.articleID);

                        if (product != null) {
                            intent.putExtra("articleOrderRequestDetail", new Convert().toJSONElement(product.toArticleOrderRequestDetail(), ArticleOrderRequestDetails.class));
                        }
                    }

                    try {
                        startActivityForResult(intent, ActivityRequestCode.ReservationUpsert.getActivityRequestCode());
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Every slot tap in the organizations list is routed to the listener above.
        mAdapter = new OrganizationSchedulerAdapter(this, items, listener);

        rv_organizations.setAdapter(mAdapter);
        rv_organizations.setHasFixedSize(true);
        rv_organizations.setItemAnimator(new DefaultItemAnimator());
        // items is still empty here, so this first call sets a pool size of 0; the posted call
        // repeats it once onCreate has returned, using the size of the list at that moment.
        rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, items.size());

        new Handler().post(() -> rv_organizations.getRecycledViewPool().setMaxRecycledViews(0, items.size()));

        rv_organizations.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // Pull-to-refresh stays enabled only while the top of the first attached child is
                // at or below the list's top edge, so that pulls made while the list is scrolled
                // move the list instead.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();

                if (swipe_container != null) {
                    swipe_container.setEnabled((topRowVerticalPosition >= 0));
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            }
        });

        // Bound only here, after the listeners that read it are created; those listeners use it
        // only in later callbacks, and the scroll listener checks it for null.
        swipe_container = findViewById(R.id.swipe_container);
        swipe_container.setOnRefreshListener(() -> populateTableList(true));

        // Limit the pull distance needed to trigger a refresh
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The pull needed to refresh is the smaller of 60% of the screen height and 120 dp: on a
        // 1920-pixel screen at density 3 that is min(1152, 360) = 360 pixels.
        Float indicatorHeight = Math.min(
                displayMetrics.heightPixels * 0.6f,
                displayMetrics.density * 120);

        swipe_container.setDistanceToTriggerSync(Math.round(indicatorHeight));
        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        // Shows the spinner straight away, because populateUI below starts a request.
        swipe_container.setRefreshing(true);

        // Applies the initial type to the panels and starts the first availability request.
        populateUI(selectedReservationTypeID);
    }

    @Override
    protected void onPause() {

        // Registers this activity as the application's current activity again while it pauses.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        clearReferences();
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Matches on exact Date equality down to the millisecond and skips entries with no date; an
     * empty list gives false.
     */
    private boolean containsDate(List<DepartmentSchedulerDate> dates, Date date) {
        for (DepartmentSchedulerDate d : dates) {
            if (d.date != null && d.date.equals(date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the reference from the application class
     */
    private void clearReferences() {
        // Clears the slot only if it still points here, so that an activity registered later keeps
        // its entry.
        if (this.equals(applicationContext.getCurrentActivity()))
            applicationContext.setCurrentActivity(null);
    }

    @Override
    public void onResume() {

        // Registers this activity as current before the refresh, so that code reading the
        // application's current activity sees this screen.
        applicationContext.setCurrentActivity(this);

        super.onResume();

        // Refreshes availability every time the screen returns. On first launch this follows the
        // request from onCreate, and the calls map cancels that earlier one.
        populateTableList(true);

        // Recreates the session after the request has been started; the request itself does not
        // use this field.
        session = new Session(this);
    }

    /**
     * Click handler for the request-reservation panel. It builds a pending reservation for the
     * supplier as a whole, with no department, and opens ReservationUpsert.
     */
    public void createPendingReservation(View view) {

        Reservation reservation = new Reservation();
        reservation.startDate = startDate;

        // The end is startDate plus the supplier's minExecutionTime in hours, 2 by default, and
        // the bound is the end of the start's day.
        reservation.endDate = Util.addToDate(startDate, Calendar.HOUR,
                (supplier.properties != null &&
                        supplier.properties.reservation != null &&
                        supplier.properties.reservation.properties != null &&
                        supplier.properties.reservation.properties.minExecutionTime != null ?
                        supplier.properties.reservation.properties.minExecutionTime : 2));

        reservation.lastDate = Util.endOfDay(startDate);
        reservation.count = selectedPersons;
        reservation.organization = supplier;
        reservation.currency = supplier.currency;
        // Marks the reservation as pending, unlike the department path, which leaves the status
        // unset.
        reservation.status = new Status(StatusEnum.pending, StatusEnum.Pending.getStatus());

        Intent intent = new Intent(ReservationDepartments.this, ReservationUpsert.class);

        Bundle bundle = new Bundle();
        bundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
        intent.putExtras(bundle);

        intent.putExtra("reservation", new Convert().toJSONElement(reservation, Reservation.class));
        intent.putExtra("reservationTypeID", selectedReservationTypeID);
        intent.putExtra("quantum", (supplier.properties != null &&
                supplier.properties.reservation != null &&
                supplier.properties.reservation.properties != null &&
                supplier.properties.reservation.properties.quantum != null ?
                supplier.properties.reservation.properties.quantum : 0));

        try {
            startActivityForResult(intent, ActivityRequestCode.ReservationUpsert.getActivityRequestCode());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // When ReservationUpsert reports completion with its own request code as the result code,
        // this screen closes too, so the user goes back past it.
        if (resultCode == ActivityRequestCode.ReservationUpsert.getActivityRequestCode()) {
            finish();
        }
    }

    /**
     * Applies a reservation type: the parameter drives the person panel, while the
     * selectedReservationTypeID field decides whether the article detail is kept. It ends with a
     * fresh availability request.
     */
    private void populateUI(Integer reservationTypeID) {

        // when call service
        if (selectedReservationTypeID == ReservationTypeEnum.Service.getReservationTypeID() &&
                articleOrderRequestDetail != null) {

            // Every type change restarts from a new clone of the original, so the panel always
            // shows the detail as it arrived.
            temp_articleOrderRequestDetail = articleOrderRequestDetail.cloneObject();

        } else {
            // For non-Service types the article is dropped, which removes the article panel and
            // the department filter from the request.
            temp_articleOrderRequestDetail = null;
        }

        if (reservationTypeID != null) {

            // reservation types 2 and 3 take no person count
            switch (reservationTypeID) {
                case 2:
                case 3:
                    // The person panel is hidden, but selectedPersons keeps its last value and is
                    // still sent with the request.
                    ll_people_count_panel.setVisibility(View.GONE);
                    break;
                default:

                    // Other types rebuild the picker each time, which resets its selection to the
                    // first entry.
                    ll_people_count_panel.setVisibility(View.VISIBLE);
                    initPersonPicker();

                    break;
            }
        }

        if (temp_articleOrderRequestDetail != null) {

            article_panel.setVisibility(View.VISIBLE);
            tv_article_title.setText((temp_articleOrderRequestDetail.article != null ? temp_articleOrderRequestDetail.article.title : ""));
            tv_article_quantity.setText(temp_articleOrderRequestDetail.quantity.toString());

            String extraOptionsValue = temp_articleOrderRequestDetail.getExtraOptionsText();

            // The extra-options line is shown only when the detail yields some text.
            if (!extraOptionsValue.equals("")) {

                tv_article_extra_options.setVisibility(View.VISIBLE);
                tv_article_extra_options.setText(extraOptionsValue);

            } else {
                tv_article_extra_options.setVisibility(View.GONE);
            }

            // Shows the total followed by the article currency code, or the total alone when no
            // currency is known.
            tv_article_total.setText(Util.formatValue(temp_articleOrderRequestDetail.total) + " " + (temp_articleOrderRequestDetail.article != null && temp_articleOrderRequestDetail.article.currency != null ? temp_articleOrderRequestDetail.article.currency.code : ""));

            if (temp_articleOrderRequestDetail.executionTime != null && temp_articleOrderRequestDetail.executionTime > 0) {

                // Renders the execution time with a prime mark, for example "(45') ".
                tv_article_execution_time.setText(String.format("(%s') ", temp_articleOrderRequestDetail.executionTime));
                tv_article_execution_time.setVisibility(View.VISIBLE);

            } else {
                tv_article_execution_time.setVisibility(View.GONE);
            }

        } else {
            article_panel.setVisibility(View.GONE);
        }

        // Clears the list and asks the server again for the newly applied type.
        populateTableList(true);
    }

    /**
     * Reads the supplier and partner extras, binds the views, builds the reservation-type strip
     * and fills the supplier header. onCreate runs it once, before it reads the other extras.
     */
    private void init() {

        res = getResources();
        session = new Session(this);
        // The user's type decides later whether the request panel is shown and whether products
        // come from the session.
        user = session.getUser();

        if (this.getIntent().getExtras() != null
                && this.getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {

            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) this.getIntent().getExtras().getBinder("supplier");
            supplier = (Supplier) wrapper.getData();
        }

        if (this.getIntent().getExtras() != null
                && this.getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {

            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) this.getIntent().getExtras().getBinder("partner");
            partner = (Supplier) wrapper.getData();
        }

        btnSelectDate = findViewById(R.id.btnSelectDate);
        btnSelectPersons = findViewById(R.id.btnSelectPersons);

        rv_organizations = findViewById(R.id.rv_organizations);
        tv_no_departments = findViewById(R.id.tv_no_departments);
        ll_people_count_panel = findViewById(R.id.ll_people_count_panel);
        iv_logo = findViewById(R.id.iv_logo);
        tv_title = findViewById(R.id.tv_title);
        rb_ratingbar = findViewById(R.id.rb_ratingbar);
        ll_opening_hour = findViewById(R.id.ll_opening_hour);
        ll_distance = findViewById(R.id.ll_distance);
        ll_walk_time = findViewById(R.id.ll_walk_time);
        tv_opening_hour = findViewById(R.id.tv_opening_hour);
        tv_distance = findViewById(R.id.tv_distance);
        tv_walk_time = findViewById(R.id.tv_walk_time);
        rv_reservation_types = findViewById(R.id.rv_reservation_types);

        tv_article_quantity = findViewById(R.id.tv_article_quantity);
        tv_article_title = findViewById(R.id.tv_article_title);
        tv_article_extra_options = findViewById(R.id.tv_article_extra_options);
        tv_article_execution_time = findViewById(R.id.tv_article_execution_time);
        tv_article_total = findViewById(R.id.tv_article_total);
        tv_ask_for_reservation = findViewById(R.id.tv_ask_for_reservation);
        ll_request_reservation = findViewById(R.id.ll_request_reservation);
        article_panel = findViewById(R.id.article_panel);

        // Callback for the type strip: it records the chosen type, shows the spinner and reapplies
        // the UI, which starts a new request.
        BaseInterface reservationTypeInterface = new BaseInterface<ReservationType>() {

            @Override
            public void onSelect(ReservationType object) {

                selectedReservationTypeID = object.reservationTypeID;
                swipe_container.setRefreshing(true);

                populateUI(object.reservationTypeID);
            }

            @Override
            public void updateData() {

            }
        };

        if (supplier != null &&
                supplier.properties != null &&
                supplier.properties.reservationTypes != null &&
                supplier.properties.reservationTypes != null) {

            // With a type given in the intent, the strip shows only the supplier's entries of that
            // type; otherwise it shows all of them.
            if (reservationTypeID > 0) {

                for (ReservationType reservationType : supplier.properties.reservationTypes) {

                    if (reservationType.reservationTypeID.equals(reservationTypeID)) {
                        reservationTypes.add(reservationType);
                    }
                }

            } else {
                reservationTypes.addAll(supplier.properties.reservationTypes);
            }
        }

        // select default reservation type
        selectedReservationTypeID = (selectedReservationTypeID == 0 &&
                supplier != null &&
                supplier.properties != null &&
                supplier.properties.reservationTypes != null &&
                supplier.properties.reservationTypes.size() > 0 ?
                supplier.properties.reservationTypes.get(0).reservationTypeID : selectedReservationTypeID);

        // The adapter receives the selection after the defaulting step above; when nothing was
        // chosen, that is the supplier's first type, which it can highlight.
        mReservationTypeAdapter = new ReservationTypeAdapter(cxt, reservationTypes, reservationTypeInterface, selectedReservationTypeID);

        if (reservationTypes != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            mReservationTypeAdapter.width = displaymetrics.widthPixels;
            // The adapter receives the screen width and a count of at most three entries: 5 types
            // give 3, 2 types give 2.
            mReservationTypeAdapter.count = reservationTypes.size() <= 3 ? reservationTypes.size() : 3;
        }

        rv_reservation_types.setHasFixedSize(true);
        rv_reservation_types.setItemAnimator(new DefaultItemAnimator());

        rv_reservation_types.setAdapter(mReservationTypeAdapter);
        rv_reservation_types.getRecycledViewPool().setMaxRecycledViews(0, reservationTypes.size());

        new Handler().post(() -> rv_reservation_types.getRecycledViewPool().setMaxRecycledViews(0, reservationTypes.size()));

        if (supplier != null) {

            if(supplier.attachments != null && supplier.attachments.size() > 0) {

                // The logo comes from the supplier's first attachment, scaled to fill, or else
                // from its logo URL; with neither, the restaurant drawable is shown.
                Picasso.get().load(supplier.attachments.get(0).filePath)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_logo);

            } else if(supplier.logo != null) {

                Picasso.get().load(supplier.logo)
                        .error(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_logo);

            } else {

                Picasso.get().load(R.drawable.restaurant)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_logo);
            }

            tv_title.setText(supplier.title);

            if (supplier.rating != null) {
                rb_ratingbar.setRating(supplier.rating.value);
            } else {
                rb_ratingbar.setRating(0);
            }

            tv_opening_hour.setText(supplier.getOpeningHourStatus());

            // Distance and walking time rows are hidden when their values are zero or negative.
            if (supplier.getDistance() > 0) {

                final String distanceValue = Util.formatKilometers(supplier.getDistance());
                tv_distance.setText(distanceValue);

            } else {
                ll_distance.setVisibility(View.GONE);
            }

            if (supplier.getWalkingTime() > 0) {

                final String walkingTimeValue = Util.formatMinutes(supplier.getWalkingTime());
                tv_walk_time.setText(walkingTimeValue);

            } else {
                ll_walk_time.setVisibility(View.GONE);
            }

            // The request panel appears only when the supplier allows reservations and the user is
            // not an employee; it stays in its layout state otherwise.
            if (supplier.properties != null &&
                    supplier.properties.reservation != null &&
                    supplier.properties.reservation.value != null &&
                    supplier.properties.reservation.value) {

                if (user != null &&
                        user.userType != null &&
                        Util.isEmployee(user.userType.userTypeID)) {
                    // employees cannot request a reservation

                } else {
                    ll_request_reservation.setVisibility(View.VISIBLE);
                }
            }

        } else {

            // Without a supplier the header falls back to a default image and an empty title, with
            // the rating, hours, distance and walking rows cleared or hidden.
            Picasso.get().load(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(iv_logo);

            tv_title.setText("");
            rb_ratingbar.setRating(0);
            ll_opening_hour.setVisibility(View.GONE);
            ll_distance.setVisibility(View.GONE);
            ll_walk_time.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a bottom-sheet picker limited to future dates and seeded with startDate; a pick
     * updates the label and startDate and reloads availability.
     */
    public void showDatePickerDialog(View v) {

        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .mustBeOnFuture()
                .bottomSheetHeight(500)
                .curved() // adds effect of curved bottom sheet
                .title("Select Date")
                .defaultDate(startDate) // set currently selected date in picker
                .listener(date -> {

                    selectedDate = date;
                    btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(selectedDate));

                    // startDate is set from the pick through a Joda DateTime round trip, so it
                    // holds the same instant as the picked date.
                    DateTime m = new DateTime(selectedDate);
                    startDate = m.toDate();

                    swipe_container.setRefreshing(true);
                    populateTableList(true);
                })
                .display();
    }

    /**
     * The picker is created on first use when populateUI did not already build it.
     */
    public void showPersonsPickerDialog(View v) {

        if (personsPicker == null) {
            initPersonPicker();
        }

        personsPicker.show();
    }

    private void initPersonPicker() {

        personsPicker = new MyOptionsPickerView(this);
        personsPicker.setPicker(itemsPersons);
        personsPicker.setTitle("Persons");
        personsPicker.setCyclic(false);
        // Always starts on the first entry, which is one person.
        personsPicker.setSelectOptions(0);
        personsPicker.setOnoptionsSelectListener((options1, option2, options3) -> {

            // The picked index maps to the label list, so index 2 gives "3": selectedPersons
            // becomes 3, the button reads "3 people" and the list reloads.
            btnSelectPersons.setText(String.format("%s %s",
                    selectedPersons = Integer.valueOf(itemsPersons.get(options1)), (selectedPersons > 1 ? "people" : "person")));

            swipe_container.setRefreshing(true);
            populateTableList(true);
        });

        // Fills the labels 1 to 10 in order, so index i always stands for i + 1 people.
        itemsPersons.clear();
        for (int i = 1; i <= 10; i++) {
            itemsPersons.add(String.valueOf(i));
        }
    }

    /**
     * Loads department availability for the supplier's organization at startDate for the current
     * type and person count and feeds it into mAdapter; clear empties the list first.
     */
    private void populateTableList(boolean clear) {

        if (clear) {
            mAdapter.clear();
        }

        Map<String, String> header = ApiHandler.getAuthorizeHeader(this);

        OrganizationClient mClient = new RetrofitClient().getClient(ReservationDepartments.this).create(OrganizationClient.class);
        // The article's department IDs are sent as a comma-joined filter, or null when there is no
        // article or no departments, and the time is sent as whole seconds from
        // Util.dateAsUTC(startDate).
        Call<List<OrganizationScheduler>> call = mClient.getReservationAvailability(
                header,
                supplier.organizationID,
                selectedReservationTypeID,
                (temp_articleOrderRequestDetail != null &&
                        temp_articleOrderRequestDetail.article != null &&
                        temp_articleOrderRequestDetail.article.departments != null &&
                        temp_articleOrderRequestDetail.article.departments.size() > 0 ? TextUtils.join(",", temp_articleOrderRequestDetail.article.departments) : null),
                Util.dateAsUTC(startDate).getTime() / 1000, selectedPersons);

        // Any earlier request under the same key is canceled, so only the latest selection can
        // fill the list.
        if (calls != null && calls.containsKey("populateTableList")) {

            Call call_ = calls.get("populateTableList");
            if (!call_.isCanceled()) {
                call_.cancel();
            }
        }

        calls.put("populateTableList", call);

        call.enqueue(new retrofit2.Callback<List<OrganizationScheduler>>() {

            @Override
            public void onResponse(@NonNull Call<List<OrganizationScheduler>> call, @NonNull Response<List<OrganizationScheduler>> response) {

                // The spinner stops on every response, even for a canceled or failed call.
                swipe_container.setRefreshing(false);

                if (response.body() != null && response.isSuccessful()) {

                    // A successful body replaces the list, and the empty-state label is shown when
                    // it holds no organizations.
                    mAdapter.onNewData(response.body());

                    if (mAdapter.getItemCount() <= 0) {
                        tv_no_departments.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_departments.setVisibility(View.GONE);
                    }

                } else if (response.errorBody() != null) {

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // An error message is shown only when ApiHandler finds the session
                    // authenticated and the call was not canceled, and it falls back to the
                    // connection-lost text when the body has no message.
                    if (ApiHandler.isAuthenticated(jObjError, ReservationDepartments.this) && !call.isCanceled()) {

                        Toast.makeText(ReservationDepartments.this,
                                jObjError.optString("message",
                                        res.getString(R.string.connection_lost)),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<OrganizationScheduler>> call, @NonNull Throwable t) {

                // The spinner stops on failure too; the same connection-lost text is shown for
                // both kinds of failure.
                swipe_container.setRefreshing(false);

                if (!call.isCanceled()) { // we're only interested in "connection failed" messages if the request didn't mean to be canceled
                    if (t instanceof NoConnectivityException) {
                        Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ReservationDepartments.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Closes the screen without setting a result.
     */
    public void goBack(View view) {

        finish();
    }

    /**
     * Back closes the screen the same way as goBack, without setting a result.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
}
