/*
 * Shows one line item of a pending order and lets the user pick replacement products for it, then
 * sends the swap to the server. onCreate unpacks the supplier, the line item and the order from
 * binder extras, and fills the header through populateUI. It then fills the ProductList picker,
 * either from products cached on the session user or by fetching the supplier and its articles.
 * Every change in the picker recomputes the displayed total. confirm checks the input and calls
 * changeProducts, which posts the replacement and closes the screen on success. Network retries go
 * through the inherited calls map, handler, runnableMap and attemptInterval.
 */
package com.braralin.www.begourmet.ui.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetailReplace;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.components.ProductList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OrderReplaceItem extends BaseActivity {
    Session session;
    /**
     * Starts as an empty Supplier, so it is non-null even without a "supplier" extra; getSupplier
     * overwrites it with the server's copy.
     */
    private Supplier supplier = new Supplier();
    private Supplier partner;
    private TextView tvTitle, tvExtraOptions, tvTotal, tvDetails, tvQuantity, tvOrderValue;
    private RelativeLayout btn_subtract, btn_add;
    private ProductList rl_product_list;
    /**
     * Articles offered in the picker; null until filled from the user's cached products or from a
     * GetOrganizationArticles response.
     */
    private List<Product> organizationProductList;
    private ArticleOrderRequestDetails articleOrderRequestDetail;
    private OrderRequest pendingOrder;
    /**
     * Kept as a Context so getSupplier can check, through an Activity cast, that the screen is not
     * finishing before showing a dialog.
     */
    private Context cxt = this;
    private Resources res;
    private AlertDialog alertDialog;
    private String searchValue;
    /**
     * Quantity of the line item when the screen opened; addBaseItemQuantity never raises the
     * quantity above it.
     */
    private int baseItemQuantity;
    protected ApplicationContext applicationContext;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_order_replace_item);
        applicationContext = (ApplicationContext) getApplicationContext();
        session = new Session(this);
        res = this.getResources();
        user = session.getUser();

        // Each extra is read only when its binder is an ObjectWrapperForBinder; a missing one
        // leaves the field at its default (empty supplier, null detail, null order).
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder genericBinder = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier");
            supplier = (Supplier) genericBinder.getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("articleOrderRequestDetail") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder genericBinder = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("articleOrderRequestDetail");
            articleOrderRequestDetail = (ArticleOrderRequestDetails) genericBinder.getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            ObjectWrapperForBinder genericBinder = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("orderRequest");
            pendingOrder = (OrderRequest) genericBinder.getData();
        }

        tvTitle = findViewById(R.id.tvTitle);
        tvExtraOptions = findViewById(R.id.tvExtraOptions);
        tvTotal = findViewById(R.id.tvTotal);
        tvDetails = findViewById(R.id.tvDetails);
        tvQuantity = findViewById(R.id.tvQuantity);
        tvOrderValue = findViewById(R.id.tvOrderValue);
        btn_subtract = findViewById(R.id.btn_subtract);
        btn_add = findViewById(R.id.btn_add);


        rl_product_list = findViewById(R.id.rl_product_list);

        // Only onChanged does work: any change to the chosen replacements refreshes the order
        // value shown in tvOrderValue.
        rl_product_list.onProductListChangedListener(new OnProductListChangedListener() {
            @Override
            public void onChangeProductList(List products) {

            }

            @Override
            public void onUpdateQuantity(int position, Float value) {

            }

            @Override
            public void onChanged() {
                computeTotal();
            }
        });
        // Runs before any products are loaded, so its computeTotal call sums whatever the picker
        // holds at that moment.
        populateUI();
        // Reuse the cached products when they belong to the order's supplier, otherwise load the supplier first
        if (supplier != null && supplier.organizationID != null && pendingOrder.organization != null && supplier.organizationID.equals(pendingOrder.organization.organizationID)) {
            // The cache is used only when it is non-empty and its first product belongs to the
            // same organization as the supplier; otherwise organizationProductList stays null and
            // populateSupplierDetails fetches by supplier id.
            if (user != null && user.products != null && user.products.size() > 0 && user.products.get(0).organization != null && user.products.get(0).organization.organizationID != null && user.products.get(0).organization.organizationID.equals(supplier.organizationID))
                organizationProductList = new Convert<Product>().cloneArray(user.products, Product[].class);
            populateSupplierDetails();
        } else {
            // Both branches read pendingOrder.organization, so the "orderRequest" extra must be
            // present. This path fetches the supplier first, and getSupplier then loads its
            // products.
            getSupplier(pendingOrder.organization.organizationID);
        }
    }

    @Override
    protected void onPause() {
        if (applicationContext != null) applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the shared current activity only when it still points at this instance, so an
     * activity registered after this one keeps its registration.
     */
    private void clearReferences() {
        if (applicationContext != null) {
            Activity currActivity = applicationContext.getCurrentActivity();
            if (currActivity != null && this.equals(currActivity))
                applicationContext.setCurrentActivity(null);
        }
    }

    @Override
    public void onResume() {
        if (applicationContext != null) applicationContext.setCurrentActivity(this);
        super.onResume();
        session = new Session(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tests resultCode, not requestCode, against the ProductExtraOptions code and then assumes
        // data carries the detail binder. The returned detail is appended to the replacement list.
        if (resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()) {
            ObjectWrapperForBinder genericBinder = (ObjectWrapperForBinder) data.getExtras().getBinder("articleOrderRequestDetail");
            ArticleOrderRequestDetails articleOrderRequestDetail = (ArticleOrderRequestDetails) genericBinder.getData();
            rl_product_list.addProductList(articleOrderRequestDetail);
        }
    }

    /**
     * With a cached list, it shows that list at once and still refreshes it from the network using
     * the order's organization id. Without one, it fetches by the supplier's id. Both start at
     * attempt 0.
     */
    private void populateSupplierDetails() {
        if (supplier != null)
            rl_product_list.setSupplier(supplier);

        if (organizationProductList != null) {
            rl_product_list.setProducts(organizationProductList);
            getSupplierProducts(pendingOrder.organization.organizationID, 0);
        } else
            getSupplierProducts(supplier.organizationID, 0);
    }

    private void populateUI() {
        if (articleOrderRequestDetail != null) {
            // Captured before any button press, so it stays the fixed upper bound while the
            // quantity moves.
            baseItemQuantity = articleOrderRequestDetail.quantity;
            tvTitle.setText(articleOrderRequestDetail.article.title);
            tvTitle.setText(articleOrderRequestDetail.article.title);
            tvQuantity.setText(String.valueOf(articleOrderRequestDetail.quantity));
            String extraOptions = articleOrderRequestDetail.getExtraOptionsText();
            if (!extraOptions.equals("")) {
                tvExtraOptions.setVisibility(View.VISIBLE);
                tvExtraOptions.setText(extraOptions);
            } else {
                tvExtraOptions.setVisibility(View.GONE);
            }
            // Appends the currency code only when one exists; otherwise the text ends in a
            // trailing space.
            tvTotal.setText(articleOrderRequestDetail.total.toString() + " " + ((articleOrderRequestDetail.currency != null && articleOrderRequestDetail.currency.code != null) ? articleOrderRequestDetail.currency.code : ""));
            if (articleOrderRequestDetail.detail == null || articleOrderRequestDetail.detail.equals("")) {
                tvDetails.setVisibility(View.GONE);
            } else {
                tvDetails.setVisibility(View.VISIBLE);
                tvDetails.setText(String.format("Details: %s", articleOrderRequestDetail.detail));
            }

            btn_subtract.setOnClickListener(view -> {
                subtractBaseItemQuantity();
            });

            btn_add.setOnClickListener(view -> {
                addBaseItemQuantity();
            });

            computeTotal();
        }
    }

    /**
     * Raises the quantity by one only while it stays within the starting amount, then recomputes
     * the detail. For example, starting at 3: at 2 it becomes 3, at 3 it stays 3. The label is
     * refreshed either way.
     */
    private void addBaseItemQuantity() {
        if ((articleOrderRequestDetail.quantity +1) <= baseItemQuantity) {
            articleOrderRequestDetail.quantity++;
            articleOrderRequestDetail.compute();
        }
        tvQuantity.setText(articleOrderRequestDetail.quantity != null ? articleOrderRequestDetail.quantity.toString() : "0");
    }

    /**
     * Lowers the quantity by one, but never below zero: 1 becomes 0, and 0 stays 0. confirm later
     * rejects a zero quantity.
     */
    private void subtractBaseItemQuantity() {
        if ((articleOrderRequestDetail.quantity - 1) >= 0) {
            articleOrderRequestDetail.quantity--;
            articleOrderRequestDetail.compute();
        }
        tvQuantity.setText(articleOrderRequestDetail.quantity != null ? articleOrderRequestDetail.quantity.toString() : "0");
    }

    /**
     * Uses the supplier's article category entry point, or Pub_Restaurant when there is none. It
     * sends the partner id only if a partner is set, along with the current UTC time in seconds.
     * attemptNo grows by one on each scheduled retry.
     */
    private void getSupplierProducts(int organizationID, int attemptNo) {
        Call<List<Product>> call;
        call = new RetrofitClient().getClient(this).create(ProductClient.class).GetOrganizationArticles(
                ApiHandler.getBaseHeader(this), (supplier != null && supplier.articleCategoryEntryPoint != null) ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory(),
                null, (organizationID), (partner != null ? partner.organizationID : null), Util.dateAsUTC(new Date()).getTime() / 1000, null
        );
        // Cancel a still running request before starting a new one
        if (calls != null && calls.containsKey("GetSupplierProducts")) {
            Call<List<Product>> mCall = calls.get("GetSupplierProducts");
            if (!mCall.isCanceled()) mCall.cancel();
        }
        // Stored under a fixed key, so the next request for supplier products can cancel this one.
        calls.put("GetSupplierProducts", call);
        call.enqueue(new retrofit2.Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                setNetworkConnectivity(true);
                // An empty successful list changes nothing; a retry is scheduled only when there
                // is an error body.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    // Saved as the user's products, which onCreate later reuses as a cache when
                    // the organization matches. The cast assumes Retrofit returned an ArrayList.
                    session.setUserProducts((ArrayList<Product>) response.body());
                    organizationProductList = new Convert<Product>().cloneArray((ArrayList<Product>) response.body(), Product[].class);
                    rl_product_list.setProducts(organizationProductList);
                } else if (response.errorBody() != null) {
                    // A retry happens only for authenticated errors on calls that were not
                    // cancelled. The runnable is stored under a fixed key in runnableMap.
                    if (ApiHandler.isAuthenticated(ApiHandler.getJsonObject(response.errorBody()), OrderReplaceItem.this) && !call.isCanceled()) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getSupplierProducts(organizationID, attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // Cancelled calls, such as those replaced by a newer request, are ignored so they
                // don't schedule retries.
                if (!call.isCanceled()) {
                    if (t instanceof NoConnectivityException) {
                        setNetworkConnectivity(false);
                    }
                    // Only IOException failures are retried, after attemptInterval and under the
                    // same runnable key as the error-body retry; other throwables are dropped.
                    if (t instanceof IOException) {
                        handler.postDelayed(Util.setRunnable(runnableMap, "getSupplierProductsRunnable", new Runnable() {
                            @Override
                            public void run() {
                                getSupplierProducts(organizationID, attemptNo + 1);
                            }
                        }), attemptInterval);
                    }
                }
            }
        });
    }

    /**
     * A public void method taking a View, the signature Android requires for a layout onClick
     * handler, as confirm also has.
     */
    public void close(View view) {
        finish();
    }

    /**
     * Checks run in this order: authentication, then that a line item exists, then that its
     * quantity is positive, then that at least one replacement is chosen. Only the first failed
     * check shows a message.
     */
    public void confirm(View view) {
        if (!Util.isAuthenticated(this, null, true))
            return;

        if (articleOrderRequestDetail == null) {
            Toast.makeText(this, "Please, select a product to be replaced.", Toast.LENGTH_SHORT).show();
        }else if (articleOrderRequestDetail.quantity <= 0) {
            Toast.makeText(this, "You can change only a product with positive quantity.", Toast.LENGTH_SHORT).show();
        }else if (rl_product_list.getProductList() == null || rl_product_list.getProductList().size() == 0) {
            Toast.makeText(this, "Please, select at least one product to replace with.", Toast.LENGTH_SHORT).show();
        } else {
            changeProducts();
        }
    }

    /**
     * The payload holds the order id, the original line item with its possibly reduced quantity,
     * and the picker's replacement details. The screen closes only on a successful response with a
     * body.
     */
    private void changeProducts() {
        showProgress("", "Loading...");
        ArticleOrderRequestDetailReplace replace = new ArticleOrderRequestDetailReplace();
        replace.articleOrderRequestID = pendingOrder.articleOrderRequestID;
        replace.fromArticleOrderRequestDetail = articleOrderRequestDetail;
        replace.toArticleOrderRequestDetails = rl_product_list.getProductList();
        Call<BaseResponse> call;
        call = new RetrofitClient().getClient(this).create(ProductClient.class)
                .ReplaceArticleOrderRequestDetail(ApiHandler.getAuthorizeHeader(OrderReplaceItem.this), replace);
        call.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, OrderReplaceItem.this)) {
                        // Shows the server's "message" field when present; otherwise it falls back
                        // to the connection_lost text.
                        Toast.makeText(OrderReplaceItem.this, jObjError.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissProgress();
                Toast.makeText(OrderReplaceItem.this, R.string.connection_lost, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sums the totals of the chosen replacements and labels the sum with the supplier's currency
     * code, or with nothing when no currency is set.
     */
    private void computeTotal() {
        Float total = Util.sumArticleOrderRequestDetailsTotal(rl_product_list.getProductList());
        tvOrderValue.setVisibility(View.VISIBLE);
        tvOrderValue.setText(Util.formatValue(total) + " " + (supplier != null && supplier.currency != null ? supplier.currency.code : ""));
    }

    /**
     * On success it replaces supplier, passes it to the picker and loads its products from attempt
     * 0. On an error body it may show a retry dialog; a plain failure only shows a toast and does
     * not retry.
     */
    private void getSupplier(Integer organizationID) {
        Call<Supplier> call;
        call = new RetrofitClient().getClient(this).create(SupplierClient.class)
                .GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);

        call.enqueue(new retrofit2.Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, final Response<Supplier> response) {
                if (response.isSuccessful() && response.body() != null) {
                    supplier = response.body();
                    rl_product_list.setSupplier(supplier);
                    getSupplierProducts(supplier.organizationID, 0);
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    Bundle reasonBundle = new Bundle();
                    // The current supplier is wrapped in a bundle and passed to
                    // ApiHandler.isAuthenticated along with the error.
                    reasonBundle.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                    if (ApiHandler.isAuthenticated(jObjError, OrderReplaceItem.this, reasonBundle)) {
                        // Cancels any dialog from an earlier failed attempt, so repeated retries
                        // don't stack dialogs.
                        if(alertDialog!=null){
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(OrderReplaceItem.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                    getSupplier(organizationID);
                                })
                                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity) {
                            Activity activityContext = ((Activity) cxt);
                            // Shows the dialog only while the activity is not finishing, since
                            // Android cannot show a dialog for an activity that is being torn
                            // down.
                            if (activityContext != null && !activityContext.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                Toast.makeText(OrderReplaceItem.this, res.getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
            }
        });
    }
}
