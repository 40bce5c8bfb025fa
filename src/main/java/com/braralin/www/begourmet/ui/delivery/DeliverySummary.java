/*
 * Shows the priced summary of a delivery order and submits it. On creation it takes the order,
 * supplier, assignment and contract objects from binder extras in the launching intent, and sends
 * the order to the product calculate endpoint. It then copies the returned amounts, charges and
 * taxes into the same orderRequest and draws them. The submit button stays disabled until that
 * calculation succeeds. Submitting posts the order to one of two delivery endpoints, chosen by the
 * "upsertDeliveryMode" string extra. On success it returns the updated order and assignment
 * through the launching intent as the activity result and finishes; on failure it offers a retry
 * dialog.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.adapters.ExtraChargeAdapter;
import com.braralin.www.begourmet.api.entities.AssignRequest;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.DeliveryInfo;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.partials.ArticleOrderRequestPartial;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.DeliveryClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One orderRequest instance is shared by all steps: onCreate sets its external location,
 * computeOrder overwrites its priced fields, and the create methods attach the assignment and send
 * a copy.
 */
public class DeliverySummary extends BaseActivity {
    /**
     * Holds the application-wide "current activity" registration that this screen sets on resume
     * and clears on destroy.
     */
    protected ApplicationContext applicationContext;
    private Resources res;
    /**
     * computeOrder and both create methods dereference this without a null check, so the launching
     * intent must carry an "orderRequest" wrapper.
     */
    private OrderRequest orderRequest;
    private Supplier supplier;
    private User user;
    private Button btn_submit;
    private TextView tvAmount;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvPaid;
    private TextView tvVoucherValue;
    private TextView tvDueAmount;
    private AlertDialog alertDialog;
    private ExtraChargeAdapter extraChargeAdapter;
    private ExtraChargeAdapter includedTaxesAdapter;
    private RecyclerView rvExtraCharges;
    private RecyclerView rvIncludedTaxes;
    /**
     * Starts as an empty object so that, when no "assignRequest" extra arrives,
     * createDeliveryOrder can still fill in the supplier as the assigned organization.
     */
    private AssignRequest assignRequest = new AssignRequest();
    /**
     * Expected to be "Create" or "Request"; submit dispatches on it and createDeliveryOrder checks
     * it again before defaulting the assignment.
     */
    private String upsertDeliveryModeEnum;
    /**
     * Its organization becomes the order's external location organization when an assigned
     * organization with an id is also present.
     */
    private SmartContract smartContract;

