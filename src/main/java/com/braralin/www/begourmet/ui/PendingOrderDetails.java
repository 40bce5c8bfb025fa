/*
 * Shows the rows of one order that the caller passes in through intent binder extras, and lets the
 * user move the whole order to its next state on the server. onCreate reads the rows and a status
 * string, fills the RecyclerView and reveals the action button that matches that status. onResume
 * then reloads the rows using the order ID taken from the first row. Each action sends every row's
 * detail ID in one PendingOrdersStatusRequest and closes the screen on success. All requests share
 * one alertDialog field, so a new error replaces the previous dialog, and its try-again button
 * reruns the same request.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.PendingOrdersStatusRequest;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.PendingOrderDetailsAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself in ApplicationContext as the current activity while resumed or paused, and
 * empties that slot on destroy only if it still points here.
 */
public class PendingOrderDetails extends AppCompatActivity {

    /**
     * List of order rows, configured once in createList and redrawn through mAdapter whenever
     * RefreshOrder replaces the rows.
     */
    private RecyclerView rvList;
    /**
     * Cached Resources, read for padding dimensions and dialog strings, including inside the
     * network callbacks.
     */
    private Resources res;
    /**
     * Created only by createList, so it stays null when the intent carried no rows. RefreshOrder
     * can only reach its notify call after createList has run, because it returns early while
     * articleOrderRequestID is null.
     */
    private PendingOrderDetailsAdapter mAdapter;
    private User user;
    private Session session;
    /**
     * Same object as this. The dialog code checks it against Activity and isFinishing before
     * showing anything.
     */
    private Context cxt = this;
    /**
     * Order ID copied from the first row by createList. It is null until then, and it gates both
     * the title text in onCreate and every RefreshOrder call.
     */
    private Integer articleOrderRequestID;
    /**
     * The one error dialog this screen keeps. Every callback cancels the previous dialog before
     * building a new one, so at most one of them is open at a time.
     */
    private AlertDialog alertDialog;
    /**
     * Rows of the order, taken from the "articles" extra. Every status request is built from its
     * contents at the moment of the tap, and RefreshOrder clears and refills this same list
     * object.
     */
    private List<ArticleOrderRequestDetails> articleOrderRequestDetails;
    /**
     * Reason input and the container that RejectOrder reveals on its first tap, both looked up at
     * the end of onCreate.
     */
    private EditText etReason;
    private LinearLayout llReason;

    /**
     * Application object cast to ApplicationContext, used to record which activity is current.
     */
    protected ApplicationContext applicationContext;

