/*
 * Lets the user rate an organization and write a review. onCreate reads the organization and
 * partner IDs plus an optional title and description from the intent, then getSupplier fetches the
 * supplier, shows its logo and fills the rating list from its rating types. confirm posts a review
 * built from the text field and the adapter's current ratings; on success the session's product
 * list for that organization is cleared and the screen either logs a default user out or returns a
 * result to its caller. Leaving by the close button or back follows the same default-user rule.
 */
package com.braralin.www.begourmet.ui.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.RatingTypeAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Rating;
import com.braralin.www.begourmet.api.entities.ReviewOrganization;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrganizationReview extends BaseActivity {

    private Context cxt = this;
    private ImageView iv_logo;
    private TextView tv_title, tv_description;
    private RecyclerView rvList;
    private EditText et_review;
    private List<Rating> listItems = new ArrayList<>();
    private RatingTypeAdapter mAdapter;
    private Integer organizationID, partnerID;
    private Supplier supplier;
    private Session session;
    private User user;
    private Resources res;
    private AlertDialog alertDialog;
    private String title, description;
    private OrderRequest orderRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_review);
        init();
        res = getResources();
        session =new Session(this);
        user = session.getUser();
        // getIntExtra returns 0 when an extra is absent, so organizationID and partnerID are never
        // null here; a missing organization still leads to a supplier request for ID 0.
        organizationID=getIntent().getIntExtra("organizationID", 0);
        partnerID=getIntent().getIntExtra("partnerID", 0);
        title=getIntent().getStringExtra("title");
        description=getIntent().getStringExtra("description");

        tv_title.setText(title==null?"":title);
        // A missing title leaves the header blank, while a missing description falls back to the
        // review_description string.
        tv_description.setText(description==null?res.getString(R.string.review_description):description);

        getSupplier(organizationID);
    }

    private void init() {
        iv_logo =(ImageView) findViewById(R.id.iv_logo);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_description=(TextView) findViewById(R.id.tv_description);
        rvList = findViewById(R.id.rvList);
        et_review = (EditText) findViewById(R.id.et_review);

        listItems = new ArrayList<>();

        mAdapter = new RatingTypeAdapter(listItems, this);
        rvList.setAdapter(mAdapter);

        // listItems was just replaced by a new empty list, so this sets the type-0 pool limit to
        // zero, keeping no recycled rows until the posted change below raises it.
        rvList.getRecycledViewPool().setMaxRecycledViews(0, listItems.size());

        // After the first layout pass, keep at most one recycled view of type 0
        Handler mHandler = new Handler();
        mHandler.post(() -> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));
    }

    private void getSupplier(Integer organizationID) {
        if(organizationID==null) {
            return;
        }
        RetrofitClient retrofitClient =new RetrofitClient();
        SupplierClient client = retrofitClient.getClient(this).create(SupplierClient.class);

        Call<Supplier> call = client.GetSupplierDetails(ApiHandler.getBaseHeader(this), organizationID);
        call.enqueue(new Callback<Supplier>() {
            @Override
            public void onResponse(Call<Supplier> call, Response<Supplier> response) {
                // The supplier is stored before displayLogo runs because displayLogo reads the
                // field rather than taking a parameter; rating types are converted to Rating items
                // and shown only when at least one exists, otherwise the list stays empty.
                if (response.isSuccessful() && response.body() != null) {
                    supplier = response.body();
                    displayLogo();

                    if(supplier != null && supplier!=null && supplier.ratingTypes!=null && supplier.ratingTypes.size()>0) {
                        mAdapter.onNewData(Util.convertToRating(supplier.ratingTypes));
                    }
                }
                else if (response.errorBody() != null) {
                    // Error bodies are parsed as JSON and their "message" is shown, with the
                    // connection_lost text when the body has none.
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                    Toast.makeText(OrganizationReview.this, json.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Supplier> call, Throwable t) {
                // Only a lost connection is reported; any other failure leaves the screen as it is
                // with no message.
                if (t instanceof NoConnectivityException){
                    Toast.makeText(OrganizationReview.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void displayLogo() {
        // Null and empty logo strings both fall back to the bundled restaurant drawable, which is
        // also the error image for a remote logo that fails to load.
        if (supplier != null && supplier.logo != null && !supplier.logo.equals("")) {
            Picasso.get()
                    .load(supplier.logo)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(iv_logo);
        } else {
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(iv_logo);
        }
    }

    public void confirm(View v) {
        saveReview();
    }

    private void saveReview() {
        // The request carries the organization ID, the raw review text and the adapter's items at
        // the moment of confirming; partnerID is not part of it.
        ReviewOrganization reviewOrganization =new ReviewOrganization();
        reviewOrganization.organizationID=organizationID;
        reviewOrganization.review=et_review.getText().toString();
        reviewOrganization.ratings=mAdapter.getItems();

        showProgress("", "Loading...");
        Map<String, String> headerAuthorization = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient retrofitClient =new RetrofitClient();
        OrganizationClient client = retrofitClient.getClient(this).create(OrganizationClient.class);

        Call<BaseResponse> call = client.PostReview(headerAuthorization, reviewOrganization);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissProgress();
                if (response.body() != null && response.isSuccessful()) {
                    // A partnerID of 0 or less is passed as null, so the default 0 from a missing
                    // extra becomes null.
                    session.clearProductList(organizationID, partnerID!=null && partnerID>0? partnerID : null);

                    // After a successful post, a user whose type Util.isDefaultUser accepts is
                    // logged out through onLogoutClick; any other user gets the launching intent
                    // back as the result data, with the OrganizationReview request code used as
                    // the result code.
                    if(user!=null && user.userType!=null && Util.isDefaultUser(user.userType.userTypeID)) {
                        onLogoutClick(null);
                    } else{
                        Intent locReturn=getIntent();
                        setResult(ActivityRequestCode.OrganizationReview.getActivityRequestCode(), locReturn);
                        finish();

                    }

                } else if (response.errorBody() != null) {
                    JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                    // The retry dialog appears only when ApiHandler.isAuthenticated accepts the
                    // error JSON; any earlier dialog is cancelled first so at most one stays open,
                    // and Try again simply calls saveReview, repeating the whole request with a
                    // new progress indicator.
                    if (ApiHandler.isAuthenticated(json, OrganizationReview.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(OrganizationReview.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(json.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    saveReview();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // cxt is this activity, and the dialog is shown only while it is not
                        // finishing, since the response may arrive after the user has left the
                        // screen.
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
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Any transport failure, not only a lost connection, ends with the connection_lost
                // toast, and the user stays on the screen to confirm again.
                dismissProgress();
                Toast.makeText(OrganizationReview.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void close(View v) {
        // Default users are logged out instead of simply leaving, matching the success path of
        // saveReview; onBackPressed applies the same rule to the back key.
        if(user!=null && user.userType!=null && Util.isDefaultUser(user.userType.userTypeID)) {
            onLogoutClick(null);
        } else{
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(user!=null && user.userType!=null && Util.isDefaultUser(user.userType.userTypeID)) {
            onLogoutClick(null);
        } else{
            super.onBackPressed();
        }
    }
}
