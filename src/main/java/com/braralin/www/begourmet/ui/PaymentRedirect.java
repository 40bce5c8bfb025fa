/*
 * Asks the backend to initialize a payment with a processor for one order, then shows the
 * processor's checkout page in a WebView and finishes with a result once that page navigates to
 * the processor's return URL. onCreate reads the supplier, optional partner, order ID, card
 * enrolment flag and card ID from the intent and calls GetPaymentDetails. Its success stores the
 * reply in paymentProcessorInitializeResponse and calls getProviderCheckoutPage, which either
 * loads the reply's URL directly or calls postDataToCheckoutPage to post the reply's fields and
 * render the returned HTML. That stored reply must exist before any checkout or page callback
 * runs, and one shared alertDialog is cancelled before each new error dialog replaces it.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeRequest;
import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.HttpBodyTypeEnum;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements OnCustomActivityListener, but every callback of that interface is left empty here, so
 * the activity only takes part in the current-activity tracking done in onResume and
 * clearReferences.
 */
public class PaymentRedirect extends AppCompatActivity implements OnCustomActivityListener {
    protected ApplicationContext applicationContext;
    Resources res;
    private AlertDialog alertDialog;
    public String redirectURL;
    private Session _session;
    private Supplier _supplier;
    private Supplier _partner;
    User user;
    /**
     * The processor reply from GetPaymentDetails; it is null until that call succeeds, and
     * getProviderCheckoutPage, postDataToCheckoutPage and the WebView's onPageStarted all read it.
     */
    PaymentProcessorInitializeResponse<Map<String, Object>> paymentProcessorInitializeResponse;
    /**
     * Sent as enrollCard in the initialize request; it is false when the intent has no such extra.
     */
    Boolean enrollCard;
    /**
     * Passed through unchanged as cardID in the initialize request and may be null.
     */
    private String cardID;
    /**
     * Always this activity, as no shown code reassigns it, so the instanceof Activity checks in
     * the callbacks succeed and only the isFinishing test decides whether a dialog shows.
     */
    private Context cxt = this;
    /**
     * Headers for the checkout request: an empty map unless the processor reply supplies its own
     * headers.
     */
    private Map<String, String> webViewHeaders;
    public static String extractUrl(String input)
    {
        List<String> result = new ArrayList<>();
        String REGEX = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find())
        {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result.size() > 0 ? result.get(0) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_payment_redirect);
        _session = new Session(this);
        user = _session.getUser();
        res = getResources();