    /**
     * Wires the buttons, unpacks the extras and decides which action button to show. Each extra is
     * read only when getBinder returns an ObjectWrapperForBinder, and its getData() result is cast
     * to the expected type. A missing extra leaves the row list null and the status empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned here, because onResume calls setCurrentActivity on it right after
        // onCreate returns.
        applicationContext = (ApplicationContext) this.getApplicationContext();

        // The layout has to be set before any findViewById below, which would otherwise find no
        // views.
        setContentView(R.layout.activity_pending_order_details);

        rvList = findViewById(R.id.rvList);
        res = getResources();

        session = new Session(this);
        user = session.getUser();

        // Action buttons. The status switch below only makes them visible and never hides them, so
        // each one starts with whatever visibility the layout gives it.
        RelativeLayout commit = findViewById(R.id.btnCommit);
        RelativeLayout process = findViewById(R.id.btnProcess);
        RelativeLayout processed = findViewById(R.id.btnProcessed);

        RelativeLayout reject = findViewById(R.id.btnReject);
        RelativeLayout accept = findViewById(R.id.btnAccept);

        TextView tvOrderNo = findViewById(R.id.tvOrderNo);

        // Each listener calls the matching request method. Reject goes through the multi-tap
        // reason flow in RejectOrder, while the others send their request at once.
        process.setOnClickListener(p -> ProcessingOrder());
        commit.setOnClickListener(c -> CommitOrder());
        processed.setOnClickListener(p -> ProcessedOrder());
        reject.setOnClickListener(r -> RejectOrder());
        accept.setOnClickListener(a -> AcceptOrder());


        RelativeLayout btnClose = findViewById(R.id.btnClose);
        // Closing only finishes the activity; no request is sent.
        btnClose.setOnClickListener((View v) -> this.finish());

        // The instanceof test also fails for a null binder, so a screen opened without extras
        // skips this block instead of throwing on the cast.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("articles") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("articles");
            articleOrderRequestDetails = (List<ArticleOrderRequestDetails>) wrapper.getData();
        }

        // An empty string means no status was passed. It then matches no case in the switch, and
        // every button keeps its layout visibility.
        String status = "";
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("status") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("status");
            // A null getData() result leaves status null, which the null check before the switch
            // handles.
            status = (String) wrapper.getData();
        }

        // createList reads get(0), so it is called only for a non-empty list. An empty or missing
        // list leaves mAdapter and articleOrderRequestID null.
        if (articleOrderRequestDetails != null && articleOrderRequestDetails.size() > 0) {
            createList();
        }

        // This has to run after createList, because that call sets the ID. With rows whose
        // articleOrderRequestID is 57, the title reads "Order 57". Without rows the title is left
        // as the layout has it.
        if (articleOrderRequestID != null)
            tvOrderNo.setText(String.format("Order %s", articleOrderRequestID.toString()));

        // Maps the current state to its one next step: Pending shows accept, Accepted shows
        // process, Processing shows processed, and Processed shows commit. Any other value,
        // including a different letter case, matches no case, because a switch on a String
        // compares with equals.
        if (status != null && !status.equals("")) {
            switch (status) {
                case "Accepted":
                    process.setVisibility(View.VISIBLE);
                    break;
                case "Processing":
                    processed.setVisibility(View.VISIBLE);
                    break;
                case "Processed":
                    commit.setVisibility(View.VISIBLE);
                    break;
                case "Pending":
                    accept.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Hidden area
        etReason = findViewById(R.id.etReason);
        // These views are looked up last. They are read only by button handlers, which cannot run
        // before onCreate returns.
        llReason = findViewById(R.id.llReason);
    }

    /**
     * Binds the rows to rvList, then records the order ID from the first row. The caller must pass
     * a non-empty list, because get(0) throws on an empty one. Only the first row's ID is kept, so
     * every row is treated as part of the same order.
     */
    protected void createList() {
        mAdapter = new PendingOrderDetailsAdapter(articleOrderRequestDetails, this);

        MyCustomLayoutManager linearLayout = new MyCustomLayoutManager(this);
        linearLayout.isAutoMeasureEnabled();

        rvList.setLayoutManager(linearLayout);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so a full
        // notify after a refresh does not force the parent to lay out again.
        rvList.setHasFixedSize(true);
        // DefaultItemAnimator is a SimpleItemAnimator. That lets the cast below turn off change
        // animations, so a refreshed row is redrawn in place without a cross-fade.
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setAdapter(mAdapter);
        rvList.setNestedScrollingEnabled(false);
        // With clipToPadding off, the Dim10 top and bottom padding set next becomes space that
        // rows can scroll into, rather than a fixed border that cuts them off.
        rvList.setClipToPadding(false);
        rvList.setPadding(0, (int) res.getDimension(R.dimen.Dim10), 0, (int) res.getDimension(R.dimen.Dim10));

        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setNestedScrollingEnabled(false);

        mAdapter.notifyDataSetChanged();

        // Read after the adapter is attached. RefreshOrder later uses this ID to fetch the whole
        // order again.
        articleOrderRequestID = articleOrderRequestDetails.get(0).articleOrderRequestID;
    }

    /**
     * Marks this activity as current and reloads the rows each time the screen comes to the front,
     * including right after onCreate. RefreshOrder only enqueues the call, so super.onResume runs
     * without waiting for the network.
     */
    @Override
    protected void onResume() {
        applicationContext.setCurrentActivity(this);

        this.RefreshOrder();
        super.onResume();
    }

    /**
     * Sets the same value as onResume, so the current-activity slot still points here while the
     * activity is paused. Only onDestroy releases it.
     */
    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    /**
     * Releases the current-activity slot before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the slot only when it still holds this activity. A newer activity that has already
     * registered itself is therefore not overwritten with null.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }

    /**
     * Sends ProcessingPendingOrder for all loaded rows; the process button is shown only when the
     * status is Accepted. Success finishes the screen, and errors open a retry dialog. The other
     * status actions repeat this pattern with a different service method.
     */
    private void ProcessingOrder() {
        // Headers, client and request are rebuilt on every call, including each retry from the
        // dialog, rather than kept in fields.
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        // One ID per row, in list order. Rows with detail IDs 11, 12 and 13 give a request
        // carrying [11, 12, 13], and an empty row list sends an empty ID list.
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
        }

