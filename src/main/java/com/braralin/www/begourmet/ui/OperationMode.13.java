package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.QRCodeResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.adapters.SupplierCheckboxAdapter;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.user.contact.UserContactList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {


    private User user;
    private Session session;
    private Supplier supplier;
    private OrderRequest orderRequest;
    private Voucher voucher;
    private Integer articleOrderRequestID;
    ExternalLocation externalLocation = new ExternalLocation();

    private ArticleOrderRequestDetailAdapter mWishListAdapter;
    private SupplierCheckboxAdapter salesPartnerAdapter;

    private Switch sw_product_view;

    private Resources res;

    private Context cxt = this;

    private Runnable recomputeRunnable;

    private AlertDialog alertDialog;

    private QRCode qrCode;
    public void waiterPayment() {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ProductClient productClient = retrofit.create(ProductClient.class);

        Map<String,String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        Gson gson = new Gson();

        String s = gson.toJson(orderRequest);

        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = productClient.WaiterPayment(headers, orderRequest);
        call.enqueue(new Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    dismissProgress();
                    // The server dialog is shown only to users whose type passes Util.isUserMode;
                    // every other case closes the order straight away.
                    if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        // The cache is cleared before the dialog appears; closeOrder clears it
                        // again when any button or dismissal closes the dialog.
                        clearCache();
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image,
                                response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    closeOrder();
                                },
                                dialog -> {
                                    dialog.dismiss();
                                    closeOrder();
                                }
                        );

                    }
                    else {
                        closeOrder();
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        // Error dialogs are shown only when ApiHandler.isAuthenticated accepts the
                        // error body; otherwise the failure produces no message here.
                        if (ApiHandler.isAuthenticated(errObj, OperationMode.this)) {
                            // Any earlier error dialog is cancelled so repeated failures never
                            // stack dialogs.
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(errObj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry calls waiterPayment again with the current
                                        // orderRequest, so edits made since the first attempt are
                                        // sent.
                                        waiterPayment();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            // The dialog is shown only while the activity is not finishing;
                            // showing a dialog on a finishing activity can leak its window.
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            waiterPayment();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
    public void getSalesPartners() {
        // Sales partners are keyed by the supplier's organization, so nothing is fetched until a
        // supplier is set.
        if (supplier == null) return;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        OrganizationClient client = retrofit.create(OrganizationClient.class);
        client.GetSalesPartners(ApiHandler.getAuthorizeHeader(OperationMode.this), supplier.organizationID)
                .enqueue(new Callback<List<Supplier>>() {
                    @Override
                    public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                        if (response.isSuccessful()) {
                            // The response body may be null on success; the adapter receives it
                            // unchanged.
                            salesPartnerAdapter.onNewData(response.body());
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                                Toast.makeText(getApplicationContext(), errObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Supplier>> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    public void finalizeOrder() {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ProductClient productClient = retrofit.create(ProductClient.class);

        Map<String,String> headers = ApiHandler.getAuthorizeHeader(OperationMode.this);
        Gson gson = new Gson();

        String s = gson.toJson(orderRequest);

        Call<BaseResponse<OrderRequest>> call = productClient.UpdateOrder(headers, orderRequest);
        call.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    // A successful update closes the order screen with no dialog, unlike
                    // waiterPayment.
                    closeOrder();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(errObj, OperationMode.this)) {
                            if (alertDialog != null) alertDialog.cancel();
                            alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(errObj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry resends the current orderRequest through
                                        // UpdateOrder.
                                        finalizeOrder();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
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
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(R.string.connection_lost)
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            finalizeOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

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
     * The voucher is cleared both locally and on the order so it is not sent with the next update,
     * then the voucher view is refreshed.
     */
    public void removeVoucher(View v) {
        voucher = null;
        if (orderRequest != null) {
            orderRequest.voucher = null;
        }
        populateVoucher();
    }

    public void inviteUserToJoin(Integer articleOrderRequestID) {
        showProgress("", "Loading...");

        RetrofitClient retrofit = new RetrofitClient();
        Retrofit client = retrofit.getClient(this);

        UserClient userClient = client.create(UserClient.class);
        Map<String,String> headers = ApiHandler.getAuthorizeHeader(this);
        // A fresh OrderRequest carrying only the ID is sent, leaving the screen's orderRequest
        // field untouched.
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.articleOrderRequestID = articleOrderRequestID;
        Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call = userClient.InviteUserToOrder(headers, orderRequest);
        call.enqueue(new Callback<BaseDialogResponse<QRCodeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Response<BaseDialogResponse<QRCodeResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    if (response.body().dialog != null) {
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
                                response.body().dialog.negativeButton,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    // The QR code comes from the dialog payload, not from the
                                    // response data, and is converted only when the positive
                                    // button is pressed.
                                    QRCodeResponse qrCode = new Convert<QRCodeResponse>().convertTo(response.body().dialog.payload, QRCodeResponse.class);
                                    if (qrCode != null) {
                                        shareInvitation(qrCode.qrCode);
                                    }
                                }, (dialog, which) -> dialog.dismiss(),
                                (dialog, which) -> dialog.dismiss()
                        );
                    } else {
                        // With no dialog in the body, the server's plain message is shown as a
                        // toast.
                        Toast.makeText(getApplicationContext(), response.body().message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject errObj = ApiHandler.getJsonObject(response.errorBody());
                        // Authentication is checked against the application context here, not the
                        // activity.
                        if (ApiHandler.isAuthenticated(errObj, getApplicationContext())) {
                            Toast.makeText(getApplicationContext(), errObj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<QRCodeResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void shareInvitation(String qrCode) {
        // When the storage permission is not yet granted, the request is started and nothing is
        // shared; the user has to trigger the invite again after granting.
        if (checkPermission()) {
            // Create the Intent that will be shown to the user
            // to choose an app for sending this information.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Scan me to join " + (user != null && user.firstName != null ? user.firstName : "User") + " at the table");
            shareIntent.setType("image/*");
            // The QR code arrives as a base64 data URI; only the part after the comma is the image
            byte[] decodedString = Base64.decode(qrCode.substring(qrCode.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // MediaStore.insertImage writes the bitmap into the shared image store and returns its
            // content URI string, which the receiving app reads through EXTRA_STREAM.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), decodedByte, "", null)));


            try {
                startActivity(Intent.createChooser(shareIntent, "Share using"));
            } catch (Exception ex) {
                Log.e("RestaurantItemsAdapter", "Exception: " + ex.getMessage());
            }
        }
    }

    public void onProductViewChanged(View v) {
        // The switch state decides whether the wish-list adapter renders items expanded; a full
        // rebind applies it to every visible row.
        this.mWishListAdapter.showExpanded = sw_product_view.isChecked();
        this.mWishListAdapter.notifyDataSetChanged();
    }
    private boolean checkPermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[1];
            permission_list[0] = permission;
            // Request code 1 identifies this permission request in the permission result callback.
            ActivityCompat.requestPermissions(this, permission_list, 1);
            return false;
        }
        return true;
    }
    private void closeOrder() {
        // Cached products are dropped before finishing so the next screen for this organization
        // loads fresh data instead of the closed order's items.
        clearCache();

        Intent intent = getIntent();
        // The activity's own launch intent is returned as the result, tagged with the
        // OperationMode request code, so the caller can tell which screen closed.
        setResult(ActivityRequestCode.OperationMode.getActivityRequestCode(), intent);
        finish();
    }

    private void clearCache() {
        // The cached product list is keyed by the supplier's organization plus the external
        // location's organization, or null when no external location organization is set. supplier
        // must be non-null here or this throws.
        session.clearProductList(supplier.organizationID, externalLocation  != null  && externalLocation.organization != null ? externalLocation.organization.organizationID : null);
    }

    public void changeContactInfo(View view) {
        if (Util.isAuthenticated(OperationMode.this, null, true)) {
            Intent intent = new Intent(this, UserContactList.class);
            // The progress indicator stays up while the contact list is open; it has to be
            // dismissed when that result comes back.
            showProgress("", "Loading...");
            startActivityForResult(intent, ActivityRequestCode.UserContactList.getActivityRequestCode());
        }
    }

    private void recomputeOrder() {
        // Any pending recompute is removed first so only one delayed run is ever queued, however
        // often this is called.
        handler.removeCallbacks(recomputeRunnable);
        recomputeRunnable = () -> {
            setOperationMode();
        };
        // The delay runs up to the next boundary of the recompute interval rather than a fixed
        // delay, so recomputes line up with time slots.
        handler.postDelayed(recomputeRunnable, Util.getMillisecondsToNextTimeSlot(res.getInteger(R.integer.recompute_interval)));
    }

    public void scanQrCodeClicked(View view) {
        scanQrCode();
    }

    @Override
    public void updateData() {
        // A data update recomputes the order locally, while a hard reload fetches the whole order
        // again.
        computeOrder();
    }

    @Override
    public void onHardReload() {
        getFullOrder();
    }

    @Override
    public void orderClosed(int organizationID) {
        super.orderClosed(organizationID);
        // Only a close event for the organization of the scanned QR code ends this screen;
        // closures of other organizations are passed to the base class only.
        if (qrCode != null && qrCode.organizationID != null && qrCode.organizationID.equals(organizationID)) {
            closeOrder();
        }
    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {
        // Silent refreshes may arrive off the main thread, so handling is moved to the UI thread
        // before touching views or starting requests.
        runOnUiThread(() -> {
            handleNotification(userNotification);
        });
    }

    @Override
    public void onPushSilentNotification(UserNotification userNotification) {
        runOnUiThread(() -> {
            handleNotification(userNotification);
        });
    }

    private void handleNotification(UserNotification userNotification) {
        if (userNotification != null && userNotification.payload != null && userNotification.payload.articleOrderRequestID != null) {
            // A full reload happens only when the notification refers to the order currently open;
            // notifications for other orders are ignored.
            if (orderRequest != null && orderRequest.articleOrderRequestID != null && userNotification.payload.articleOrderRequestID.equals(orderRequest.articleOrderRequestID)) {
                getFullOrder();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onSelect(String data) {

    }
}
