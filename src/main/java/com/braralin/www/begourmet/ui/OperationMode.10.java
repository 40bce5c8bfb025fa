package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.orderRequests.OrderRequestPaymentInputDialog;
import com.braralin.www.begourmet.ui.orderRequests.QrCodePaymentInputDialog;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {
    private QrCodePaymentInputDialog qrCodePaymentInputDialog;
    private OrderRequestPaymentInputDialog orderRequestPaymentInputDialog;
    public PaymentType paymentType;
    private Integer articleOrderRequestID;
    private OrderRequest orderRequest;
    private UserAddress deliveryAddress;
    private UserAddress billingInfo;
    private User user;
    private Supplier supplier;
    private AlertDialog alertDialog;
    private Context cxt = OperationMode.this;
    private String operationMode;
    private EditText etDetails;
    private Session session;
    private Resources res;
    private ArrayList<ArticleOrderRequestDetails> productList = new ArrayList<>();
    private String ORDER_REQUEST_PAYMENT_INPUT_DIALOG = "ORDER_REQUEST_PAYMENT_INPUT_DIALOG";
    private String QRCODE_PAYMENT_INPUT_DIALOG = "QRCODE_PAYMENT_INPUT_DIALOG";
    ExternalLocation externalLocation = new ExternalLocation();



    private void prepareDataToCreateOrder() {
        orderRequest.timeStamp = new Date();
        orderRequest.articleOrderRequestDetails = productList;
        orderRequest.detail = etDetails.getText().toString();
        // An order without a due date is due now. Once this line runs dueDate is never null, so
        // only the first branch of the following if/else can run.
        if (orderRequest.dueDate == null) {
            orderRequest.dueDate = Calendar.getInstance().getTime();
        }
        if (orderRequest.dueDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(orderRequest.dueDate);
            // The due timestamp is converted to UTC from the same instant as dueDate, so both
            // fields describe one moment.
            orderRequest.dueTimeStamp = Util.dateToUTC(calendar.getTime());
        } else {
            orderRequest.dueTimeStamp = Util.dateToUTC(Calendar.getInstance().getTime());
        }
        // Contact info is filled from the user only when the order has none and the user is in
        // user mode; a value that is already set is never overwritten.
        if (orderRequest.contactInfo == null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
            orderRequest.contactInfo = user.getContactInfo(false);
        }

        // An external location is attached only when it names an organization, so an empty default
        // ExternalLocation is never sent.
        if (externalLocation != null && externalLocation.organization != null) {
            orderRequest.externalLocation = externalLocation;
        }
    }

    /**
     * Sends the prepared order and picks the next step from the response: close, show the server's
     * dialog, start payment or open the payment input. Failures offer a retry, which calls this
     * method again and rebuilds the request from the current fields.
     */
    private void createOrder() {
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient Client = new RetrofitClient();
        ProductClient service = Client.getClient(this).create(ProductClient.class);

        // This must run before the request is built, because the call sends the orderRequest
        // object as it stands at that moment.
        prepareDataToCreateOrder();

        Convert<OrderRequest> convert = new Convert<>();
        convert.toJSON(orderRequest);
        Call<BaseDialogResponse<OrderRequest, CustomDialog>> call = service.CreateOrder(headers, orderRequest);
        call.enqueue(new retrofit2.Callback<BaseDialogResponse<OrderRequest, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, final Response<BaseDialogResponse<OrderRequest, CustomDialog>> response) {
                // Only a successful response with a non-null body counts as success; a 2xx with an
                // empty body falls through to the error branch, and since errorBody() is then
                // null, no dialog is shown and the progress indicator stays up.
                if (response.body() != null && response.isSuccessful()) {
                    // The payload replaces the local order, so every later step reads the server's
                    // copy (paymentType, dueAmount, articleOrderRequestID, addresses) and not what
                    // was sent. A null payload still reaches the analytics call below and the
                    // paymentType check, which dereference it.
                    orderRequest = response.body().payload;

                    FirebaseAnalyticsUtil.purchaseProducts(cxt, orderRequest, productList);
                    // For user-mode users, addresses and contact info returned by the server are
                    // copied onto the user and saved to the session; null fields leave the stored
                    // values unchanged.
                    if (orderRequest != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                        if (orderRequest.deliveryAddress != null) {
                            user.deliveryAddress = orderRequest.deliveryAddress;
                        }
                        if (orderRequest.billingInfo != null) {
                            user.billingInfo = orderRequest.billingInfo;
                        }
                        if (orderRequest.contactInfo != null) {
                            user.contactInfo = orderRequest.contactInfo;
                        }
                        session.setUser(user);
                    }

                    // The order is closed without payment when nothing is owed (dueAmount not
                    // above zero) or when the server set no payment type and the user is not an
                    // employee. Writing the amount test as !(dueAmount > 0) also sends zero and
                    // negative amounts here.
                    if ((orderRequest.paymentType == null && (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID)))
                            || !(orderRequest.dueAmount > 0)) {
                        dismissProgress();
                        if (response.body() != null && response.body().dialog != null && user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                            clearCache();
                            showNotificationDialog(response.body().dialog.title,
                                    response.body().dialog.message,
                                    response.body().dialog.image,
                                    response.body().dialog.gallery,
                                    response.body().dialog.positiveButton,
                                    response.body().dialog.neutralButton,
                                    response.body().dialog.negativeButton, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        closeOrder();

                                    }, (dialog) -> {
                                        dialog.dismiss();
                                        closeOrder();

                                    });
                        } else {
                            closeOrder();
                        }

                    } else if ((orderRequest.paymentType != null
                            && (orderRequest.paymentType.type.equals(PaymentTypeEnum.App.getPaymentType())
                            || orderRequest.paymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())))
                            && (user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID))) {

                        // the order ID is handed over to the payment flow and cleared on the local order
                        Integer orderID = orderRequest.articleOrderRequestID;
                        // The ID is cleared only after being copied, so the payment flow still
                        // receives it while the local order no longer carries it.
                        orderRequest.articleOrderRequestID = null;

                        initializePayment(orderID);
                    } else {
                        dismissProgress();
                        if (response.body() != null && response.body().dialog != null) {
                            if (user != null && user.userType != null && Util.isUserMode(user.userType.userTypeID)) {
                                clearCache();
                                showNotificationDialog(response.body().dialog.title,
                                        response.body().dialog.message,
                                        response.body().dialog.image,
                                        response.body().dialog.gallery,
                                        response.body().dialog.positiveButton,
                                        response.body().dialog.neutralButton,
                                        response.body().dialog.negativeButton, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        }, (dialog) -> {
                                            dialog.dismiss();
                                            closeOrder();
                                        });

                            } else {
                                // With a server dialog but no user-mode user, the payment input
                                // dialog opens with isFinalStatus set to false.
                                payOrder(false);

                            }

                        } else {
                            closeOrder();
                        }
                    }

                } else {
                    if (response.errorBody() != null) {
                        dismissProgress();
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        boolean isAuthenticated = ApiHandler.isAuthenticated(obj, OperationMode.this);
                        if (isAuthenticated) {
                            if (obj.optJSONObject("dialog") != null) {
                                JSONObject jsonDialog = obj.optJSONObject("dialog");
                                if (jsonDialog != null) {
                                    Convert<CustomDialog> convert = new Convert<>();
                                    CustomDialog customDialog = convert.fromJSON(jsonDialog.toString(), CustomDialog.class);
                                    if (customDialog != null) {
                                        showNotificationDialog(customDialog.title,
                                                customDialog.message,
                                                customDialog.image,
                                                customDialog.gallery,
                                                customDialog.positiveButton,
                                                customDialog.neutralButton,
                                                customDialog.negativeButton, (dialog, which) -> {
                                                    dialog.dismiss();
                                                    // The positive button of a server dialog offers to
                                                    // join an existing order only when the error is 409
                                                    // and a non-zero articleOrderRequestID is given; 0
                                                    // serves as the "absent" default for both optInt
                                                    // reads.
                                                    if (obj.optInt("error", 0) == 409 && obj.optInt("articleOrderRequestID", 0) != 0) {
                                                        requestPermissionToJoin(obj.optInt("articleOrderRequestID", 0));
                                                    }
                                                }, (dialog, which) -> {
                                                    dialog.dismiss();
                                                }, (dialog, which) -> {
                                                    dialog.dismiss();
                                                });
                                    }
                                }

                            } else {
                                // Any earlier alert is cancelled before a new one is created, so
                                // only one retry dialog is referenced at a time.
                                if (alertDialog != null) {
                                    alertDialog.cancel();
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                        .setTitle("Info")
                                        .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            createOrder();
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                            // Error 501 on the close button opens the KYC screen.
                                            // The check uses the captured error object, so it
                                            // reflects the failed request and not a later retry.
                                            if (obj != null && obj.optInt("error", 0) == 501) {
                                                ApiHandler.displayKyc(OperationMode.this, null);
                                            }

                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialog = builder.create();
                                // The dialog is shown only while the activity is not finishing,
                                // because showing a window on a finishing activity can throw.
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
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<OrderRequest, CustomDialog>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            createOrder();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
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
        });

    }


    /**
     * Loads the organization's campaigns and stores them on the cached supplier. Without a
     * supplier the result is dropped. The last argument is the current UTC time in whole seconds;
     * for example, 1,700,000,123,456 ms becomes 1,700,000,123.
     */
    private void getOrganizationCampaigns(Integer organizationID) {
        RetrofitClient Client = new RetrofitClient();
        SupplierClient service = Client.getClient(OperationMode.this).create(SupplierClient.class);
        Call<List<OrganizationCampaign>> call = service.GetOrganizationCampaigns(ApiHandler.getBaseHeader(OperationMode.this),
                organizationID,
                null,
                true,
                Util.dateAsUTC(new Date()).getTime()/1000);
        call.enqueue(new retrofit2.Callback<List<OrganizationCampaign>>() {
            @Override
            public void onResponse(Call<List<OrganizationCampaign>> call, Response<List<OrganizationCampaign>> response) {
                // Any response, even an error, shows that the network is reachable, so the offline
                // state is cleared first.
                setNetworkConnectivity(true);
                if (response.isSuccessful() && response.body() != null) {
                    if (supplier != null) {
                        supplier.organizationCampaigns = response.body();
                        session.setSupplier(supplier);
                    }
                } else {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        Toast.makeText(OperationMode.this, obj.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<OrganizationCampaign>> call, Throwable t) {
                // NoConnectivityException only switches the offline state; other failures show a
                // toast.
                if (t instanceof NoConnectivityException) {
                    setNetworkConnectivity(false);
                } else {
                    Toast.makeText(OperationMode.this, res.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    /**
     * Opens the payment input dialog for the current order. If a returned order still has an
     * amount due, the order is recomputed; otherwise it is closed. A PaymentQrCode item opens the
     * QR dialog, and a null item only dismisses this dialog.
     */
    public void payOrder(boolean isFinalStatus) {
        orderRequestPaymentInputDialog = OrderRequestPaymentInputDialog.newInstance();
        orderRequestPaymentInputDialog.orderRequest = orderRequest;
        orderRequestPaymentInputDialog.isFinalStatus = isFinalStatus;
        orderRequestPaymentInputDialog.negativeButtonText = "Skip";
        orderRequestPaymentInputDialog.mListener = new OnAdapterItemChangedListener<Object>() {
            @Override
            public void onItemChanged(Object item, int actionType, boolean isMyList) {
                if (item != null) {
                    if (item instanceof OrderRequest) {
                        if (((OrderRequest) item).dueAmount > 0) {
                            computeOrder();
                        } else {
                            closeOrder();
                        }
                    } else {
                        showPaymentQrCode((PaymentQrCode) item);
                    }

                } else {
                    orderRequestPaymentInputDialog.dismiss();
                }

            }

            @Override
            public void onItemHighlight(Object item, int placeInList, Object object) {
                if (item != null) {
                    closeOrder();
                }

            }
        };
        orderRequestPaymentInputDialog.show(getSupportFragmentManager(), ORDER_REQUEST_PAYMENT_INPUT_DIALOG);
    }

    public void showPaymentQrCode(PaymentQrCode paymentQrCode) {
        qrCodePaymentInputDialog = QrCodePaymentInputDialog.newInstance();
        qrCodePaymentInputDialog.paymentQrCode = paymentQrCode;
        qrCodePaymentInputDialog.mListener = new OnAdapterItemChangedListener<Boolean>() {
            @Override
            public void onItemChanged(Boolean item, int actionType, boolean isMyList) {
            }

            @Override
            public void onItemHighlight(Boolean item, int placeInList, Boolean object) {
            }
        };
        qrCodePaymentInputDialog.show(getSupportFragmentManager(), QRCODE_PAYMENT_INPUT_DIALOG);
    }

    private void prepareDataToAddArticles() {
        // A bare order is built from articleOrderRequestID only when there is no order yet. If
        // both are null, the next line throws.
        if (orderRequest == null && articleOrderRequestID != null) {
            orderRequest = new OrderRequest();
            orderRequest.articleOrderRequestID = articleOrderRequestID;
        }
        if (orderRequest.operationMode == null && operationMode != null) {
            orderRequest.operationMode = operationMode;
        }
        // The supplier becomes the organization only when the order lacks one or the organization
        // has no ID.
        if (orderRequest.organization == null || orderRequest.organization.organizationID == null) {
            if (supplier != null) {
                orderRequest.organization = supplier;
            }
        }
        orderRequest.articleOrderRequestDetails = productList;
        // The due date is always reset to the current time, replacing any earlier value.
        orderRequest.dueDate = Calendar.getInstance().getTime();
    }

    /**
     * Adds the selected products to an existing order and closes on success. Error and failure
     * dialogs retry by calling this method again.
     */
    private void addArticles() {
        showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient Client = new RetrofitClient();
        ProductClient service = Client.getClient(OperationMode.this).create(ProductClient.class);
        prepareDataToAddArticles();
        Call<BaseResponse<OrderRequest>> call = service.AddArticlesFull(headers, orderRequest);
        call.enqueue(new retrofit2.Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, final Response<BaseResponse<OrderRequest>> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    closeOrder();

                } else {
                    if (response.errorBody() != null) {
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        boolean isAuthenticated = ApiHandler.isAuthenticated(obj, OperationMode.this);
                        // Unauthenticated errors show nothing here; they are left to
                        // ApiHandler.isAuthenticated.
                        if (isAuthenticated) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                                    .setTitle("Info")
                                    .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        addArticles();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) ->
                                            dialog.cancel())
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
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OperationMode.this, R.style.MyDialogTheme)
                        .setTitle("Info")
                        .setMessage(getResources().getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            addArticles();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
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
        });

    }
}
