/*
 * Shows a product picker for a pre-order and hands the chosen items back, either to the caller or
 * on to the OperationMode screen. onCreate reads the organization, department, supplier, partner,
 * products, earlier selection and order request from the intent extras. A missing supplier is
 * fetched by getSupplier, which calls getProducts on success; missing products are fetched by
 * getProducts using the supplier's category and organization. The ProductList component reports
 * quantity changes through updateQuantity, which drives the basket button and badge. confirm
 * either returns the selection as JSON or, when ticketOrder is set, starts OperationMode and
 * relays its result to this screen's caller in onActivityResult.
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

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.ArticleCategoryEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.OnProductListChangedListener;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.OperationMode;
import com.braralin.www.begourmet.ui.components.ProductList;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the loaded supplier, partner and products in fields so the network callbacks, retry
 * dialogs and confirm all read the latest values.
 */
public class PreOrder extends BaseActivity {

    private RelativeLayout btn_basket;
    private ProductList rl_product_list;
    private TextView tv_basket_count;

    /**
     * Stays null unless the intent carries a non-zero organizationID; getSupplier sends it, and
     * getProducts falls back to it when the supplier has no organizationID.
     */
    private Integer organizationID;
    /**
     * Used only to filter products, by its organizationID and its onlyRelatedArticles flag.
     */
    private Supplier department;
    private Supplier supplier;
    /**
     * Optional; its organizationID is sent as the tenant in getProducts, and it is forwarded to
     * OperationMode when present.
     */
    private Supplier partner;
    private List<Product> products;

    private User user;

    private Resources res;

    /**
     * One dialog shared by both request paths; an open one is canceled before a new one replaces
     * it.
     */
    private AlertDialog alertDialog;
    protected ApplicationContext applicationContext;

    private OrderRequest orderRequest;

    Session session;

    /**
     * Chooses the confirm path: false returns the selection to the caller, true continues to
     * OperationMode.
     */
    private boolean ticketOrder;