        // On Android, Retrofit's enqueue runs the call off the main thread and delivers onResponse
        // and onFailure back on it. That is why the callbacks can touch dialogs and finish the
        // activity directly.
        Call<OrderResponse> call = service.ProcessingPendingOrder(headers, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                // Success needs both a 2xx status and a parsed body. A 2xx reply with an empty
                // body has no errorBody either, so neither branch runs and the screen stays as it
                // is.
                if (response.body() != null && response.isSuccessful()) {

                    // The activity closes at once; the response body is never read.
                    finish();

                } else if (response.errorBody() != null) {
                    // The error body is parsed to JSON and passed to ApiHandler.isAuthenticated. A
                    // dialog is shown only when that returns true, so an error it reports as
                    // unauthenticated produces no dialog here.
                    JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                    if (authenticated) {
                        // Cancels any dialog this screen still has open before the field is
                        // replaced, so two error dialogs never stack.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        // The message prefers the server's "message" field and falls back to the
                        // connection_lost string when that field is absent. setCancelable(false)
                        // means only the two buttons can close the dialog.
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();

                                    // Try again re-enters this method. It rebuilds the request
                                    // from the current rows and can lead to another dialog if it
                                    // fails again.
                                    ProcessingOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // cxt is this activity, so the cast always succeeds. The isFinishing check
                        // keeps a dialog from being attached to a window that is closing, for
                        // example when a reply arrives after the close button was pressed.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            public void onFailure(Call<OrderResponse> call, Throwable t) {
                // Only an IOException, such as a lost connection or a timeout, shows the retry
                // dialog. Any other Throwable passed here leaves the screen unchanged, with no
                // message.
                if (t instanceof IOException) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                ProcessingOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && (!activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends ProcessedPendingOrder for all loaded rows; it is reached from the processed button,
     * which is shown when the status is Processing. Request building, success and error handling
     * match ProcessingOrder.
     */
    private void ProcessedOrder() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
        }

        // Only the service method differs from the processing step. Success again finishes the
        // screen without reading the body.
        Call<OrderResponse> call = service.ProcessedPendingOrder(headers, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                if (response.body() != null && response.isSuccessful()) {

                    finish();

                } else if (response.errorBody() != null) {
                    JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                    // As in every request here, the dialog appears only when ApiHandler reports
                    // the error body as authenticated.
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();

                                    // Retry re-runs this method, not ProcessingOrder, so the same
                                    // state change is requested again.
                                    ProcessedOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            public void onFailure(Call<OrderResponse> call, Throwable t) {
                // A network-level IOException gets the fixed retrieval message, not a server text,
                // because there is no error body to read.
                if (t instanceof IOException) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                ProcessedOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && (!activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    private void CancelOrder() {
        if (llReason.getVisibility() == View.GONE) {
            llReason.setVisibility(View.VISIBLE);
        } else if (etReason.getText().toString().equals("")) {
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setMessage("Please complete the reason field!")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = service.CancelPendingOrder(headers, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {

                        finish();

                    } else if (response.errorBody() != null) {
                        JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                        if (authenticated) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();

                                        CancelOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && (!activity.isFinishing())) {
                                    alertDialog.show();
                                }
                            }
                        }

                    }
                }

                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    if (t instanceof IOException) {

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    CancelOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The status switch in onCreate never changes the reject button's visibility, so whether it
     * shows depends on the layout alone. Successive taps work in steps: while the reason area is
     * GONE, a tap only reveals it. Once it is visible, an empty reason shows a prompt; otherwise
     * the reject request is sent with all detail IDs.
     */
    private void RejectOrder() {
        // Only GONE triggers the reveal. A reason area that is INVISIBLE counts as already shown
        // and goes straight to the checks below.
        if (llReason.getVisibility() == View.GONE) {
            llReason.setVisibility(View.VISIBLE);
        } else if (etReason.getText().toString().equals("")) {
            // The field is compared exactly with an empty string, so a reason made only of spaces
            // passes this check. The prompt has just an OK button and sends nothing.
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setMessage("Please complete the reason field!")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // Reached only on a tap made while the reason area is visible and the field holds
            // text.
            Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

            RetrofitClient retrofitClient = new RetrofitClient();
            ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

            PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
            for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
                pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
            }

            Call<OrderResponse> call = service.RejectPendingOrder(headers, pendingOrdersStatusRequest);
            call.enqueue(new Callback<OrderResponse>() {
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    if (response.body() != null && response.isSuccessful()) {

                        finish();

                    } else if (response.errorBody() != null) {
                        JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                        boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                        if (authenticated) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Try again passes through the reason checks again. If the
                                        // field was emptied in the meantime, the prompt appears
                                        // instead of a second request.
                                        RejectOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && (!activity.isFinishing())) {
                                    alertDialog.show();
                                }
                            }
                        }

                    }
                }

                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    if (t instanceof IOException) {

                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("We could not retrieve the order!")
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Network-failure retries also re-enter the reason checks
                                    // rather than calling the service directly.
                                    RejectOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends CommitPendingOrder for all loaded rows; the commit button is shown when the status is
     * Processed, making this the last step in that sequence of buttons. It has no reason step and
     * otherwise follows ProcessingOrder exactly.
     */
    private void CommitOrder() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.CommitPendingOrder(headers, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                if (response.body() != null && response.isSuccessful()) {

                    finish();

                } else if (response.errorBody() != null) {
                    JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Retry sends the commit again for the same rows, rebuilt from
                                    // the list as it is now.
                                    CommitOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            public void onFailure(Call<OrderResponse> call, Throwable t) {
                // Other Throwable types end here with no dialog, so the commit button stays
                // available for another tap.
                if (t instanceof IOException) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                CommitOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && (!activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends AcceptPendingOrder for all loaded rows; the accept button is shown when the status is
     * Pending, which makes this the first step. Success finishes the screen, and errors offer a
     * retry exactly as the other actions do.
     */
    private void AcceptOrder() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

        PendingOrdersStatusRequest pendingOrdersStatusRequest = new PendingOrdersStatusRequest();
        pendingOrdersStatusRequest.articleOrderRequestDetailIDs = new ArrayList<>();
        for (ArticleOrderRequestDetails articleOrderRequestDetails:articleOrderRequestDetails){
            pendingOrdersStatusRequest.articleOrderRequestDetailIDs.add(articleOrderRequestDetails.articleOrderRequestDetailID);
        }

        Call<OrderResponse> call = service.AcceptPendingOrder(headers, pendingOrdersStatusRequest);
        call.enqueue(new Callback<OrderResponse>() {
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                if (response.body() != null && response.isSuccessful()) {

                    finish();

                } else if (response.errorBody() != null) {
                    JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Retry re-runs the accept with the rows currently held, which
                                    // RefreshOrder may have replaced since the screen opened.
                                    AcceptOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            // Same failure rule as every action here: only an IOException opens the retry dialog.
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                if (t instanceof IOException) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                AcceptOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && (!activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads the rows of this order from the server. It relies on articleOrderRequestID, which
     * createList set from the first row; without rows there is no order to reload.
     */
    public void RefreshOrder() {
        // onResume calls this every time the screen comes forward. The guard also keeps it away
        // from the null mAdapter when no rows were passed in.
        if (articleOrderRequestID == null)
            return;
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient service = retrofitClient.getClient(this).create(ProductClient.class);

        // The fetch is by order ID, not by detail IDs, and the reply replaces the whole list. The
        // row count can therefore differ from what the intent carried.
        Call<List<ArticleOrderRequestDetails>> call = service.GetOrderArticles(headers, articleOrderRequestID);
        call.enqueue(new Callback<List<ArticleOrderRequestDetails>>() {
            public void onResponse(Call<List<ArticleOrderRequestDetails>> call, Response<List<ArticleOrderRequestDetails>> response) {
                if (response.body() != null && response.isSuccessful()) {

                    // Clears and refills the same list object instead of assigning a new one.
                    // Status requests sent afterwards read the refreshed rows, and the list
                    // received through the extra must support clear and addAll.
                    articleOrderRequestDetails.clear();
                    articleOrderRequestDetails.addAll(response.body());
                    // A full notify; with change animations turned off in createList, the rows
                    // redraw without a fade.
                    mAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    JSONObject jObj = ApiHandler.getJsonObject(response.errorBody());
                    boolean authenticated = ApiHandler.isAuthenticated(jObj, PendingOrderDetails.this);
                    if (authenticated) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Retry repeats the fetch with the same articleOrderRequestID.
                                    RefreshOrder();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && (!activity.isFinishing())) {
                                alertDialog.show();
                            }
                        }
                    }

                }
            }

            public void onFailure(Call<List<ArticleOrderRequestDetails>> call, Throwable t) {
                // Unlike the status actions, a failed refresh does not close the screen. The old
                // rows stay visible while the dialog offers a retry.
                if (t instanceof IOException) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PendingOrderDetails.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order!")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                RefreshOrder();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && (!activity.isFinishing())) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }
}
