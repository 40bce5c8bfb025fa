/*
 * Lists a customer's past orders in a RecyclerView and lets a tap open an order's details or
 * download and open its PDF receipt. onBindViewHolder fills each row from an OrderRequest and
 * wires two click listeners. A row tap calls showOrder, which fetches the full order and starts
 * OrderView. A tap on the file area calls writeResponseBodyToDisk, which fetches the receipt
 * bytes, saves them under the public Downloads directory and hands them to a PDF viewer. Both
 * network paths use RetrofitClient's ProductClient with headers from ApiHandler, and the Resources
 * field they read is only filled once a view holder has been built.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.PrintOrder;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.OrderView;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Stable ids are on, so each row is keyed by its order id from getItemId and the RecyclerView can
 * match row views to orders across data changes.
 */
public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder> {

    /**
     * Backing list read on every bind and count; the adapter holds the reference it was given, so
     * changes to that list reach the screen only after a notify call.
     */
    private List<OrderRequest> listItems;
    /**
     * Context for toasts, dialogs, the Session and starting activities; showOrder casts it to
     * BaseActivity when it is an Activity, and alert dialogs are shown only when it is one.
     */
    private Context cxt;
    /**
     * Not set in the constructor but in MyViewHolder's constructor; the toasts and dialogs read
     * their strings from it.
     */
    private Resources res;
    private Session session;
    User user;

    /**
     * At most one alert is tracked: each error path cancels the previous dialog before building
     * and storing a new one, so repeated retries do not stack alerts.
     */
    private AlertDialog alertDialog;
    /**
     * Last receipt file written; the content URI handed to the viewer is built from it.
     */
    File file;
    /**
     * Log tag for receipt download and viewer launch messages.
     */
    private static final String TAG = "PDF";

    public OrderHistoryAdapter(List<OrderRequest> listItems, Context cxt) {
        this.listItems = listItems;
        this.cxt       = cxt;
        // Requires getItemId to give each row a distinct, unchanging value; here that value is the
        // order id.
        setHasStableIds(true);
        session = new Session(this.cxt);
    }

    @Override public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_history, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder mainHolder, int i) {

        final OrderRequest mainObjectItem = listItems.get(i);

        // Header reads "Order #<id> - <date>", with the timestamp passed through Util.dateAsUTC
        // and then printed with the pattern dd/MM/yy @ HH:mm.
        mainHolder.tv_date.setText(String.format("Order #%s - %s", mainObjectItem.articleOrderRequestID, Util.formatDate(Util.dateAsUTC(mainObjectItem.timeStamp), "dd/MM/yy @ HH:mm")));

        // A null mode skips the switch, so this bind does not set the badge background or label;
        // an unrecognised non-null mode gets the default badge and an empty label.
        if (mainObjectItem.operationMode != null){
            switch (mainObjectItem.operationMode) {
                case "Office":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_office);
                    mainHolder.tv_operation_mode.setText("Office");
                    break;
                // Accommodation is shown with the shorter label B&B; every other known mode shows
                // its own name.
                case "Accommodation":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_accommodation);
                    mainHolder.tv_operation_mode.setText("B&B");
                    break;
                case "Minibar":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_minibar);
                    mainHolder.tv_operation_mode.setText("Minibar");
                    break;
                case "Pool-Beach":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_pool_beach);
                    mainHolder.tv_operation_mode.setText("Pool-Beach");
                    break;
                case "Pickup":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_pick_up);
                    mainHolder.tv_operation_mode.setText("Pickup");
                    break;
                case "Pre-order":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_pre_order);
                    mainHolder.tv_operation_mode.setText("Pre-order");
                    break;
                case "Room-service":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_room);
                    mainHolder.tv_operation_mode.setText("Room-service");
                    break;
                case "Order":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_dine);
                    mainHolder.tv_operation_mode.setText("Order");
                    break;
                case "Delivery":
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.ic_operation_mode_delivery);
                    mainHolder.tv_operation_mode.setText("Delivery");
                    break;
                default:
                    mainHolder.rl_operation_mode.setBackgroundResource( R.drawable.orderingorder);
                    mainHolder.tv_operation_mode.setText("");
                    break;
            }
        }

        // Starts from the organization title, or an empty string when the organization or its
        // title is missing; the branches below may replace it.
        String organization = mainObjectItem.organization != null && mainObjectItem.organization.title != null ? mainObjectItem.organization.title : ""  ;
        // Delivery, pickup and pre-order orders get a fixed caption instead of a venue name; the
        // mode string is compared against the OperationModeEnum values.
        if (mainObjectItem.operationMode != null && !mainObjectItem.operationMode.equals("") && (mainObjectItem.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())
                                                                                               || mainObjectItem.operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())
                                                                                               || mainObjectItem.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode()))){
            if (mainObjectItem.operationMode.equals(OperationModeEnum.Delivery.getOperationsMode())) {
                organization = "Delivery order";
            }else if (mainObjectItem.operationMode.equals(OperationModeEnum.Pickup.getOperationsMode())) {
                organization = "Pick-up order";
            }else if (mainObjectItem.operationMode.equals(OperationModeEnum.PreOrder.getOperationsMode())) {
                // A pre-order whose department is titled "Bar" reads "Bar - Pre-order"; without a
                // department it reads " - Pre-order".
                organization = (mainObjectItem.department != null ?  mainObjectItem.department.title : "") + " - Pre-order";
            }
        }else{
            // For all other modes the department title replaces the organization title only when
            // both objects and the department title exist and the two title references differ.
            if(mainObjectItem.department != null  && mainObjectItem.organization != null && mainObjectItem.department.title != null && mainObjectItem.department.title != mainObjectItem.organization.title)
                organization = mainObjectItem.department != null ?  mainObjectItem.department.title : "";
        }
        mainHolder.tv_organization_title.setText(organization);

        // A remote logo URL loads with a spinner placeholder and falls back to the restaurant
        // drawable on error; without a logo that drawable is loaded directly, so a recycled row
        // does not keep another order's image.
        if (mainObjectItem.organization != null &&  mainObjectItem.organization.logo != null) {
            Picasso.get()
                    .load(mainObjectItem.organization.logo)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(mainHolder.iv_logo);
        }
        else{
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(mainHolder.iv_logo);
        }
        // A missing currency or currency code leaves only the formatted total followed by a space.
        mainHolder.tv_order_detail.setText(String.format("Total: %s %s", Util.formatValue(mainObjectItem.total), mainObjectItem.currency != null && mainObjectItem.currency.code != null ? mainObjectItem.currency.code : ""));
        // The raw status code is shown as text, or an empty string when there is no status.
        mainHolder.tv_status.setText(mainObjectItem.status != null && mainObjectItem.status.code != null ? mainObjectItem.status.code  : "");

        // Only the listed codes change the text colour; any other code keeps whatever colour the
        // recycled view last had.
        if(mainObjectItem.status != null && mainObjectItem.status.code != null) {
            switch (mainObjectItem.status.code) {
                case "Pending":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.pending));
                    break;
                case "Assigned":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.assigned));
                    break;
                case "Delivered":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.delivered));
                    break;
                case "Canceled":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.canceled));
                    break;
                case "Processed":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.processed));
                    break;
                case "PickedUp":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.pickedUp));
                    break;
                case "Processing":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.processing));
                    break;
                case "Accepted":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.accepted));
                    break;
                case "Committed":
                    mainHolder.tv_status.setTextColor(ContextCompat.getColor(cxt, R.color.committed));
                    break;
            }
        }

        // Listeners are set on every bind so they capture this row's order rather than the order
        // the view held before.
        mainHolder.relParent.setOnClickListener(view -> showOrder(mainObjectItem.articleOrderRequestID));
        // The id is passed as a string and parsed back to an integer inside
        // writeResponseBodyToDisk.
        mainHolder.rl_file.setOnClickListener(view -> writeResponseBodyToDisk(String.valueOf(mainObjectItem.articleOrderRequestID)));
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Inner (non-static) class so its constructor can reach the adapter's Context and write the
     * shared res and user fields.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rl_operation_mode;
        private RelativeLayout rl_file;
        private TextView tv_organization_title;
        private ImageView iv_logo;
        private TextView tv_date;
        private TextView tv_order_detail;
        private TextView tv_status;
        private TextView tv_operation_mode;
        private LinearLayout relParent;

        MyViewHolder(View v) {
            super(v);
            rl_operation_mode       = v.findViewById(R.id.rl_operation_mode);
            rl_file                 = v.findViewById(R.id.rl_file);
            tv_organization_title   = v.findViewById(R.id.tv_organization_title);
            iv_logo         = v.findViewById(R.id.iv_logo);
            tv_date         = v.findViewById(R.id.tv_date);
            tv_order_detail = v.findViewById(R.id.tv_order_detail);
            tv_status       = v.findViewById(R.id.tv_status);
            tv_operation_mode = v.findViewById(R.id.tv_operation_mode);
            relParent       = v.findViewById(R.id.relParent);
            // Each new holder assigns res from its view; this is where the adapter's res is first
            // set.
            res             = v.getResources();
            // Reads the user from a new Session each time a holder is created.
            user = new Session(cxt).getUser();
        }
    }

    @Override
    public long getItemId(int position) {
        // A null entry returns 0, so all null entries share that id.
        OrderRequest order = listItems.get(position);
        return null != order ? order.articleOrderRequestID : 0;
    }

    private void showOrder(int articlesOrderRequestId) {

        // The indicator is shown only for an Activity that is not finishing; both callbacks repeat
        // the same check before dismissing it, so it is cleared before the result is handled.
        if(cxt instanceof Activity) {
            BaseActivity baseActivity = (BaseActivity) cxt;
            if (baseActivity != null && !baseActivity.isFinishing() ){
                    baseActivity.showProgress("", "Loading...");
            }
        }
        // Authorization headers attached to the request.
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt); // Map of your headers
        new RetrofitClient();
        ProductClient service           = RetrofitClient.getClient(cxt).create(ProductClient.class);

        // Retrofit runs the call in the background and delivers onResponse or onFailure on the
        // main thread, which the UI calls in both callbacks depend on.
        service.GetOrder(headers, articlesOrderRequestId).enqueue(new Callback<OrderRequest>() {
            @Override
            public void onResponse(Call<OrderRequest> call, Response<OrderRequest> response) {

                if(cxt instanceof Activity) {
                    BaseActivity baseActivity = (BaseActivity) cxt;
                    if (baseActivity != null && !baseActivity.isFinishing() ){
                            baseActivity.dismissProgress();
                    }
                }

                // Success needs both a 2xx code and a non-null body; the order goes to OrderView
                // wrapped in ObjectWrapperForBinder under the key orderRequest, so OrderView must
                // read that key.
                if (response.body() != null && response.isSuccessful()) {

                    Intent intent = new Intent(cxt, OrderView.class);
                    Bundle bundle = new Bundle();
                    bundle.putBinder("orderRequest", new ObjectWrapperForBinder(response.body()));
                    intent.putExtras(bundle);
                    try{
                        cxt.startActivity(intent);
                    }
                    catch (Exception ex){
                        Log.e("MenuItemAdapter", "Exception: " + ex.getMessage());
                    }
                }else{
                    // The error toast appears only when an error body exists and
                    // ApiHandler.isAuthenticated accepts it; otherwise no message is shown here.
                    if(response.errorBody() != null && ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), cxt))
                        Toast.makeText(cxt, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<OrderRequest> call, Throwable t) {
                if(cxt instanceof Activity) {
                    BaseActivity baseActivity = (BaseActivity) cxt;
                    if (baseActivity != null && !baseActivity.isFinishing() ){
                            baseActivity.dismissProgress();
                    }
                }
                // Any transport failure gives the same long toast, with no retry.
                Toast.makeText(cxt, res.getString(R.string.loading_order_error), Toast.LENGTH_LONG).show();

            }
        });
    }

    private void writeResponseBodyToDisk(String articleOrderrequestID) {

        // Not cancelable, so the user cannot dismiss it; each callback dismisses it first.
        final ProgressDialog progress = new ProgressDialog(cxt);
        progress.setMessage("Loading receipt!");
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.show();

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create());

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt); // Map of your headers

        builder.build();

        new RetrofitClient();
        ProductClient service         = RetrofitClient.getClient(cxt).create(ProductClient.class);

        // The receipt arrives as a PrintOrder carrying a file name and the PDF bytes in file.data.
        service.PrintOrder(headers, Integer.valueOf(articleOrderrequestID)).enqueue(new Callback<PrintOrder>() {
            @Override
            public void onResponse(Call<PrintOrder> call, Response<PrintOrder> response) {
                progress.dismiss();

                if (response.isSuccessful() && response.body() != null) {
                    try {

                        Time now = new Time();
                        now.setToNow();
                        String fileName = response.body().fileName;

                        // The server's file name is joined to the public Downloads directory; the
                        // canonical-path check throws when the result lands outside it (for
                        // example a name like ../x.pdf), and that IOException leads to the retry
                        // dialog below.
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File receiptFile = new File(downloadsDir + "/" + fileName);
                        if (!receiptFile.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator))
                            throw new IOException("Invalid receipt file name");
                        // An existing receipt with the same name is reused, and the
                        // FileOutputStream below overwrites its contents.
                        if(!receiptFile.exists())
                            receiptFile.createNewFile();

                        file = receiptFile;

                        InputStream inputStream = null;
                        OutputStream outputStream = null;

                        try {
                            // Copies in 4096-byte chunks and logs the running total; a 10000-byte
                            // receipt is written as 4096, 4096 and 1808 bytes.
                            byte[] buffer = new byte[4096];

                            long fileSize = response.body().file.data.length;
                            long fileSizeDownloaded = 0;

                            inputStream = new ByteArrayInputStream(response.body().file.data);
                            outputStream = new FileOutputStream(receiptFile);

                            while (true) {
                                int read = inputStream.read(buffer);

                                if (read == -1) {
                                    break;
                                }

                                outputStream.write(buffer, 0, read);

                                fileSizeDownloaded += read;

                                Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                            }

                            // Pushes any buffered bytes to the file before the streams are closed
                            // in the finally block.
                            outputStream.flush();

                        } catch (IOException e) {
                            // A write error is only logged, so it never reaches the outer catch or
                            // its dialog.
                            Log.d(TAG, e.toString());
                        } finally {
                            // A close can itself throw IOException, which skips the viewer launch
                            // and goes to the outer catch and its dialog.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }

                            // Open the saved receipt even if writing failed part way
                            Uri receiptUri = FileProvider.getUriForFile(
                                    cxt,
                                    "com.bgourmet.burgerfactory.provider",
                                    file);

                            // FileProvider's content URI plus the read-permission flag lets the
                            // receiving PDF app open this one file for this intent.
                            Intent viewReceiptIntent = new Intent(Intent.ACTION_VIEW);
                            viewReceiptIntent.setDataAndType(receiptUri, "application/pdf");
                            viewReceiptIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // When no installed app handles PDFs, the failed launch is only
                            // logged.
                            try {
                                cxt.startActivity(viewReceiptIntent);
                            } catch (ActivityNotFoundException ex) {
                                Log.e(TAG, "Exception: " + ex.getMessage());
                            }
                        }

                    } catch (IOException e) {

                        // Replaces any earlier alert; Try again reruns the whole download for the
                        // same order id.
                        if(alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(cxt).setTitle(res.getString(R.string.something_went_wrong)).setMessage("Could not save receipt! Please check storage permissions!").setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            writeResponseBodyToDisk(articleOrderrequestID);
                        }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        // The dialog is shown only when the Context is an Activity.
                        if (cxt instanceof Activity && (Activity) cxt != null)
                            alertDialog.show();
                    }
                }
                else if (response.errorBody() != null){
                    // The error body is parsed as JSON; the dialog shows its message field, or the
                    // connection-lost string when that field is absent.
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());

                    // The dialog appears only when ApiHandler.isAuthenticated accepts the error;
                    // otherwise nothing is shown here.
                    if(ApiHandler.isAuthenticated(jsonObject,  cxt.getApplicationContext())) {

                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(cxt).setTitle(res.getString(R.string.something_went_wrong)).setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            writeResponseBodyToDisk(articleOrderrequestID);
                        }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity && (Activity) cxt != null)
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PrintOrder> call, Throwable t) {
                progress.dismiss();

                // A NoConnectivityException gets a short toast with no retry; every other failure
                // gets the retry dialog.
                if (t instanceof NoConnectivityException)
                    Toast.makeText(cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                else {

                    if (alertDialog != null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(cxt).setTitle(res.getString(R.string.something_went_wrong)).setMessage(res.getString(R.string.connection_lost)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        writeResponseBodyToDisk(articleOrderrequestID);
                    }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                    if (cxt instanceof Activity && (Activity) cxt != null)
                        alertDialog.show();
                }
            }
        });
    }
}
