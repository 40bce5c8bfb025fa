/*
 * Lets the user pick a date and time, loads which departments of the supplier's organization are
 * available then for the ticket's party size, and assigns the ticket to the department slot the
 * user picks. onCreate reads the supplier, ticket and list position from binder extras and gives
 * the adapter a listener. Opening or resuming the screen, pull-to-refresh and the date picker all
 * reload the list through populateDepartmentList, which cancels the previous pending request
 * stored under its key in calls. startDate drives each query. The listener fills in the ticket's
 * times and department, then updateTicket sends it and returns the result to the caller.
 */
package com.braralin.www.begourmet.ui.tickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.OrganizationSchedulerAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnDepartmentSchedulerListener;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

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
import retrofit2.Retrofit;

public class TicketAssignDepartment extends BaseActivity {



    /**
     * Kept as a Context field so the Retrofit callbacks can build toasts and dialogs against this
     * activity.
     */
    private Context cxt = this;
    private User user;
    private Session session;
    private AlertDialog alertDialog;
    private Resources res;

    private Supplier supplier;
    private Supplier partner;
    private Ticket ticket;
    protected ApplicationContext applicationContext;

    private TextView btnSelectDate;


    /**
     * Holds the picker's last choice; the query itself reads startDate, which the picker sets at
     * the same moment.
     */
    private Date selectedDate = Calendar.getInstance().getTime();
    /**
     * Party size sent with each availability query; defaults to 1 and is replaced by ticket.count
     * when a ticket extra is present.
     */
    private int selectedPersons = 1;

    private Date endDate = new Date();
    /**
     * Starts at the current time, so the first load and the picker's default both use now until
     * the user picks a date.
     */
    private Date startDate = new Date();

    /**
     * Backing list handed to the adapter at construction; the view pool sizing below reads its
     * size.
     */
    private ArrayList<OrganizationScheduler> items = new ArrayList<>();
    private RecyclerView rv_organizations;
    private TextView tv_no_departments;

