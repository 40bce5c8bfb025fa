/*
 * Sends two payment requests to the server, one for a payment QR code and one for a partial
 * payment, each with authorization headers and an OrderRequest body built from the arguments. Both
 * methods show a progress indicator on the calling activity before queueing the Retrofit call and
 * dismiss it in either callback. A successful response with a body goes to the listener. An error
 * body is shown to the user as a server-described dialog or as a toast, and a transport failure is
 * shown as a connection-lost toast.
 */
package com.braralin.www.begourmet.api.libraries;

import android.content.Context;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.PaymentQrCode;
import com.braralin.www.begourmet.api.interfaces.OnRetrofitResponseListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentLib {
    /**
     * The context must be a BaseActivity, because it is cast to one for the progress indicator and
     * dialogs; any other Context type throws ClassCastException on the first statement.
     */
    public static void generatePaymentQrCode(final Context cxt,
                                             Integer articleOrderRequestID, PaymentType paymentType, Float amount, final OnRetrofitResponseListener<PaymentQrCode> mListener)
    {
        ((BaseActivity) cxt).showProgress("", "Loading...");
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);

        ProductClient client = new RetrofitClient().getClient(cxt).create(ProductClient.class);

        OrderRequest request = new OrderRequest();
        request.articleOrderRequestID = articleOrderRequestID;
        request.paymentType = paymentType;
        // A null amount leaves the field at its OrderRequest default instead of assigning null to
        // it.
        if (amount != null) request.amount = amount;

        Call<PaymentQrCode> req = client.GeneratePaymentQrCode(headers, request);
        req.enqueue(new Callback<PaymentQrCode>() {
            @Override
            public void onResponse(Call<PaymentQrCode> call, Response<PaymentQrCode> response) {
                ((BaseActivity) cxt).dismissProgress();

                // Success needs both a 2xx status and a parsed body; with a null listener the
                // success is silent.
                if (response.body() != null && response.isSuccessful())
                {
                    if (response.body() != null && mListener != null)
                    {
                        mListener.onSuccess(response.body());
                    }
                }
                else
                {
                    // Without an error body, an unsuccessful response ends here: the progress
                    // indicator is dismissed, no message is shown and the listener is not called.
                    if (response.errorBody() != null)
                    {
                        JSONObject errorData = ApiHandler.getJsonObject(response.errorBody());
                        // An error body holding a "dialog" object is turned into a CustomDialog
                        // and shown with its title, message, image, gallery and three button
                        // labels; every button only dismisses the dialog.
                        if (errorData.optJSONObject("dialog") != null)
                        {
                            JSONObject dialogObj = errorData.optJSONObject("dialog");
                            if (dialogObj != null)
                            {
                                CustomDialog dialog = (new Convert<CustomDialog>()).fromJSON(dialogObj.toString(), CustomDialog.class);
                                if (dialog != null)
                                {
                                    ((BaseActivity) cxt).showNotificationDialog(dialog.title, dialog.message, dialog.image, dialog.gallery,
                                            dialog.positiveButton, dialog.neutralButton, dialog.negativeButton,
                                            (dialogInterface, which) -> dialogInterface.dismiss(),
                                            (dialogInterface, which) -> dialogInterface.dismiss(),
                                            (dialogInterface, which) -> dialogInterface.dismiss());
                                }
                            }
                        }
                        else
                        {
                            // Otherwise the error's "message" string is shown as a long toast,
                            // falling back to the connection-lost string when the key is absent.
                            Toast.makeText(
                                    cxt,
                                    errorData.optString("message", cxt.getResources().getString(R.string.connection_lost)),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentQrCode> call, Throwable t) {
                ((BaseActivity) cxt).dismissProgress();
                // Network or conversion failures never reach the listener; the user sees only a
                // long connection-lost toast.
                Toast.makeText(
                        cxt,
                        cxt.getResources().getString(R.string.connection_lost),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Works like generatePaymentQrCode, but it also sends isFinalStatus, expects the result
     * wrapped in a BaseResponse, and gives the listener the wrapper's payload, which is null if
     * the server sent none.
     */
    public static void partialPayment(final Context cxt, Integer articleOrderRequestID, PaymentType paymentType,
                                      Float amount, boolean isFinalStatus, final OnRetrofitResponseListener<OrderRequest> mListener)
    {
        ((BaseActivity) cxt).showProgress("", "Loading...");

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(cxt);

        ProductClient client = new RetrofitClient().getClient(cxt).create(ProductClient.class);

        OrderRequest request = new OrderRequest();
        request.articleOrderRequestID = articleOrderRequestID;
        request.paymentType = paymentType;
        request.isFinalStatus = isFinalStatus;
        if (amount != null) request.amount = amount;

        Call<BaseResponse<OrderRequest>> req = client.PartialPayment(headers, request);
        req.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {
                ((BaseActivity) cxt).dismissProgress();

                if (response.body() != null && response.isSuccessful())
                {
                    if (response.body() != null && mListener != null)
                    {
                        // The wrapper is unwrapped here, so the listener receives an OrderRequest
                        // and not the BaseResponse.
                        mListener.onSuccess(response.body().payload);
                    }
                }
                else
                {
                    // Error handling matches generatePaymentQrCode: a "dialog" object becomes a
                    // notification dialog; otherwise the "message" or connection-lost text is
                    // shown as a toast.
                    if (response.errorBody() != null)
                    {
                        JSONObject errorData = ApiHandler.getJsonObject(response.errorBody());
                        if (errorData.optJSONObject("dialog") != null)
                        {
                            JSONObject dialogObj = errorData.optJSONObject("dialog");
                            if (dialogObj != null)
                            {
                                CustomDialog dialog = (new Convert<CustomDialog>()).fromJSON(dialogObj.toString(), CustomDialog.class);
                                if (dialog != null)
                                {
                                    ((BaseActivity) cxt).showNotificationDialog(dialog.title, dialog.message, dialog.image, dialog.gallery,
                                            dialog.positiveButton, dialog.neutralButton, dialog.negativeButton,
                                            (dialogInterface, which) -> dialogInterface.dismiss(),
                                            (dialogInterface, which) -> dialogInterface.dismiss(),
                                            (dialogInterface, which) -> dialogInterface.dismiss());
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    cxt,
                                    errorData.optString("message", cxt.getResources().getString(R.string.connection_lost)),
                                    Toast.LENGTH_LONG).show();
                        }


                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {
                ((BaseActivity) cxt).dismissProgress();
                // As with the QR code request, a failed transport is shown only as a toast and the
                // listener is not called.
                Toast.makeText(
                        cxt,
                        cxt.getResources().getString(R.string.connection_lost),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
