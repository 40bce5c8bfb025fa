package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PayLoad;
import com.braralin.www.begourmet.api.Payment.PaymentOrder;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeRequest;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.WalletPaymentRequest;
import com.braralin.www.begourmet.api.WalletPaymentResponse;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.OrderViewEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {
    private Context cxt = this;

    private Resources res;

    public PaymentType paymentType;

    private Voucher voucher;

    private User user;

    ExternalLocation externalLocation= new ExternalLocation();

    private String orderDetailView;

    private UserAddress deliveryAddress;

    private UserAddress billingInfo;

    private Supplier supplier;

    private Integer articleOrderRequestID;

    private AlertDialog alertDialog;

    private OrderRequest orderRequest;

    private LinearLayout ll_billing_info;

    /**
     * Initialize the payment, then pay by card, through PaymentRedirect or by wallet
     *
     * @param orderID the article order request id
     */
    public void initializePayment(
            Integer orderID
    ) {

        showProgress("", "Loading...");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        ProductClient client = retrofit.create(ProductClient.class);

        PaymentOrder paymentOrder = new PaymentOrder();

        paymentOrder.articleOrderRequestID = orderID;
        paymentOrder.paymentMethod = orderRequest.paymentType;
        paymentOrder.deliveryAddress = orderRequest.deliveryAddress;
        paymentOrder.billingInfo = billingInfo;
        paymentOrder.voucher = orderRequest.voucher;
        // The amount sent is the due amount from the order request, so any voucher discount must
        // already be reflected there.
        paymentOrder.total = orderRequest.dueAmount;

        // The organization ID is sent as null when there is no organization, rather than failing.
        paymentOrder.organizationID =
                (orderRequest.organization != null && orderRequest.organization.organizationID != null
                        ? orderRequest.organization.organizationID :
                        null);
        // The user ID is attached only in the YourOrder view; user must be non-null whenever that
        // view is active.
        if (orderDetailView != null && orderDetailView.equals(OrderViewEnum.YourOrder.getOrderView())) {
            paymentOrder.userID = user.userID;
        }

        // A null user counts as a non-employee here, so the required-fields check still applies.
        // The supplier itself is dereferenced without a null check, so it must be set before this
        // method is called.
        if ((user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID))
                && orderRequest != null
                && orderRequest.paymentType != null
                && orderRequest.paymentType.type != null
                && orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())
                && supplier.paymentSettings != null
                && supplier.paymentSettings.paymentGateway != null
                && supplier.paymentSettings.paymentGateway.requiredFields != null
                && supplier.paymentSettings.paymentGateway.requiredFields.size() > 0
        ) {
            // The required-fields check runs only for non-employee users paying by App with a
            // gateway that lists required fields; failing any one stops before the network call,
            // so no order payment is initialized with incomplete data. A missing billing address
            // also reveals the billing section so it can be filled in.
            if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Billing address") && (paymentOrder.billingInfo == null || paymentOrder.billingInfo.userAddressID == null)) {
                dismissProgress();
                ll_billing_info.setVisibility(View.VISIBLE);
                Toast.makeText(OperationMode.this,
                        res.getString(R.string.operation_mode_billing_info_mandatory),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Phone") && !ApiHandler.isPhoneValid(OperationMode.this, null)) {
                dismissProgress();
                return;
            } else if (supplier.paymentSettings.paymentGateway.requiredFields.contains("Email") && !ApiHandler.isEmailValid(OperationMode.this, null)) {
                dismissProgress();
                return;
            }
        }


        new Convert<PaymentOrder>().toJSON(paymentOrder);
        Call<BaseResponse<PayLoad>> processorCall = client.InitializePayment(headers, paymentOrder);
        processorCall.enqueue(new Callback<BaseResponse<PayLoad>>() {
            @Override
            public void onResponse(Call<BaseResponse<PayLoad>> call, Response<BaseResponse<PayLoad>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    // Dispatch depends on the payment type chosen before the call; a type that is
                    // neither App nor Wallet gets a successful response but no further step, and
                    // the progress indicator is left showing.
                    if (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())) {
                        //Go to PaymentRedirect if there is no payment card or the gateway's recurring mode is "Client"
                        if (orderRequest.paymentType.card.cardID == null || orderRequest.paymentType.card.cardID.equals("") ||
                                (orderRequest.paymentType.card.cardID != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.recurringMode != null && supplier.paymentSettings.paymentGateway.recurringMode.equals("Client")
                                )
                        ) {
                            // The redirect path is taken when no stored card is selected (null or
                            // empty card ID) or when the gateway's recurring mode is "Client",
                            // meaning the card step happens on the redirect screen even if a card
                            // ID exists.
                            dismissProgress();
                            Intent paymentRedirect = new Intent(getApplicationContext(), PaymentRedirect.class);

                            paymentRedirect.putExtra("articleOrderID", response.body().payload.articleOrderID);
                            paymentRedirect.putExtra("enrollCard", orderRequest.paymentType.card.enrollCard);
                            Bundle bundleSupplier = new Bundle();
                            // The supplier and optional partner organization travel as
                            // binder-wrapped objects rather than serialized extras, so they only
                            // survive within this process.
                            bundleSupplier.putBinder("supplier", new ObjectWrapperForBinder(supplier));

                            if (externalLocation != null && externalLocation.organization != null) {
                                bundleSupplier.putBinder("partner", new ObjectWrapperForBinder(externalLocation.organization));
                            }
                            // The card ID is forwarded only when present, so the redirect screen
                            // can tell a new card from a chosen one.
                            if (orderRequest.paymentType.card != null && orderRequest.paymentType.card.cardID != null) {
                                paymentRedirect.putExtra("cardID", orderRequest.paymentType.card.cardID);
                            }
                            paymentRedirect.putExtras(bundleSupplier);
                            startActivityForResult(paymentRedirect, ActivityRequestCode.PaymentRedirect.getActivityRequestCode());
                        }

                        //Pay with a card stored in user profile
                        else {
                            // A stored card with a non-Client recurring mode is charged directly
                            // with the order ID returned by initialization.
                            payWithCard(response.body().payload.articleOrderID, orderRequest.paymentType.card.cardID);
                        }

                    } else if (orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
                        payWithWallet(response.body().payload.articleOrderID);
                    }
                } else if (response.errorBody() != null) {
                    // A failed response without an error body produces no dialog; only the
                    // progress indicator is cleared.
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog is shown only if the error is not an authentication failure,
                    // which is handled elsewhere.
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        // Any earlier dialog is cancelled first so retries never stack multiple
                        // dialogs.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            // Retry repeats the whole initialization, including
                                            // the required-fields checks, with the same order ID.
                                            initializePayment(orderID);
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                // Error code 501 on close opens the
                                                // identity-verification flow before payment can
                                                // succeed.
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();

                        // The dialog is shown only while the activity is still alive; showing it
                        // on a finishing activity would crash the window manager.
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
                // A transport failure always offers a retry with a generic connection-lost
                // message, independent of any server message.
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    initializePayment(
                                            orderID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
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
     * Payment with a card stored in user profile
     */
    public void payWithCard(
            String articleOrderID,
            String cardID
    ) {
        showProgress("", "Loading...");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        final PaymentProcessorInitializeRequest paymentProcessorInitializeRequest = new PaymentProcessorInitializeRequest();
        paymentProcessorInitializeRequest.articleOrderID = articleOrderID;
        paymentProcessorInitializeRequest.cardID = cardID;
        // The gateway ID is read from the supplier's payment settings without null checks; this
        // path is only reached after initialization confirmed those settings.
        paymentProcessorInitializeRequest.paymentGatewayID = supplier.paymentSettings.paymentGateway.paymentGatewayID;

        ProductClient client = retrofit.create(ProductClient.class);
        new Gson().toJson(paymentProcessorInitializeRequest);

        Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> processorCall = client.PaymentProcessorPay(headers, paymentProcessorInitializeRequest);
        processorCall.enqueue(new Callback<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call, Response<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> response) {
                // The progress indicator is cleared once here for every response outcome.
                dismissProgress();
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().dialog != null) {
                        // Whichever button or dismissal the user picks, the order is closed,
                        // because the payment has already been processed at this point.
                        showNotificationDialog(
                                response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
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
                    } else {
                        // With no server dialog to show, the order is closed immediately.
                        closeOrder();
                    }

                } else if (response.errorBody() != null) {
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            // Retry charges the same card for the same order ID
                                            // without reinitializing the payment.
                                            payWithCard(
                                                    articleOrderID,
                                                    cardID
                                            );
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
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

            @Override
            public void onFailure(Call<BaseDialogResponse<PaymentProcessorInitializeResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    payWithCard(
                                            articleOrderID,
                                            cardID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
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
     * Payment with wallet
     */
    public void payWithWallet(
            String articleOrderID
    ) {
        showProgress("", "Loading...");


        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        final WalletPaymentRequest walletPaymentRequest = new WalletPaymentRequest();
        walletPaymentRequest.articleOrderID = articleOrderID;

        new RetrofitClient();

        // The wallet call uses the shared client with 60-second timeouts, unlike the card and
        // initialization calls, which build a client with default timeouts.
        Retrofit retrofit = RetrofitClient.getClient(this, 60, 60, 60);
        ProductClient client = retrofit.create(ProductClient.class);

        new Convert<WalletPaymentRequest>().toJSON(walletPaymentRequest);

        Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> processorCall = client.WalletPayment(headers, walletPaymentRequest);
        processorCall.enqueue(new Callback<BaseDialogResponse<WalletPaymentResponse, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call, Response<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    // The server's result dialog is shown only to users in user mode; other user
                    // types, or a missing user, close the order straight away.
                    if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        showNotificationDialog(
                                response.body().dialog.title,
                                response.body().dialog.message,
                                response.body().dialog.image,
                                response.body().dialog.gallery,
                                response.body().dialog.positiveButton,
                                response.body().dialog.neutralButton,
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
                    } else {
                        closeOrder();
                    }

                } else if (response.errorBody() != null) {
                    dismissProgress();
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OperationMode.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog =
                                new AlertDialog.Builder(OperationMode.this)
                                        .setTitle("Info")
                                        .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            // Retry repeats only the wallet charge for the
                                            // existing order ID.
                                            payWithWallet(
                                                    articleOrderID
                                            );
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            if (jObjError != null) {
                                                if (jObjError.optInt("error", 0) == 501) { // Missing KYC
                                                    ApiHandler.displayKyc(OperationMode.this,null);
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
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

            @Override
            public void onFailure(Call<BaseDialogResponse<WalletPaymentResponse, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                alertDialog =
                        new AlertDialog.Builder(OperationMode.this)
                                .setTitle("Info")
                                .setMessage(R.string.connection_lost)
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    payWithWallet(
                                            articleOrderID
                                    );
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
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

}