    private OrganizationSchedulerAdapter mAdapter;
    private SwipeRefreshLayout swipe_container;
    /**
     * Echoed back in the result intent so the caller can tell which row the ticket came from; -1
     * when no position extra was sent.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_department_ticket);
        init();


        // Objects travel as binders wrapping ObjectWrapperForBinder, not as parcels; the
        // instanceof test also skips an absent key, since getBinder then yields null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("ticket") instanceof ObjectWrapperForBinder) {
            ticket = (Ticket) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("ticket")).getData();
            // Seeds the party size from the ticket so availability is checked for that many
            // people.
            selectedPersons = ticket.count;
        }

        position = getIntent().getIntExtra("position",-1);


        // Shows startDate in the default locale's short date and time format before any date is
        // picked.
        btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate));

        OnDepartmentSchedulerListener listener = new OnDepartmentSchedulerListener() {
            @Override
            public void onDateChanged(DepartmentScheduler department, OrganizationScheduler org, Date selectedDate) {

                // Runs when the user picks a slot: the ticket takes the slot's start time, and its
                // end comes from the department's reservation quantum in minutes.
                ticket.startDate = selectedDate;
                // Example: quantum 30 and a start at 18:00 give an end of 18:30; if any link in
                // the properties chain is null the offset is 0 and the end equals the start.
                ticket.endDate = Util.addToDate(selectedDate, Calendar.MINUTE, (department.properties != null && department.properties.reservation != null && department.properties.reservation.properties != null && department.properties.reservation.properties.quantum != null) ? department.properties.reservation.properties.quantum.intValue() : 0);

                // The ticket gets the result of cloneObject, and the logo is then set on that
                // object, never on the adapter's department.
                ticket.department = department.cloneObject();

                if (org != null && org.attachments != null && org.attachments.size() > 0) {
                    ticket.department.logo = org.attachments.get(0).filePath;
                } else {
                    // Cleared explicitly so a logo from an earlier department choice does not
                    // remain on the ticket.
                    ticket.department.logo = null;
                }


                // The assignment is sent at once; no separate confirm step follows the slot
                // choice.
                updateTicket();
            }
        };

        mAdapter = new OrganizationSchedulerAdapter(this, items, listener);
        rv_organizations.setAdapter(mAdapter);
        rv_organizations.setHasFixedSize(true);
        rv_organizations.setItemAnimator(new DefaultItemAnimator());

        // Cache at least entire set of items in view cache.
        RecyclerView.RecycledViewPool recycledViewPool = rv_organizations.getRecycledViewPool();
        // Sets the cap on recycled views of view type 0 to the current item count.
        recycledViewPool.setMaxRecycledViews(0, items.size());


        // Apply the pool size again on the next pass of the main loop.
        new Handler().post(() -> {
            RecyclerView.RecycledViewPool vp = rv_organizations.getRecycledViewPool();
            vp.setMaxRecycledViews(0, items.size());
        });


        rv_organizations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Top edge of the first visible child; it is negative once the list is scrolled
                // down, and an empty list counts as 0.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();

                if (swipe_container != null) {
                    // Pull-to-refresh is on only while the first visible child's top is at or
                    // below the list's top, so a downward drag mid-list scrolls the list instead
                    // of starting a refresh.
                    swipe_container.setEnabled(topRowVerticalPosition >= 0);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        // UI
        swipe_container = findViewById(R.id.swipe_container);
        // A pull clears the list and reloads it for the current startDate and party size.
        swipe_container.setOnRefreshListener(() -> populateDepartmentList(true));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Trigger distance is the smaller of 60% of screen height and 120 dp; for example a 2000
        // px screen at density 3 gives min(1200, 360) = 360 px.
        Float progressViewStartOffset = Math.min(displayMetrics.heightPixels * .6f, 120 * displayMetrics.density);
        swipe_container.setDistanceToTriggerSync(Math.round(progressViewStartOffset));
        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // The spinner shows until the first availability request answers; both callbacks turn it
        // off.
        swipe_container.setRefreshing(true);


        populateUI();


    }

    @Override
    protected void onPause() {
        // Registers this activity as the application's current activity.
        applicationContext.setCurrentActivity(TicketAssignDepartment.this);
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

    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        // Clears the registration only if it still points at this activity, so an activity that
        // registered later stays registered.
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
        }

    }

    @Override
    public void onResume() {
        applicationContext.setCurrentActivity(this);
        super.onResume();
        // Reloads on every resume; on first start this follows the load from onCreate, and the
        // later call cancels the earlier pending request.
        populateDepartmentList(true);
        session = new Session(this);
    }


    /**
     * Sends the ticket as mutated by the adapter listener to AssignTicket under a progress dialog;
     * the progress dialog is dismissed in both callbacks before anything else.
     */
    private void updateTicket(){
        showProgress("", "Loading...");
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(cxt);
        TicketClient cl = retrofit.create(TicketClient.class);
        Call<BaseResponse<Ticket>> ret = cl.AssignTicket(headers, ticket);
        ret.enqueue(new retrofit2.Callback<BaseResponse<Ticket>>() {
            @Override
            public void onResponse(final Call<BaseResponse<Ticket>> call, Response<BaseResponse<Ticket>> response) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }
                // Success needs both a 2xx status and a non-null body.
                if (response.body() != null && response.isSuccessful()) {



                    // Reuses the launching intent as the result, adding the position and the
                    // updated ticket wrapped as a binder, and sets a result code taken from
                    // ActivityRequestCode.
                    Intent intent = getIntent();
                    intent.putExtra("position",position);
                    Bundle b = new Bundle();
                    b.putBinder("ticket",  new ObjectWrapperForBinder(ticket));
                    intent.putExtras(b);
                    TicketAssignDepartment.this.setResult(ActivityRequestCode.TicketAssignDepartment.getActivityRequestCode(), intent);
                    finish();
                }else if (response.errorBody() != null) {
                    // The error dialog appears only when ApiHandler.isAuthenticated returns true
                    // for the parsed error body.
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(error,cxt)) {
                        // Cancels any earlier dialog so only one error dialog stays on screen.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(cxt,R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(error.optString("message",res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Try again resends the same ticket object with the same
                                    // department and times.
                                    updateTicket();

                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity && (Activity) cxt != null) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Call<BaseResponse<Ticket>> call, Throwable t) {
                if (cxt instanceof BaseActivity) {
                    ((BaseActivity) cxt).dismissProgress();
                }

                // Loss of connectivity shows a short toast; any other failure shows a blocking
                // dialog with a retry.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(cxt,R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                updateTicket();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity && (Activity) cxt != null) {
                        alertDialog.show();
                    }
                }
            }
        });


    }


    private void populateUI(){
        populateDepartmentList(true);
    }


    private void init() {

        res = this.getResources();
        session = new Session(this);

        user = session.getUser();




        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            partner = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner")).getData();
        }




        btnSelectDate = findViewById(R.id.btnSelectDate);

        rv_organizations = findViewById(R.id.rv_organizations);
        tv_no_departments = findViewById(R.id.tv_no_departments);


    }

    /**
     * Fetches department availability for the supplier's organization at startDate for
     * selectedPersons, optionally clearing the adapter first so old rows do not show during the
     * load.
     */
    private void populateDepartmentList(final boolean clearList) {
       if (clearList) {
          mAdapter.clear();
        }


        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient mRetrofitClient = new RetrofitClient();
        Retrofit retrofit = mRetrofitClient.getClient(this);
        TicketClient cl = retrofit.create(TicketClient.class);
        // The time goes through Util.dateAsUTC and then from milliseconds to whole seconds; the
        // integer division drops the remainder, so 90,999 ms becomes 90.
        Call<List<OrganizationScheduler>> ret = cl.GetDepartmentsAvailability(headers, supplier.organizationID, null, Util.dateAsUTC(startDate).getTime() / 1000, selectedPersons);

        // Cancels the request still pending from an earlier call so a slower, older response
        // cannot replace newer results.
        if (calls != null && calls.containsKey("populateDepartmentList")) {
            Call call = calls.get("populateDepartmentList");
            if (!call.isCanceled()) {
                call.cancel();
            }
        }

        // Stores this request under the same key so the next call can find it and cancel it.
        calls.put("populateDepartmentList", ret);

        ret.enqueue(new retrofit2.Callback<List<OrganizationScheduler>>() {
            @Override
            public void onResponse(final Call<List<OrganizationScheduler>> call, final Response<List<OrganizationScheduler>> response) {
                // Stops the spinner on every response, success or error.
                swipe_container.setRefreshing((false));
                if (response.body() != null && response.isSuccessful()) {
                    mAdapter.onNewData(response.body());

                    // Shows the empty-state message when the new data leaves the adapter with no
                    // items.
                    if (mAdapter.getItemCount() <= 0) {
                        tv_no_departments.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_departments.setVisibility(View.GONE);
                    }
                } else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(error,TicketAssignDepartment.this)) {
                        // A toast is skipped for a call that was canceled by a newer request.
                        if (!call.isCanceled()) {
                            Toast.makeText(TicketAssignDepartment.this, error.optString("message", res.getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Call<List<OrganizationScheduler>> call, Throwable t) {
                swipe_container.setRefreshing((false));
                // Canceling a call reports it here as a failure; those are ignored so superseded
                // loads raise no toast.
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TicketAssignDepartment.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


    }

   public void showDatePickerDialog(View view) {

        // Bottom-sheet picker limited to future times and opened at the current startDate.
        new SingleDateAndTimePickerDialog.Builder(this)
        .bottomSheet()
        .mustBeOnFuture()
        .bottomSheetHeight(500) // height, in pixels, of the bottom sheet when shown
        .curved()
        .title("Select Date")
        .defaultDate(startDate)
        .listener(date -> {
            // On a pick the label, startDate and list all change together, and the spinner shows
            // until the new availability arrives.
            selectedDate = date;
            btnSelectDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date));
            // The chosen date is passed through a Joda DateTime and back to a Date before becoming
            // startDate.
            startDate = new DateTime(date).toDate();
            swipe_container.setRefreshing(true);
            populateDepartmentList(true);

        }).display();
}
   /**
    * Public and taking a View, the form a layout onClick attribute calls; it closes without
    * setting a result.
    */
   public void goBack(View view) {
      finish();
   }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly; no result is set, so the caller receives none of the
        // ticket changes.
        finish();
    }
}
