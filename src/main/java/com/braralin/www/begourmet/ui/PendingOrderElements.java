/*
 * Shows one pending order line and lets the user move it to its next state on the server. onCreate
 * reads the order line from the intent extras, shows its article title, and reveals the action
 * button that matches its status code. Each action button calls one of five request methods. Each
 * method sends only the line's detail ID to its own ProductClient endpoint and finishes the screen
 * on success. On failure it shows a toast or a retry dialog that calls the same method again. The
 * activity also registers itself with the application object as the current activity while it is
 * resumed or paused, and unregisters in onDestroy.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.OrderResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity for a single order line. It holds the line, the cached resources and at most one live
 * error dialog in fields that all five request methods share.
 */
public class PendingOrderElements extends AppCompatActivity {
    /**
     * Application object cast to ApplicationContext in onCreate. It is used only to record and
     * clear which activity is current.
     */
    protected ApplicationContext applicationContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be ApplicationContext; otherwise it
        // throws ClassCastException before the layout is set.
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_pending_order_elements);

        // Resources are cached so the asynchronous callbacks can read strings without going
        // through the activity again.
        res = getResources();

        // The session is built from this activity, and the user is read from it once here.
        session = new Session(this);
        user = session.getUser();

        // All five action containers are looked up, but only Process, Processed and Commit have
        // their visibility changed below; Cancel and Reject stay as the layout sets them.
        RelativeLayout btnCommit = findViewById(R.id.btnCommit);
        RelativeLayout btnProcess = findViewById(R.id.btnProcess);
        RelativeLayout btnProcessed = findViewById(R.id.btnProcessed);
        RelativeLayout btnCancel = findViewById(R.id.btnCancel);
        RelativeLayout btnReject = findViewById(R.id.btnReject);

        TextView tvOrderNo = findViewById(R.id.tvOrderNo);

        // Listeners are attached before the extras check. If the screen then finishes for lack of
        // data, they are simply never used.
        btnProcess.setOnClickListener(v -> ProcessingProduct());

        btnCommit.setOnClickListener(v -> CommitProduct());

        btnProcessed.setOnClickListener(v -> ProcessedProduct());

        btnReject.setOnClickListener(v -> RejectProduct());

        btnCancel.setOnClickListener(v -> CancelProduct());

        Button btnClose = findViewById(R.id.btnClose);
        // Close ends the screen without sending any request.
        btnClose.setOnClickListener(v -> finish());

        // The order line arrives as a binder wrapper in the extras, not as a parcelable. If the
        // extra is missing or of another type, orderRequestDetails stays null and the screen
        // closes.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequestDetails") instanceof ObjectWrapperForBinder){
            // The wrapper's payload is cast to ArticleOrderRequestDetails, so a wrapper holding
            // any other type throws here rather than leaving the field null.
            orderRequestDetails = (ArticleOrderRequestDetails) ((ObjectWrapperForBinder)getIntent().getExtras().getBinder("orderRequestDetails")).getData();
        }
        // The return stops onCreate from reaching the title and status code below, which would
        // dereference the null line.
        if(orderRequestDetails == null){
            finish();
            return;
        }

        // The title replaces the TextView text only when it is non-null; a null title leaves the
        // layout text. The article itself must be non-null to reach the title check.
        if(orderRequestDetails.article.title != null)tvOrderNo.setText(orderRequestDetails.article.title); //display article title

        // A null status, a null code or an empty code skips the switch, so no button is revealed
        // by this step.
        if(orderRequestDetails.status != null && orderRequestDetails.status.code != null && !orderRequestDetails.status.code.equals("")){
            //activate appropiate buttons

            switch(orderRequestDetails.status.code){
                // Codes are matched exactly and case-sensitively. For example, "Accepted" reveals
                // only Process, which calls ProcessingProduct. A code such as "accepted" or
                // "Committed" matches no case and changes nothing.
                case "Accepted":
                    btnProcess.setVisibility(View.VISIBLE);
                    break;
                case "Processing":
                    btnProcessed.setVisibility(View.VISIBLE);
                    break;
                case "Processed":
                    btnCommit.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    @Override
    //When resuming this activity, reset its current context
    protected  void onResume() {
        // The activity registers itself on resume so that code holding the application object can
        // reach the visible screen.
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    //To keep track with which context is active this method is declared
    protected  void onPause() {
        // Registering again on pause keeps the reference pointing at this activity until another
        // activity replaces it or onDestroy clears it.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    //When exiting your app, you should clear all references to the current activity.
    protected void onDestroy()
    {
        // References are cleared before super.onDestroy so that the application object stops
        // pointing at a destroyed activity.
        clearReferences();
        super.onDestroy();
    }
    //Clear reference method
    private void clearReferences(){
        // The current-activity slot is cleared only if it still holds this instance, so an
        // activity that registered later is left in place.
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity))
        {
            applicationContext.setCurrentActivity(null);
            finish();

        }
    }



    /**
     * Sends the request for the Process button. It relies on orderRequestDetails being non-null,
     * which onCreate ensures, because the screen finishes before any button can be clicked
     * otherwise.
     */
    private void ProcessingProduct() {
        // Authorization headers are rebuilt on every call, so a retry picks up whatever the
        // handler returns at that moment.
        Map<String, String> params = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        // A fresh ProductClient proxy is created for each request from the client that
        // RetrofitClient.getClient supplies for this context.
        ProductClient apiService = RetrofitClient.getClient(this).create(ProductClient.class);

        // The request body is a new, empty order line. Only the detail ID is copied in below, so
        // every other field keeps its default value.
        ArticleOrderRequestDetails content = new ArticleOrderRequestDetails();
        content.articleOrderRequestDetailID = orderRequestDetails.articleOrderRequestDetailID;

        Call<OrderResponse> call = apiService.ProcessingPendingOrderDetail(params, content);
        // enqueue runs the call off the main thread. Retrofit on Android delivers these callbacks
        // back on the main thread, which is why they can touch dialogs and toasts directly.
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {

                // Success needs both a 2xx status and a parsed body. A 2xx with a null body also
                // has a null error body, so neither branch runs and the screen stays open with no
                // message.
                if(response.body() != null && response.isSuccessful()){

                    PendingOrderElements.this.finish();
                }
                else if(response.errorBody() != null) { //something went wrong

                    // The error body is parsed into a JSON object so that its "message" field can
                    // be shown.
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // The dialog is built only when ApiHandler.isAuthenticated returns true for
                    // this error; when it returns false, nothing further happens in this callback.
                    if(ApiHandler.isAuthenticated(jObjError, PendingOrderElements.this)) {
                        // Any earlier dialog is cancelled first, so the shared field and the
                        // screen hold at most one error dialog at a time.
                        if (alertDialog != null) alertDialog.cancel();
                        // The message comes from the server's "message" key and falls back to the
                        // connection-lost string. Try again starts a whole new request through the
                        // same method. Because the dialog is not cancelable, the user must choose
                        // one of the two buttons.
                        alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))) //set message
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    //cancel dialog
                                    dialog.cancel();
                                    //request to process again
                                    ProcessingProduct();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                        dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                                .create();
                        //show dialog
                        if (cxt instanceof Activity) {
                            // cxt is set to this activity when the object is built, so the check
                            // always passes. The isFinishing check keeps the dialog from being
                            // shown on a screen that is already closing.
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // A missing connection gets only a short toast, with no dialog and no retry
                // button, so the user must tap the action again.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PendingOrderElements.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

                }
                else {//something went wrong

                    // Any other failure reuses the same single-dialog rule, with a fixed message
                    // instead of one from the server.
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                            .setMessage("We could not retrieve the order!") //set message
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                //cancel dialog
                                dialog.cancel();
                                //send the request again
                                ProcessingProduct();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                    dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                            .create();
                    //show dialog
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
     * Sends the request for the Processed button, which onCreate reveals when the status code is
     * "Processing". The request flow, the success rule and the error handling match
     * ProcessingProduct; only the endpoint differs.
     */
    private void ProcessedProduct() {
        Map<String, String> params = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        ProductClient apiService = RetrofitClient.getClient(this).create(ProductClient.class);

        ArticleOrderRequestDetails content = new ArticleOrderRequestDetails();
        // Only the detail ID goes to ProcessedPendingOrderDetail, just as in the other four
        // actions.
        content.articleOrderRequestDetailID = orderRequestDetails.articleOrderRequestDetailID;

        Call<OrderResponse> call = apiService.ProcessedPendingOrderDetail(params, content);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {

                // A 2xx with a body finishes the screen. Any status change is then visible only to
                // whichever screen reloads the order.
                if(response.body() != null && response.isSuccessful()){
                    PendingOrderElements.this.finish();
                }
                else if(response.errorBody() != null) { //something went wrong

                    // The server error body becomes JSON here; its "message" key feeds the dialog
                    // below.
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // The dialog appears only when the handler reports the error as authenticated.
                    if(ApiHandler.isAuthenticated(jObjError, PendingOrderElements.this)) {
                        if (alertDialog != null) alertDialog.cancel();
                        // Try again calls ProcessedProduct, so every retry builds fresh headers
                        // and a fresh body from the same stored detail ID.
                        alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))) //set message
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    //cancel dialog
                                    dialog.cancel();
                                    //request to process again
                                    ProcessedProduct();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                        dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                                .create();
                        //show dialog
                        if (cxt instanceof Activity) {
                            // The dialog is shown only while this activity is not finishing.
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // With no connectivity, only a toast appears and the user must press Processed
                // again.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PendingOrderElements.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

                }
                else {//something went wrong

                    if (alertDialog != null) alertDialog.cancel();
                    // Other transport failures replace any open dialog with one that carries a
                    // fixed message and the same retry path.
                    alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                            .setMessage("We could not retrieve the order!") //set message
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                //cancel dialog
                                dialog.cancel();
                                //send the request again
                                ProcessedProduct();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                    dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                            .create();
                    //show dialog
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
     * Sends the cancel request for the Cancel button. This screen never sets that button's
     * visibility, so whether it can be reached depends on the layout.
     */
    private void CancelProduct() {
        Map<String, String> params = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        ProductClient apiService = RetrofitClient.getClient(this).create(ProductClient.class);

        ArticleOrderRequestDetails content = new ArticleOrderRequestDetails();
        // Only the detail ID is sent to CancelPendingOrderDetail.
        content.articleOrderRequestDetailID = orderRequestDetails.articleOrderRequestDetailID;

        Call<OrderResponse> call = apiService.CancelPendingOrderDetail(params, content);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {

                // The screen closes only on a 2xx response with a body; anything else keeps it
                // open for another try.
                if(response.body() != null && response.isSuccessful()){
                    PendingOrderElements.this.finish();
                }
                else if(response.errorBody() != null) { //something went wrong

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // Server errors produce a retry dialog only when the handler reports the
                    // session as authenticated.
                    if(ApiHandler.isAuthenticated(jObjError, PendingOrderElements.this)) {
                        if (alertDialog != null) alertDialog.cancel();
                        // Try again on this dialog reruns CancelProduct from the start.
                        alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))) //set message
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    //cancel dialog
                                    dialog.cancel();
                                    //request to process again
                                    CancelProduct();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                        dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                                .create();
                        //show dialog
                        if (cxt instanceof Activity) {
                            // The show is skipped if the activity is already finishing, for
                            // example after the user pressed Close.
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // A lost connection gets only a toast, with no retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PendingOrderElements.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

                }
                else {//something went wrong

                    if (alertDialog != null) alertDialog.cancel();
                    // Other failures show a fixed message whose retry button reruns CancelProduct.
                    alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                            .setMessage("We could not retrieve the order") //set message
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                //cancel dialog
                                dialog.cancel();
                                //send the request again
                                CancelProduct();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                    dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                            .create();
                    //show dialog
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
     * Sends the reject request for the Reject button. Like Cancel, its visibility comes only from
     * the layout, and its flow matches the other four actions.
     */
    private void RejectProduct() {
        Map<String, String> params = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        ProductClient apiService = RetrofitClient.getClient(this).create(ProductClient.class);

        ArticleOrderRequestDetails content = new ArticleOrderRequestDetails();
        // The body carries only the detail ID for RejectPendingOrderDetail.
        content.articleOrderRequestDetailID = orderRequestDetails.articleOrderRequestDetailID;

        Call<OrderResponse> call = apiService.RejectPendingOrderDetail(params, content);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {

                // Finishing here returns to the previous screen only after a 2xx response with a
                // body.
                if(response.body() != null && response.isSuccessful()){
                    PendingOrderElements.this.finish();
                }
                else if(response.errorBody() != null) { //something went wrong

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // The retry dialog is shown only when the handler reports the error as
                    // authenticated.
                    if(ApiHandler.isAuthenticated(jObjError, PendingOrderElements.this)) {
                        if (alertDialog != null) alertDialog.cancel();
                        // Try again reruns RejectProduct, which sends a new call rather than
                        // retrying the old Call object.
                        alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))) //set message
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    //cancel dialog
                                    dialog.cancel();
                                    //request to process again
                                    RejectProduct();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                        dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                                .create();
                        //show dialog
                        if (cxt instanceof Activity) {
                            // The dialog shows only while this activity is not finishing.
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // A connectivity failure gets only a toast.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PendingOrderElements.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

                }
                else {//something went wrong

                    if (alertDialog != null) alertDialog.cancel();
                    // Other failures replace any open dialog with a fixed-message dialog that
                    // retries RejectProduct.
                    alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                            .setMessage("We could not retrieve the order") //set message
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                //cancel dialog
                                dialog.cancel();
                                //send the request again
                                RejectProduct();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                    dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                            .create();
                    //show dialog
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
     * Sends the commit request for the Commit button, which onCreate reveals when the status code
     * is "Processed". That makes it the last step of the Accepted to Processing to Processed chain
     * that this screen exposes.
     */
    private void CommitProduct() {
        Map<String, String> params = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        ProductClient apiService = RetrofitClient.getClient(this).create(ProductClient.class);

        ArticleOrderRequestDetails content = new ArticleOrderRequestDetails();
        // Only the detail ID is sent to CommitPendingOrderDetail.
        content.articleOrderRequestDetailID = orderRequestDetails.articleOrderRequestDetailID;

        Call<OrderResponse> call = apiService.CommitPendingOrderDetail(params, content);
        call.enqueue(new Callback<OrderResponse>() {

            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {

                // The screen closes on a 2xx response with a body; otherwise it stays open for
                // another try.
                if(response.body() != null && response.isSuccessful()){
                    PendingOrderElements.this.finish();
                }
                else if(response.errorBody() != null) { //something went wrong

                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());

                    // Server errors lead to a dialog only when the handler reports the session as
                    // authenticated.
                    if(ApiHandler.isAuthenticated(jObjError, PendingOrderElements.this)) {
                        if (alertDialog != null) alertDialog.cancel();
                        // Try again reruns CommitProduct with fresh headers and body.
                        alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost))) //set message
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    //cancel dialog
                                    dialog.cancel();
                                    //request to process again
                                    CommitProduct();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                        dialog.cancel()).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                                .create();
                        //show dialog
                        if (cxt instanceof Activity) {
                            // The dialog is skipped once the activity is finishing.
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {

                // A connectivity failure gets only a toast.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PendingOrderElements.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();

                }
                else {//something went wrong

                    if (alertDialog != null) alertDialog.cancel();
                    // Other failures show a fixed-message dialog that retries CommitProduct.
                    alertDialog = new AlertDialog.Builder(PendingOrderElements.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong)) //set title of the dialog
                            .setMessage("We could not retrieve the order") //set message
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                //cancel dialog
                                dialog.cancel();
                                //send the request again
                                CommitProduct();

                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> //cancel dialog
                                    dialog.cancel()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert) //set icon of the dialog
                            .create();
                    //show dialog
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
     * Set once in onCreate from the intent extras. All five request methods read only its detail
     * ID.
     */
    private ArticleOrderRequestDetails orderRequestDetails;

    private Session session;
    private User user;
    private Resources res;
    /**
     * Shared by all five request methods, so an error dialog from one action is cancelled when any
     * action shows a new one.
     */
    private AlertDialog alertDialog;
    /**
     * Bound to this activity when the object is built. The callbacks use it to check isFinishing
     * before showing a dialog.
     */
    private Context cxt = this;
}