    public PaymentType paymentType;
    /**
     * Lets the anonymous Retrofit callbacks and dialog lambdas reach the activity, since this
     * inside them refers to the callback object.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_delivery_summary);


        this.user = new Session(this).getUser();
        this.res = getResources();

        // Each extra is taken only when its binder is an ObjectWrapperForBinder; otherwise the
        // field keeps its default, which is null, or the empty AssignRequest for assignRequest.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            this.orderRequest = (OrderRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            this.supplier = (Supplier) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("assignRequest") instanceof ObjectWrapperForBinder) {
            this.assignRequest = (AssignRequest) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("assignRequest")).getData();
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("smartContract") instanceof ObjectWrapperForBinder) {
            this.smartContract = (SmartContract) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("smartContract")).getData();
        }
        // Stays null when the extra is absent.
        this.upsertDeliveryModeEnum = getIntent().getStringExtra("upsertDeliveryMode");

        // An external location is built only when the assignment names an organization with an id
        // and a smart contract was passed; in every other case any externalLocation already on the
        // order is cleared before pricing.
        if (this.orderRequest != null && this.assignRequest != null) {
            if(this.assignRequest.organization != null && this.assignRequest.organization.organizationID != null && smartContract != null){
                orderRequest.externalLocation = new ExternalLocation();
                orderRequest.externalLocation.organization = new Supplier();
                orderRequest.externalLocation.organization = smartContract.organization;
            }
            else{
                orderRequest.externalLocation = null;
            }
        }


        // init must come first: computeOrder disables btn_submit right away, and its callback
        // renders into the views and adapters that init binds.
        this.init();
        this.computeOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the application's current activity while it is in the
        // foreground.
        applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the application's reference to this activity before the base class tears it down.
        clearReferences();
        super.onDestroy();
    }

    //If Activity is destroyed clear references from Application class
    private void clearReferences() {
        // Clears the registration only if it still points at this instance, so another activity
        // that registered itself in the meantime keeps its entry.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Binds the summary views and gives both lists an empty ExtraChargeAdapter; the second adapter
     * is flagged isIncludedTax. computeTotal later replaces their data.
     */
    public void init(){
        this.btn_submit = findViewById(R.id.btn_submit);
        this.tvAmount = findViewById(R.id.tvAmount);
        this.tvDiscount = findViewById(R.id.tvDiscount);
        this.tvTotal = findViewById(R.id.tvTotal);
        this.tvPaid = findViewById(R.id.tvPaid);
        this.tvVoucherValue = findViewById(R.id.tvVoucherValue);
        this.tvDueAmount = findViewById(R.id.tvDueAmount);

        this.rvExtraCharges = findViewById(R.id.rvExtraCharges);
        this.rvIncludedTaxes = findViewById(R.id.rvIncludedTaxes);
        this.extraChargeAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        this.rvExtraCharges.setAdapter(this.extraChargeAdapter);
        this.includedTaxesAdapter = new ExtraChargeAdapter(new ArrayList<>(), this);
        this.includedTaxesAdapter.isIncludedTax = true;
        this.rvIncludedTaxes.setAdapter(this.includedTaxesAdapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a View, matching the signature of a click handler. "Create" sends a delivery order,
     * "Request" sends a delivery request, and any other value does nothing.
     */
    public void submit(View view) {
        switch (this.upsertDeliveryModeEnum) {
            case "Create":
                this.createDeliveryOrder();
                break;
            case "Request":
                this.createDeliveryRequest();
                break;
        }
    }

    /**
     * Asks the server to price the current order and, if the reply succeeds and has not been
     * cancelled, merges the priced fields into orderRequest and re-renders the totals.
     */
    private void computeOrder() {
        final Map<String,String> headers= ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient= RetrofitClient.getClient(this).create(ProductClient.class);


        // Submission is blocked until a successful calculation turns the button back on; onFailure
        // does nothing, so the button stays disabled when the call fails.
        this.btn_submit.setEnabled(false);

        // A null or empty operation mode defaults to Shipping before pricing; the default is kept
        // on orderRequest and is sent again on submit.
        if(this.orderRequest.operationMode == null || this.orderRequest.operationMode.equals("") ){
            this.orderRequest.operationMode = OperationModeEnum.Shipping.getOperationsMode();
        }
        // The server receives an ArticleOrderRequestPartial converted from the order, not the full
        // OrderRequest.
        Convert<ArticleOrderRequestPartial> articleOrderRequestPartialConvert = new Convert<>();
        ArticleOrderRequestPartial payload = articleOrderRequestPartialConvert.convertTo(this.orderRequest, ArticleOrderRequestPartial.class);
        Gson gson = new Gson();
        String json = gson.toJson(payload);

        final Call<BaseResponse<OrderRequest>> call = productClient.CalculateOrder(
                headers, payload);

        //cancel any still pending computeOrder call before starting a new one
        if (calls != null && calls.containsKey("computeOrder")) {
            Call<BaseResponse<OrderRequest>> callSaved = calls.get("computeOrder");
            if (!callSaved.isCanceled()) {
                callSaved.cancel();
            }
        }
        // The newest call is stored under "computeOrder", so a later computeOrder can cancel it if
        // it is still pending.
        calls.put("computeOrder", call);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, retrofit2.Response<BaseResponse<OrderRequest>> response) {

                // The body, its payload and a 2xx status are all required; otherwise only an error
                // body, if there is one, is logged.
                if (response.body() != null && response.body().payload != null && response.isSuccessful()) {
                    // A call cancelled in favour of a newer one is ignored, so its stale numbers
                    // cannot overwrite the newer result.
                    if (!call.isCanceled()) {
                        // Only these eight fields come from the server; everything else on
                        // orderRequest, such as deliveryInfo and currency, is kept as it was.
                        orderRequest.articleOrderRequestDetails = response.body().payload.articleOrderRequestDetails;
                        orderRequest.voucher = response.body().payload.voucher;
                        orderRequest.extraCharges = response.body().payload.extraCharges;
                        orderRequest.includedTaxes = response.body().payload.includedTaxes;
                        orderRequest.amount = response.body().payload.amount;
                        orderRequest.discount = response.body().payload.discount;
                        orderRequest.total = response.body().payload.total;
                        orderRequest.dueAmount = response.body().payload.dueAmount;

                        // The view is refreshed before the button is re-enabled, so the user sees
                        // the new totals by the time they can submit.
                        computeTotal();
                        btn_submit.setEnabled(true);

                        // Server warnings arrive as a single string and are shown as a short toast
                        // only when non-null and non-empty.
                        if (response.body().warnings != null && !response.body().warnings.equals("")) {
                            Toast.makeText(DeliverySummary.this, response.body().warnings, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (response.errorBody() != null){
                    Log.d("", "" + ApiHandler.getJsonObject(response.errorBody()).toString());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
            }
        });
    }

    /**
     * Redraws the charge lists and amount lines from orderRequest; reached only from a successful
     * computeOrder response.
     */
    private void computeTotal(){
        // The currency code comes from the order's currency first, then the supplier's, otherwise
        // the empty string. For example, with a null order currency and a supplier currency of
        // "EUR", each line ends in " EUR".
        String currencyCode = orderRequest!=null && orderRequest.currency != null ? orderRequest.currency.code : supplier != null && supplier.currency != null ? supplier.currency.code : "";

        // Every amount line is hidden first and then shown again only when it has a value;
        // tvDiscount, tvPaid and tvVoucherValue are not re-shown anywhere in this method.
        tvAmount.setVisibility(View.GONE);
        tvDiscount.setVisibility(View.GONE);
        tvTotal.setVisibility(View.GONE);
        tvPaid.setVisibility(View.GONE);
        tvVoucherValue.setVisibility(View.GONE);
        tvDueAmount.setVisibility(View.GONE);

        // A null or empty list is replaced by a new empty list, so rows from an earlier
        // calculation are cleared rather than left on screen.
        if(orderRequest != null && orderRequest.extraCharges != null && orderRequest.extraCharges.size() > 0){
            this.extraChargeAdapter.onNewData(orderRequest.extraCharges);
        }
        else{
            this.extraChargeAdapter.onNewData(new ArrayList<>());
        }

        if(orderRequest != null && orderRequest.includedTaxes != null && orderRequest.includedTaxes.size() > 0){
            this.includedTaxesAdapter.onNewData(orderRequest.includedTaxes);
        }
        else{
            this.includedTaxesAdapter.onNewData(new ArrayList<>());
        }

        // Shown only for a positive amount: with amount 12.5 and code "EUR" the text is "Amount: "
        // plus Util.formatValue(12.5) plus " EUR"; a null, zero or negative amount hides the line.
        if(orderRequest.amount != null && orderRequest.amount > 0) {
            tvAmount.setText("Amount: " + Util.formatValue(orderRequest.amount) + " " + currencyCode);
            tvAmount.setVisibility(View.VISIBLE);
        }
        else{
            tvAmount.setVisibility(View.GONE);
        }

        if(orderRequest.total != null && orderRequest.total > 0 && !orderRequest.total.equals(orderRequest.total)) {
            tvTotal.setText("Subtotal: " + Util.formatValue(orderRequest.total) + " " + currencyCode);
            tvTotal.setVisibility(View.VISIBLE);
        }
        else{
            tvTotal.setVisibility(View.GONE);
        }

        // The tvDueAmount view shows orderRequest.total labelled "Total:"; the dueAmount copied in
        // computeOrder is not displayed here.
        if(orderRequest.total != null && orderRequest.total > 0) {
            tvDueAmount.setText("Total: " + Util.formatValue(orderRequest.total) + " " + currencyCode);
            tvDueAmount.setVisibility(View.VISIBLE);
        }
        else{
            tvDueAmount.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the order as a delivery request. On success it hands the server's delivery info and
     * assignment back to the caller with the DeliverySummary result code and finishes.
     */
    public void createDeliveryRequest(){
        // The progress dialog opened here is dismissed at the start of both callbacks.
        showProgress("","Loading...");
        final Map<String,String> headers= ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        final DeliveryClient deliveryClient = RetrofitClient.getClient(this).create(DeliveryClient.class);

        // deliveryInfo is created when missing, so the assignment always has somewhere to go.
        if(orderRequest.deliveryInfo == null){
            orderRequest.deliveryInfo = new DeliveryInfo();
        }
        orderRequest.deliveryInfo.assignRequest = this.assignRequest;

        // The clone is what gets sent. Its organization and department are replaced by Supplier
        // objects that carry only the organizationID, or a null id when the order has no such
        // object.
        OrderRequest payload = orderRequest.cloneObject();
        payload.organization = new Supplier();
        payload.organization.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
        payload.department = new Supplier();
        payload.department.organizationID = orderRequest.department != null ? orderRequest.department.organizationID : null;

        Gson gson = new Gson();
        final String json = gson.toJson(payload);

        Call<BaseResponse<OrderRequest>> call = deliveryClient.CreateDeliveryRequest(headers, payload);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();

                // A successful body is enough here, even with a null payload; in that case the
                // local deliveryInfo and assignRequest are returned unchanged.
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest.deliveryInfo != null && response.body().payload != null && response.body().payload.deliveryInfo != null){
                        orderRequest.deliveryInfo = response.body().payload.deliveryInfo;
                    }
                    // The launching intent is reused as the result intent, with the updated order
                    // and an assignment added as binder extras.
                    Intent intent = getIntent();

                    Bundle bundle = new Bundle();

                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    // The server's assignment is preferred; the local assignRequest is used only
                    // when the reply has no payload, no deliveryInfo or no assignRequest.
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(response.body().payload != null && response.body().payload.deliveryInfo != null && response.body().payload.deliveryInfo.assignRequest != null
                            ? response.body().payload.deliveryInfo.assignRequest
                            : assignRequest));


                    intent.putExtras(bundle);

                    // The result code DeliverySummary lets the caller tell this path apart from
                    // createDeliveryOrder, which answers with AssignOrder.
                    setResult(ActivityRequestCode.DeliverySummary.getActivityRequestCode(), intent);
                    finish();

                } else if (response.errorBody() != null) {
                    // The error dialog is built only when ApiHandler.isAuthenticated accepts the
                    // parsed error body; otherwise nothing is shown.
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, context)) {
                        // Any previous dialog is cancelled first, so at most one error dialog is
                        // held in alertDialog.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        // The message is taken from the error's "message" field, falling back to
                        // the connection_lost string. Try again re-runs the whole method, which
                        // rebuilds the payload and opens a new progress dialog.
                        alertDialog = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();

                                    createDeliveryRequest();
                                }).setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                }).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (context instanceof Activity && (Activity) context != null) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                // The progress dialog is dismissed on failure too, before any message is shown.
                if(context instanceof  BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                // A NoConnectivityException gets only a short toast with no retry; any other
                // throwable gets the fixed-message retry dialog.
                if(t instanceof NoConnectivityException){
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
                else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();

                                createDeliveryRequest();
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity && (Activity) context != null) {
                        alertDialog.show();
                    }
                }
            }
        });
    }





    /**
     * Posts the order with the CreateOrder call instead and answers with the AssignOrder result
     * code. Otherwise it mirrors createDeliveryRequest, except that it first defaults the
     * assignment to the supplier.
     */
    public void createDeliveryOrder(){
        showProgress("","Loading...");
        final Map<String,String> headers= ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        final DeliveryClient deliveryClient = RetrofitClient.getClient(this).create(DeliveryClient.class);

        if(orderRequest.deliveryInfo == null){
            orderRequest.deliveryInfo = new DeliveryInfo();
        }

        // When neither a user nor an organization is assigned and the mode is "Create", the
        // supplier's id, title and logo become the assigned organization. This needs a non-null
        // supplier extra.
        if(this.assignRequest.user == null && this.assignRequest.organization == null) {
            if(upsertDeliveryModeEnum.equals("Create")) {
                this.assignRequest.organization = new Supplier();
                this.assignRequest.organization.organizationID = this.supplier.organizationID;
                this.assignRequest.organization.title = this.supplier.title;
                this.assignRequest.organization.logo = this.supplier.logo;
            }
        }

        // The assignment, whether defaulted or passed in, is attached before cloning, so both the
        // sent copy and the returned orderRequest carry it.
        orderRequest.deliveryInfo.assignRequest = this.assignRequest;

        // The same id-only organization and department reduction as in createDeliveryRequest is
        // applied to the clone.
        OrderRequest payload = orderRequest.cloneObject();
        payload.organization = new Supplier();
        payload.organization.organizationID = orderRequest.organization != null ? orderRequest.organization.organizationID : null;
        payload.department = new Supplier();
        payload.department.organizationID = orderRequest.department != null ? orderRequest.department.organizationID : null;
        Gson gson = new Gson();
        final String json = gson.toJson(payload);

        Call<BaseResponse<OrderRequest>> call = deliveryClient.CreateOrder(headers, payload);

        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();

                // A successful body completes the flow; the server's deliveryInfo replaces the
                // local one only when the payload carries it.
                if (response.body() != null && response.isSuccessful()) {
                    if(orderRequest.deliveryInfo != null && response.body().payload != null && response.body().payload.deliveryInfo != null){
                        orderRequest.deliveryInfo = response.body().payload.deliveryInfo;
                    }
                    Intent intent = getIntent();

                    Bundle bundle = new Bundle();

                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
                    // The server's assignment is returned when present; otherwise it is the local
                    // one, which may hold the supplier defaults set above.
                    bundle.putBinder("assignRequest", new ObjectWrapperForBinder(response.body().payload != null && response.body().payload.deliveryInfo != null && response.body().payload.deliveryInfo.assignRequest != null
                            ? response.body().payload.deliveryInfo.assignRequest
                            : assignRequest));


                    intent.putExtras(bundle);

                    // The AssignOrder code is what distinguishes a created order from a delivery
                    // request in the caller's result handling.
                    setResult(ActivityRequestCode.AssignOrder.getActivityRequestCode(), intent);
                    finish();

                } else if (response.errorBody() != null) {
                    // Error handling matches createDeliveryRequest, but Try again re-enters
                    // createDeliveryOrder. By then the assignment already holds an organization,
                    // so the supplier defaults are not applied twice.
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jsonObject, context)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();

                                    createDeliveryOrder();
                                }).setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                }).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (context instanceof Activity && (Activity) context != null) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                if(context instanceof  BaseActivity)
                    ((BaseActivity) context).dismissProgress();

                // Without connectivity only a toast appears; other failures show the retry dialog
                // with a fixed message.
                if(t instanceof NoConnectivityException){
                    Toast.makeText(context, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
                else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("We could not retrieve the order")
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();

                                createDeliveryOrder();
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity && (Activity) context != null) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

}