        // The supplier arrives wrapped in a binder extra and must be present, because
        // GetPaymentDetails reads its payment gateway ID and onPageStarted reads its organization
        // ID.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier");
            _supplier = (Supplier) wrapper.getData();
        }

        // The partner is optional; when it is absent, _partner stays null and null is passed as
        // the partner organization when the product list is cleared.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("partner") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("partner");
            _partner = (Supplier) wrapper.getData();
        }

        String articleOrderId = getIntent().getStringExtra("articleOrderID");
        enrollCard = getIntent().getBooleanExtra("enrollCard" , false);
        cardID = getIntent().getStringExtra("cardID");
        // Starts the request chain. Nothing is shown in the WebView until the initialize call and,
        // for non-GET methods, the checkout post have both returned.
        GetPaymentDetails(articleOrderId, enrollCard);
    }


    @Override
    protected void onResume() {
        // Registers this activity as the application's current one before the superclass resume
        // runs.
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    //Called when this activity is no longer in the foreground.
    @Override
    protected void onPause() {
        // Registration stays on this activity while it is paused; only clearReferences removes it.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the registration only if it still points at this activity, so a newer activity that
     * registered itself meanwhile keeps its slot.
     */
    private void clearReferences(){
        if(this.equals(applicationContext.getCurrentActivity()))
        {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    /**
     * response is either a URL to load (isReponseUrl true) or an HTML document to render with
     * originUrl as its base URL. A null response, for example from a failed body read, returns
     * without touching the WebView.
     */
    public void generateRedirect(String response, boolean isReponseUrl, String originUrl) {

        if(response == null)
            return;

        final WebView webView = findViewById(R.id.myWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Third-party cookie control exists only from API 21, so older devices keep the WebView's
        // default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().setAcceptCookie(true);

        if(isReponseUrl){
            webView.loadUrl(response);
        }else {
            // Using the checkout request's URL as base lets relative links, scripts and form
            // actions in the returned HTML resolve against the processor's host instead of a blank
            // origin.
            webView.loadDataWithBaseURL(originUrl, response, "text/html", "UTF-8", null);
        }

        // Only page starts are watched; request interception defers to the default behaviour, so
        // every request still goes to the network.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The processor redirecting to the return URL marks the payment as done
                if(url.startsWith(paymentProcessorInitializeResponse.returnURL)) {
                    // Calls clearProductList with the supplier's organization ID and the partner's
                    // ID or null, then returns the original intent under the PaymentRedirect
                    // request code as the result code and closes the activity.
                    _session.clearProductList(_supplier.organizationID, _partner != null ? _partner.organizationID : null);
                    Intent intent = getIntent();
                    setResult(ActivityRequestCode.PaymentRedirect.getActivityRequestCode(), intent);
                    finish();
                }

            }
        });

        // Forces software rendering for this WebView instead of a hardware layer.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

    }



    /**
     * Builds its own Retrofit client on the ApiURL resource with a Gson converter and sends the
     * authorization headers from ApiHandler. _supplier and its paymentSettings.paymentGateway must
     * be non-null, since the gateway ID is read unconditionally.
     */
    public void GetPaymentDetails(String articleOrderID , Boolean enrollCard )
    {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        PaymentProcessorInitializeRequest paymentProcessorInitialize = new PaymentProcessorInitializeRequest();
        paymentProcessorInitialize.articleOrderID = articleOrderID;
        paymentProcessorInitialize.enrollCard = enrollCard;
        paymentProcessorInitialize.paymentGatewayID = _supplier.paymentSettings.paymentGateway.paymentGatewayID;
        paymentProcessorInitialize.cardID = cardID;
        final ProductClient client = retrofit.create(ProductClient.class);
        new Gson().toJson(paymentProcessorInitialize);
        Call<PaymentProcessorInitializeResponse<Map<String, Object>>> call = client.PaymentProcessorInitialize(headers,paymentProcessorInitialize);
        call.enqueue(new Callback<PaymentProcessorInitializeResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<PaymentProcessorInitializeResponse<Map<String, Object>>> call, Response<PaymentProcessorInitializeResponse<Map<String, Object>>> response) {

                // Success needs both a 2xx status and a parsed body; a 2xx reply whose body failed
                // to parse falls to the error branch and, having no error body, does nothing.
                if (response.body() != null && response.isSuccessful()) {
                    paymentProcessorInitializeResponse = response.body();
                    getProviderCheckoutPage();


                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    // An error dialog appears only when ApiHandler.isAuthenticated accepts the
                    // error JSON. Its message is the JSON "message" field, or the connection-lost
                    // text when that field is missing.
                    if (ApiHandler.isAuthenticated(jsonObject, cxt)) {
                        final Activity _cxt = cxt instanceof Activity ? (Activity) cxt : null;
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(cxt)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    // Try again repeats the initialize call with the same order ID
                                    // and enrolment flag, and close only dismisses the dialog,
                                    // leaving the activity open on an empty WebView.
                                    GetPaymentDetails(articleOrderID, enrollCard);
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // A dialog may not be attached to an activity that is finishing, so it is
                        // built but not shown in that case.
                        if(_cxt != null && !_cxt.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentProcessorInitializeResponse<Map<String, Object>>> call, Throwable t) {
                // A lack of connectivity only shows a short toast, with no retry; any other
                // failure gets the retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(PaymentRedirect.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(cxt)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("Could not make redirection to the payment processor!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                GetPaymentDetails(articleOrderID, enrollCard);
                            })
                            .setNegativeButton(R.string.close, (dialog, id) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    final Activity _cxt = cxt instanceof Activity ? (Activity) cxt : null;
                    if(_cxt != null && !_cxt.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    public void getProviderCheckoutPage() {
        // The comparison is exact and case-sensitive: only "GET" loads the URL directly, while
        // null, "get" or any other method goes through postDataToCheckoutPage.
        if (this.paymentProcessorInitializeResponse.methodType != null && this.paymentProcessorInitializeResponse.methodType.equals("GET")) {
            generateRedirect(this.paymentProcessorInitializeResponse.url, true, null);
        } else {
            postDataToCheckoutPage();
        }
    }

    /**
     * Uses the shared client from RetrofitClient.getClient instead of the ApiURL client, since the
     * target is the processor's own URL from the reply. It can be called again from the retry
     * button because it reads only the stored reply.
     */
    public void postDataToCheckoutPage() {
        ProductClient client;
        new RetrofitClient();
        client = RetrofitClient.getClient(cxt).create(ProductClient.class);
        webViewHeaders = new HashMap<>();
        // The processor's headers replace the empty map wholesale and are sent with the checkout
        // request only; they are not passed to the WebView.
        if(this.paymentProcessorInitializeResponse.headers != null){
            webViewHeaders = this.paymentProcessorInitializeResponse.headers;
        }

        Call<ResponseBody> call;
        // The reply's bodyType picks the encoding: the form-url-encoded value sends the fields as
        // form fields, the JSON value sends them as one JSON object, and any other value, null
        // included, sends a multipart form.
        if(this.paymentProcessorInitializeResponse.bodyType != null && this.paymentProcessorInitializeResponse.bodyType.equals(HttpBodyTypeEnum.FormUrlEncoded.getHttpBodyType())) {
            call = client.getPaymentCheckout(webViewHeaders, this.paymentProcessorInitializeResponse.url , this.paymentProcessorInitializeResponse.fields);
        } else {
            if(this.paymentProcessorInitializeResponse.bodyType != null && this.paymentProcessorInitializeResponse.bodyType.equals(HttpBodyTypeEnum.Json.getHttpBodyType())) {
                Gson gson = new Gson();
                JsonElement jsonElement = gson.toJsonTree(this.paymentProcessorInitializeResponse.fields);
                // fields must be a non-null map here, since Gson turns it into a JSON object,
                // while a null map would become a JSON null that getAsJsonObject rejects.
                JsonObject convertedObject = jsonElement.getAsJsonObject();
                call = client.getPaymentCheckout(webViewHeaders, this.paymentProcessorInitializeResponse.url , convertedObject );
            } else {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // Each value becomes text through String.valueOf, so fields {"amount": 10, "ref":
                // "A1"} give the parts amount="10" and ref="A1". A null fields map is not accepted
                // by this loop.
                for (Map.Entry<String, Object> map : this.paymentProcessorInitializeResponse.fields.entrySet()) {
                    builder.addFormDataPart(map.getKey(), String.valueOf(map.getValue()));
                }

                MultipartBody requestBody = builder.build();

                call = client.getPaymentCheckout(webViewHeaders, this.paymentProcessorInitializeResponse.url , requestBody );
            }
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only a successful response with a body loads the checkout page. An error body is
                // read, any open dialog is cancelled and, when authenticated, an error dialog is
                // shown with a retry.
                if (response.body() != null && response.isSuccessful()) {
                    String body = null;
                    try {
                        // The body can be read only once; if reading fails, body stays null and
                        // generateRedirect returns without loading anything.
                        body = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The raw response's request URL is the one that produced this HTML, and it
                    // becomes the base URL for rendering it.
                    generateRedirect(body, false, response.raw().request().url().toString());

                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    if (ApiHandler.isAuthenticated(jsonObject, cxt)) {
                        alertDialog = new AlertDialog.Builder(cxt)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("Could not make redirection to the payment processor!")
                                .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                    dialog.cancel();
                                    // Try again re-posts the same stored fields without a new
                                    // initialize call.
                                    postDataToCheckoutPage();
                                })
                                .setNegativeButton(R.string.close, (dialog, id) -> {
                                    dialog.cancel();
                                    // Unlike the initialize error dialog, closing here finishes
                                    // the activity, so the caller receives no PaymentRedirect
                                    // result.
                                    finish();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        final Activity _cxt = cxt instanceof Activity ? (Activity) cxt : null;
                        if(_cxt != null && !_cxt.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Every failure gets a dialog here, and its single button closes the activity. A
                // lack of connectivity is reported as a lost connection.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                alertDialog = new AlertDialog.Builder(cxt)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(t instanceof NoConnectivityException ? res.getString(R.string.connection_lost) : "Could not make redirection to the payment processor!")
                        .setPositiveButton(R.string.close, (dialog, id) -> {
                            dialog.cancel();
                            finish();
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                final Activity _cxt = cxt instanceof Activity ? (Activity) cxt : null;
                if(_cxt != null && !_cxt.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * The listener callbacks from here to the end do nothing in this activity; order,
     * notification, QR code and dialog events it receives are ignored.
     */
    @Override
    public void orderClosed(int orderId) {

    }

    @Override
    public void onIntentClose(JSONObject payload) {

    }

    @Override
    public void onRefreshQrCode(QRCode qrCode) {

    }

    @Override
    public void onSilentRefresh(UserNotification userNotification) {

    }

    @Override
    public void onPushSilentNotification(UserNotification userNotification) {

    }

    @Override
    public void onPushBannerNotification(UserNotification userNotification) {

    }

    @Override
    public void onPushPopupNotification(UserNotification userNotification) {

    }

    @Override
    public void onHardReload() {

    }

    @Override
    public void showDialog(CustomDialog customDialog) {

    }
}
