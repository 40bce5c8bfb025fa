/*
 * Lets the user enter a discount amount and pick whether it is a percent or a fixed value, then
 * applies it to a whole order or to one order line. onCreate reads the target IDs, an optional
 * existing discount sent as JSON, and optional order or line objects passed as binder extras. The
 * discountType field is shared: the incoming discount sets it, the picker changes it, and
 * confirmDiscount uses it both to check the amount and to build the request. On confirm, the
 * discount is either sent to the server, which closes the screen on success and offers a retry
 * dialog on error, or written into the passed object and returned as the activity result.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Discount;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.DiscountValueType;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Rabat extends BaseActivity {


    private RelativeLayout btnClose;
    private RelativeLayout btnOk;
    private EditText et_discount_value;
    private TextView tv_discount_type;
    /**
     * IDs arrive as strings and are later parsed with Integer.valueOf, so any ID that reaches a
     * server call must be numeric.
     */
    private String articleOrderRequestID;
    private String articleOrderRequestDetailID;
    private String organizationID;
    private OrderRequest articleOrderRequest;
    private ArticleOrderRequestDetails articleOrderRequestDetail;
    private Resources res;
    private Discount discount;
    private String type;
    /**
     * Holds the single error dialog on screen; each new error cancels the previous one before
     * replacing it.
     */
    private AlertDialog alertDialog;
    private MyOptionsPickerView discountTypePicker;
    /**
     * Picker options in index order; the index the picker reports is looked up in this list.
     */
    private ArrayList<String> discountTypes = new ArrayList<>();
    /**
     * Starts as the percent code, so with no incoming discount the 100 limit applies until the
     * user picks another type.
     */
    private String discountType = DiscountValueTypeEnum.Percent.getDiscountValueType();
    protected ApplicationContext applicationContext;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        applicationContext = (ApplicationContext)getApplicationContext();

        setContentView(R.layout.activity_product_rabat);


        res = getResources();

        btnClose = (RelativeLayout) findViewById(R.id.btnClose);
        btnOk = (RelativeLayout) findViewById(R.id.btnOk);

        et_discount_value = (EditText) findViewById(R.id.et_discount_value);
        tv_discount_type = (TextView) findViewById(R.id.tv_discount_type);


        btnClose.setOnClickListener((v) -> {
            finish();
        });

        articleOrderRequestID = getIntent().getStringExtra("articleOrderRequestID");
        articleOrderRequestDetailID = getIntent().getStringExtra("articleOrderRequestDetailID");
        organizationID = getIntent().getStringExtra("organizationID");

        type = getIntent().getStringExtra("type");
        // The discount extra is optional; without it the field stays empty and the type keeps its
        // percent default.
        if(getIntent().getStringExtra("discount") != null) {
            discount = new Convert<Discount>().fromJSON(getIntent().getStringExtra("discount"), Discount.class);
        }

        if(discount != null)
        {
            // A discount with no valueType falls back to percent; e.g. value 10 with no type shows
            // "10" and the percent code.
            discountType = discount.valueType != null ?discount.valueType.code :  DiscountValueTypeEnum.Percent.getDiscountValueType();
            // A null value shows as an empty field, which confirmDiscount later treats as "0".
            et_discount_value.setText(String.format("%s", discount.value != null ? discount.value : ""));
            tv_discount_type.setText(String.format("%s", discountType));
        }

        // instanceof is false for a missing binder as well as a foreign one, so either case leaves
        // articleOrderRequest null and it is skipped when confirming.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("articleOrderRequest") instanceof ObjectWrapperForBinder)
        {
            ObjectWrapperForBinder data = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("articleOrderRequest");
            articleOrderRequest = (OrderRequest) data.getData();
        }
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("articleOrderRequestDetail") instanceof ObjectWrapperForBinder)
        {
            ObjectWrapperForBinder data = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("articleOrderRequestDetail");
            articleOrderRequestDetail = (ArticleOrderRequestDetails) data.getData();
        }

        btnOk.setOnClickListener((v) -> {
            confirmDiscount(v);
        });

    }

    @Override
    protected void onResume() {

        applicationContext = (ApplicationContext)getApplicationContext();
        super.onResume();
    }

    @Override
    protected void onPause() {

        applicationContext = (ApplicationContext)getApplicationContext();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the application object stops pointing at this activity
        // while it is being torn down.
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's current-activity reference only when it still points here, so a
     * newer activity that has registered itself is left in place.
     */
    private void clearReferences(){
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            this.finish();
        }
    }
    private void confirmDiscount(View v)
    {
        String discountValue = et_discount_value.getText().toString();

        if(discountValue == null) {
            Toast.makeText(this, "Fill in the discount value.", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(discountValue.equals("")) {
            // A blank field counts as zero, so confirming without typing sets a zero discount
            // rather than showing an error.
            discountValue = "0";
        }

        // The limit applies only to the percent type, so a fixed-value discount may exceed 100.
        // Non-numeric text makes
        // Float.valueOf throw NumberFormatException.
        if(DiscountValueTypeEnum.Percent.getDiscountValueType().equals(discountType) && Float.valueOf(discountValue) > 100) {
            Toast.makeText(this, "Discount cannot be greater than 100", Toast.LENGTH_SHORT).show();
            return;
        }

        // The branches are tried in a fixed order: order ID with type "discount", then line ID,
        // then the passed order object, then the passed line object; e.g. with both IDs set but
        // type "item", the line branch runs.
        if(articleOrderRequestID != null && !articleOrderRequestID.equals("") && type.equals("discount")) {
            addDiscountCheck(discountValue, articleOrderRequestID, organizationID);
        }

        else if(articleOrderRequestDetailID != null && !articleOrderRequestDetailID.equals("")) {
            addDiscountProduct(discountValue, articleOrderRequestDetailID);
        }
        else if(articleOrderRequest != null) {
            // Any existing discount on the passed object is replaced; both arguments of
            // DiscountValueType get the same type code.
            articleOrderRequest.discount = new Discount();
            articleOrderRequest.discount.value = Float.valueOf(discountValue);
            articleOrderRequest.discount.valueType = new DiscountValueType(discountType,discountType);
            Intent data = getIntent();
            // The result code is the Rabat request code rather than RESULT_OK, and the data is
            // this activity's own launching intent.
            setResult(ActivityRequestCode.Rabat.getActivityRequestCode(), data);
            finish();
        }
        else if(articleOrderRequestDetail != null) {
            articleOrderRequestDetail.discount = new Discount();
            articleOrderRequestDetail.discount.value = Float.valueOf(discountValue);
            articleOrderRequestDetail.discount.valueType = new DiscountValueType(discountType,discountType);
            Intent data = getIntent();
            setResult(ActivityRequestCode.Rabat.getActivityRequestCode(), data);
            finish();
        }
    }
    /**
     * Builds a new Retrofit client for each call from the ApiURL string and Gson, adds the
     * authorization headers, and sends a line carrying only its ID and the new discount through
     * ManageArticle; on success the screen closes, on error a dialog offers to repeat the call.
     */
    public void addDiscountProduct(String discountValue, String articleOrderRequestDetailID) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String,String> map = ApiHandler.getAuthorizeHeader(Rabat.this);

        final ProductClient apiInterface = retrofit.create(ProductClient.class);

        ArticleOrderRequestDetails articleOrderRequestDetails = new ArticleOrderRequestDetails();
        // Throws NumberFormatException if the line ID is not a whole number, before any request is
        // made.
        articleOrderRequestDetails.articleOrderRequestDetailID = Integer.valueOf(articleOrderRequestDetailID);
        articleOrderRequestDetails.discount =new Discount();
        articleOrderRequestDetails.discount.value = Float.valueOf(discountValue);
        articleOrderRequestDetails.discount.valueType = new DiscountValueType(discountType,discountType);
        articleOrderRequestDetails.notify = true;

        Call<BaseResponse<OrderRequest>> serverResponseCall = apiInterface.ManageArticle(map, articleOrderRequestDetails);


        serverResponseCall.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                // Success needs both a parsed body and a 2xx status; a 2xx reply with an empty
                // body falls through to the error branch.
                if (response.body() != null && response.isSuccessful()) {

                    finish();
                } else if (response.errorBody() != null) {
                    org.json.JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog is built only when isAuthenticated returns true for the error
                    // body; otherwise this callback shows nothing.
                    boolean isAuth = ApiHandler.isAuthenticated(jsonObject, Rabat.this);
                    if(isAuth)
                    {
                        // Cancelling first keeps at most one error dialog visible when errors
                        // repeat.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        // The message is the server's "message" field, or the connection-lost text
                        // when the error body has none.
                        alertDialog = new AlertDialog.Builder(Rabat.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) -> {
                                            dialog.cancel();
                                            // Retry calls the whole method again with the same
                                            // captured values, so a new client and a new request
                                            // are built.
                                            addDiscountProduct( discountValue,  articleOrderRequestDetailID);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) -> {
                                            // Close only dismisses the dialog; the activity stays
                                            // open so the user can edit the value and confirm
                                            // again.
                                            dialog.cancel();
                                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                        alertDialog.show();
                    }
                }

            }



            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {


                // Only I/O failures such as a lost connection show the retry dialog; other
                // failures show nothing.
                if (t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(Rabat.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                        addDiscountProduct( discountValue,  articleOrderRequestDetailID);
                                    })
                            .setNegativeButton(R.string.close,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    alertDialog.show();
                }
            }
        });
    }
    /**
     * Same flow as addDiscountProduct but for the whole order: sends the order ID, the discount
     * and the organization ID through UpdateOrder.
     */
    public void addDiscountCheck(String discountValue, String articleOrderRequestID ,String organizationID ) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String,String> map = ApiHandler.getAuthorizeHeader(Rabat.this);

        final ProductClient apiInterface = retrofit.create(ProductClient.class);

        OrderRequest articleOrderRequest = new OrderRequest();
        articleOrderRequest.articleOrderRequestID = Integer.valueOf(articleOrderRequestID);
        articleOrderRequest.discount = new Discount();
        articleOrderRequest.discount.value = Float.valueOf(discountValue);
        articleOrderRequest.discount.valueType = new DiscountValueType(discountType,discountType);
        articleOrderRequest.organization = new Supplier();
        // The organization ID is parsed here too, so a non-numeric or null value throws before the
        // request is sent.
        articleOrderRequest.organization.organizationID = Integer.valueOf(organizationID);
        articleOrderRequest.notify = true;

        Call<BaseResponse<OrderRequest>> serverResponseCall = apiInterface.UpdateOrder(map, articleOrderRequest);


        serverResponseCall.enqueue(new Callback<BaseResponse<OrderRequest>>() {
            @Override
            public void onResponse(Call<BaseResponse<OrderRequest>> call, Response<BaseResponse<OrderRequest>> response) {

                if (response.body() != null && response.isSuccessful()) {

                    finish();
                } else if (response.errorBody() != null) {
                    org.json.JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    boolean isAuth = ApiHandler.isAuthenticated(jsonObject, Rabat.this);
                    if(isAuth)
                    {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(Rabat.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain,
                                        (dialog, which) -> {
                                            dialog.cancel();
                                            // Retries with the same order ID, organization ID and
                                            // discount value captured when the call was first
                                            // made.
                                            addDiscountCheck( discountValue,  articleOrderRequestID,  organizationID);
                                        })
                                .setNegativeButton(R.string.close,
                                        (dialog, which) -> {
                                            dialog.cancel();
                                        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                        alertDialog.show();
                    }
                }

            }



            @Override
            public void onFailure(Call<BaseResponse<OrderRequest>> call, Throwable t) {


                if (t instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(Rabat.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                        addDiscountCheck( discountValue,  articleOrderRequestID,  organizationID);
                                    })
                            .setNegativeButton(R.string.close,
                                    (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    alertDialog.show();
                }
            }
        });
    }
    /**
     * Builds the picker on first use and reuses that instance on later calls.
     */
    public void showDiscountTypeDialog(View v){
        if (discountTypePicker == null) {
            initDicountType();
        }
        discountTypePicker.show();
    }

    private void initDicountType(){

        // Two options, percent at index 0 and value at index 1, in the same order the listener
        // relies on.
        discountTypes = new ArrayList<>();

        discountTypes.add(DiscountValueTypeEnum.Percent.getDiscountValueType());
        discountTypes.add(DiscountValueTypeEnum.Value.getDiscountValueType());


        discountTypePicker = new MyOptionsPickerView<>(this);
        discountTypePicker.setPicker(discountTypes);
        discountTypePicker.setTitle("Discount");
        discountTypePicker.setCyclic(false);
        // The picker always opens on index 0 (percent), whatever type is currently shown.
        discountTypePicker.setSelectOptions(0);
        discountTypePicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            // Updates the shared type that confirmDiscount checks against the 100 limit and sends
            // with the discount.
            discountType = discountTypes.get(options1);
            tv_discount_type.setText(String.format("%s", discountType));

        });
    }
}