    /**
     * Held as a Context so the dialog code can check that it is an Activity that is not finishing
     * before showing anything.
     */
    private Context cxt = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_order);

        this.applicationContext = (ApplicationContext) getApplicationContext();

        this.session = new Session(this);
        res = getResources();

        this.btn_basket = findViewById(R.id.btn_basket);
        this.tv_basket_count = findViewById(R.id.tv_basket_count);

        this.rl_product_list = findViewById(R.id.rl_product_list);
        // Set before any supplier or products reach the list, so it lays them out unsplit and in
        // pre-order mode from the start.
        this.rl_product_list.splitByArticleType = false;
        this.rl_product_list.operationMode = OperationModeEnum.PreOrder.getOperationsMode();

        // Only quantity updates are acted on; the running total and the other two events are
        // ignored.
        this.rl_product_list.onProductListChangedListener(new OnProductListChangedListener() {
            @Override
            public void onUpdateQuantity(int quantity, Float total) {
                updateQuantity(quantity);
            }

            @Override
            public void onChangeProductList(List articleOrderRequestDetails) {}

            @Override
            public void onChanged() {}
        });

        // A zero or absent extra leaves organizationID null rather than 0.
        if(getIntent().getIntExtra("organizationID", 0) != 0){
            organizationID = getIntent().getIntExtra("organizationID", 0);
        }

        if(getIntent().getStringExtra("department") != null){
            department = new Convert<Supplier>().fromJSON(getIntent().getStringExtra("department"), Supplier.class);
        }

        if(getIntent().getStringExtra("supplier") != null){
            supplier = new Convert<Supplier>().fromJSON(getIntent().getStringExtra("supplier"), Supplier.class);
        }

        if(getIntent().getStringExtra("partner") != null){
            partner = new Convert<Supplier>().fromJSON(getIntent().getStringExtra("partner"), Supplier.class);
        }

        // Products arrive as an in-memory object behind a binder wrapper, not a serialized extra;
        // anything else under that key is ignored and the products are fetched instead.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("products") instanceof ObjectWrapperForBinder){
            products  = (List<Product>) ((ObjectWrapperForBinder)getIntent().getExtras().getBinder("products")).getData();
            // The onlyRelatedArticles flag falls back to false when any link of
            // department.properties.reservation.properties is null.
            if(department != null){
                products = Util.filterProducts((ArrayList<Product>) products, department.organizationID, department.properties != null && department.properties.reservation != null && department.properties.reservation.properties != null && department.properties.reservation.properties.onlyRelatedArticles != null ? department.properties.reservation.properties.onlyRelatedArticles : false);
            }
        }

        if(getIntent().getStringExtra("productList") != null){
            // An earlier selection, given as a JSON array, is restored into the list before the
            // products load.
            this.rl_product_list.setProductList(new Convert<ArticleOrderRequestDetails>().fromJsonToArray(getIntent().getStringExtra("productList"), ArticleOrderRequestDetails[].class));
        }

        if (getIntent().getStringExtra("orderRequest") != null) {
            orderRequest = new Convert<OrderRequest>().fromJSON(getIntent().getStringExtra("orderRequest"), OrderRequest.class);
        }

        ticketOrder = getIntent().getBooleanExtra("ticketOrder", false);

        // Without a supplier, getSupplier fetches it and then requests products itself once it
        // succeeds.
        if(supplier != null){
            this.rl_product_list.setSupplier(supplier);
        }else{
            getSupplier();
        }

        if(partner != null){
            this.rl_product_list.partner = partner;
        }

        // Products passed in are used as given; otherwise getProducts loads them with the supplier
        // if already known, or else with the intent's organizationID.
        if(products != null) {
            this.rl_product_list.setProducts(products);
        }else{
            getProducts();
        }

    }

    @Override
    protected void onPause() {
        if (this.applicationContext != null) {
            this.applicationContext.setCurrentActivity(this);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the shared current activity only while it still points at this screen, so a screen
     * registered later is left in place.
     */
    private void clearReferences() {
        if (this.applicationContext != null) {
            Activity currentActivity = this.applicationContext.getCurrentActivity();

            if (currentActivity != null && this.equals(currentActivity))
                this.applicationContext.setCurrentActivity(null);
        }
    }

    @Override
    public void onResume() {
        if (this.applicationContext != null) {
            this.applicationContext.setCurrentActivity(this);
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch is chosen by resultCode. When OperationMode reports back, this screen passes
        // the result on to its own caller with the PreOrder code and its starting intent, then
        // closes.
        if(resultCode == ActivityRequestCode.OperationMode.getActivityRequestCode()){
            Intent intent = getIntent();
            setResult(ActivityRequestCode.PreOrder.getActivityRequestCode(), intent);
            finish();
        }else if(resultCode == ActivityRequestCode.ProductExtraOptions.getActivityRequestCode()){
            // A product configured on the extra-options screen comes back inside a binder wrapper
            // and is added to the current selection.
            ArticleOrderRequestDetails articleOrderRequestDetail = (ArticleOrderRequestDetails) ((ObjectWrapperForBinder)data.getExtras().getBinder("articleOrderRequestDetail")).getData();
            this.rl_product_list.addProductList(articleOrderRequestDetail);
        }
    }

    /**
     * Example: quantity 1 with a hidden badge shows the button and the badge with text 1; quantity
     * 3 afterwards only changes the text; quantity 0 hides both and empties the text. A negative
     * value hides the button but leaves the badge as it was.
     */
    public void updateQuantity(int quantity) {
        if(quantity > 0){
            btn_basket.setVisibility(View.VISIBLE);
        }else{
            btn_basket.setVisibility(View.GONE);
        }

        if(quantity > 0 && tv_basket_count.getVisibility() == View.VISIBLE){ // next element, already visible
            tv_basket_count.setText(String.valueOf(quantity));
        } else if (quantity > 0 && tv_basket_count.getVisibility() == View.GONE){ // first element and not visible
            tv_basket_count.setVisibility(View.VISIBLE);
            tv_basket_count.setText(String.valueOf(quantity));
        } else if (quantity == 0){ // last element
            tv_basket_count.setVisibility(View.GONE);
            tv_basket_count.setText("");
        }
    }

    private void getSupplier() {
        RetrofitClient retrofitClient = new RetrofitClient();
        SupplierClient supplierClient = retrofitClient.getClient(this).create(SupplierClient.class);
        // Sends the base header, while getProducts sends the authorize header.
        Map<String, String> header = ApiHandler.getBaseHeader(this);

        // organizationID may be null here when the intent carried none.
        supplierClient.GetSupplierDetails(header, organizationID).enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, retrofit2.Response<Supplier> response) {
                // A failure without an error body ends silently with no dialog or retry. A
                // dialog is shown only when isAuthenticated accepts the error; the
                // supplier bundle passed along carries the possibly null current supplier.
                if (!response.isSuccessful() || response.body() == null) {
                    if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Bundle params = new Bundle();
                        params.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                        if (ApiHandler.isAuthenticated(jsonObject, PreOrder.this, params)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(PreOrder.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        getSupplier();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            // A dialog on a finishing activity cannot be shown, so it appears only
                            // while this screen is still alive.
                            if (cxt instanceof Activity) {
                                Activity activity = (Activity) cxt;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                    return;
                }

                // The stored supplier is handed to the list and then supplies the category and
                // organization for getProducts.
                supplier = response.body();
                rl_product_list.setSupplier(supplier);
                getProducts();
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                // Network errors go to showFailure with a retry action that repeats this same
                // request.
                showFailure(t, () -> getSupplier());
            }
        });

    }

    private void getProducts() {
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(this).create(ProductClient.class);

        Map<String, String> header = ApiHandler.getAuthorizeHeader(this);

        // Falls back to the Pub_Restaurant category and to the intent's organizationID when the
        // supplier or its fields are missing; this local organizationID hides the field of the
        // same name.
        Integer articleCategoryEntryPoint = (supplier != null && supplier.articleCategoryEntryPoint != null) ? supplier.articleCategoryEntryPoint : ArticleCategoryEnum.Pub_Restaurant.getArticleCategory();
        Integer organizationID = (supplier != null && supplier.organizationID != null) ? supplier.organizationID : this.organizationID;
        Integer tenantID = partner != null ? partner.organizationID : null;
        // Whole seconds from the Date returned by Util.dateAsUTC: its milliseconds are divided by
        // 1000 and truncated, so 5,999 ms becomes 5.
        Long serviceDate = Util.dateAsUTC(new Date()).getTime() / 1000;

        productClient.GetOrganizationArticles(header, articleCategoryEntryPoint, null, organizationID, tenantID, serviceDate, OperationModeEnum.PreOrder.getOperationsMode()).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                // A successful but empty list falls to the else branch, where there is no error
                // body, so the list keeps what it had and no dialog appears.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    products = response.body();

                    if(department != null){
                        // Fetched products are filtered by department the same way as products
                        // passed in through the intent.
                        products = Util.filterProducts(products, department.organizationID, department.properties != null && department.properties.reservation != null && department.properties.reservation.properties != null && department.properties.reservation.properties.onlyRelatedArticles != null ? department.properties.reservation.properties.onlyRelatedArticles : false);
                    }

                    rl_product_list.setProducts(products);
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Bundle params = new Bundle();
                        params.putBinder("supplier", new ObjectWrapperForBinder(supplier));
                        // isAuthenticated receives the error JSON and a bundle holding the current
                        // supplier; the retry dialog is built only when it returns true.
                        if (ApiHandler.isAuthenticated(jsonObject, PreOrder.this, params)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(PreOrder.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Try again repeats only the product request; the supplier
                                        // is not fetched again.
                                        getProducts();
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
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // Network errors go to showFailure with a retry action that repeats the product
                // request.
                showFailure(t, () -> getProducts());
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    public void confirm(View view) {
        if(!ticketOrder){
            Intent intent = getIntent();
            // Returns the starting intent, so the caller gets its own extras back with productList
            // set to the JSON of the current selection.
            intent.putExtra("productList", new Convert().toJSONElement(rl_product_list.getProductList()));
            setResult(ActivityRequestCode.PreOrder.getActivityRequestCode(), intent);
            finish();
        }else{
            // Continues to OperationMode, which reports back through onActivityResult; CLEAR_TOP
            // closes any screens above an OperationMode already in the back stack.
            Intent intent = new Intent(getApplicationContext(), OperationMode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle params = new Bundle();
            params.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            if(partner != null){
                params.putBinder("partner", new ObjectWrapperForBinder(partner));
            }
            // orderRequest is null when the intent had none, and is wrapped as it is.
            params.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));

            // With a null or empty selection nothing starts and this screen stays open.
            if(rl_product_list.getProductList() != null && rl_product_list.getProductList().size() > 0) {
                params.putBinder("productList", new ObjectWrapperForBinder(rl_product_list.getProductList()));
                intent.putExtras(params);
                startActivityForResult(intent, ActivityRequestCode.OperationMode.getActivityRequestCode());
            }
        }
    }
}
