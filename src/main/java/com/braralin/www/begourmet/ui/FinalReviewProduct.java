/*
 * Lets the user send a review for one article: onCreate reads the logo, rating, articleID and
 * wrapped Supplier extras, fills the logo and rating views, and sets up a smile picker and a
 * 250-character text field. Tapping the add button calls AddReview, which posts the smile rating
 * and text through Retrofit. A successful reply closes the screen, while an error reply or a
 * network failure shows a dialog whose retry button calls AddReview again with the same articleID.
 * onResume refreshes the location label from the Session each time the screen returns.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ReviewRequest;
import com.braralin.www.begourmet.api.entities.ReviewResponse;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.hsalf.smilerating.SmileRating;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FinalReviewProduct extends BaseActivity {
    private Supplier supplier;
    private User user;
    private SmileRating smileRating;
    private EditText description;
    private RelativeLayout btnAddReview, btn_menu;
    private Context context;
    private Session session;
    private Resources res;
    private int organizationID;
    /**
     * Only one dialog is held at a time; each callback cancels the previous one before building a
     * new one, so repeated retries do not stack dialogs.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_review_product);

        // An empty logo is treated like a missing one by DisplayLogo, which then shows the bundled
        // restaurant drawable instead.
        String Logo = "";
        if (getIntent().getStringExtra("logo") != null) {
            Logo = getIntent().getStringExtra("logo");
        }

        float rating = 0;
        // The rating arrives as a string, so "4.5" becomes 4.5f; a value that is not a number
        // makes Float.valueOf throw NumberFormatException.
        if (getIntent().getStringExtra("rating") != null) {
            rating = Float.valueOf(getIntent().getStringExtra("rating"));
        }

        String articleIDExtra = getIntent().getStringExtra("articleID");
        // A missing extra becomes "0", so articleID is 0; a value that is not a number throws
        // NumberFormatException.
        int articleID = Integer.valueOf(articleIDExtra != null ? articleIDExtra : "0");

        res = getResources();
        session = new Session(this);

        if (getIntent().getExtras() != null) {
            // The instanceof test is also false for a null binder, so the cast only runs on a real
            // wrapper.
            if (getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
                ObjectWrapperForBinder data = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier");
                if (data != null) {
                    supplier = (Supplier) data.getData();
                }
            }
        }

        user = session.getUser();

        // supplier stays null when the "supplier" extra is missing or of another type, and
        // organizationID then stays 0.
        organizationID = supplier != null ? supplier.organizationID : 0;

        DisplayLogo(Logo);

        RatingBar ratingBar = findViewById(R.id.rbProductRating);

        // Any rating of zero or below, including the 0 default for a missing extra, leaves the bar
        // empty.
        if (rating > 0) {
            ratingBar.setRating(rating);
        }
        else {
            ratingBar.setRating(0);
        }

        btnAddReview = findViewById(R.id.btnAddReview);
        context = this;

        btn_menu = findViewById(R.id.btn_menu);
        btn_menu.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), PopupLogin.class);
            startActivity(intent);
        });

        smileRating = findViewById(R.id.rbSmile);
        // Preselects smile index 4, which AddReview reads back through getRating() if the user
        // never picks another.
        smileRating.setSelectedSmile(4);
        smileRating.setIndicator(false);

        description = findViewById(R.id.tvText);
        // setFilters replaces any filters already on the field, so this length limit is the only
        // one left.
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

        btnAddReview.setOnClickListener(v -> {
            // articleID is fixed when onCreate runs; every send and every retry posts that same
            // value.
            AddReview(articleID);
        });
    }

    /**
     * A null or empty URL loads the local restaurant drawable; either way productphoto replaces a
     * failed load and the progress animation shows while loading.
     */
    private void DisplayLogo(String Logo)
    {
        ImageView logo = findViewById(R.id.ivLogo);
        if (Logo != null && !Logo.equals("")) {
            Picasso.get().load(Logo)
                    .error(R.drawable.productphoto)
                    .placeholder(R.drawable.progress_animation)
                    .into(logo);
        }
        else {
            Picasso.get().load(R.drawable.restaurant)
                    .error(R.drawable.productphoto)
                    .placeholder(R.drawable.progress_animation)
                    .into(logo);
        }
    }

    @Override
    protected void onResume() {
        // The Session is rebuilt and the address re-read on every resume, so an address set on
        // another screen appears here; a null or empty address leaves the label unchanged.
        super.onResume();
        // init session
        session = new Session(this);

        TextView tvLocation = findViewById(R.id.tvLocation);
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("") && tvLocation != null) {
            tvLocation.setText(session.getLocationAddress());
        }
    }

    /**
     * Builds a fresh Retrofit client on each call, using the base URL from the ApiURL string
     * resource and the auth headers from ApiHandler. The description and smile rating are read at
     * send time, so a retry sends whatever the user has since edited.
     */
    private void AddReview(int articleID){
        showProgress("","Sending review");
        String locDescription = description.getText().toString();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(FinalReviewProduct.this);
        ProductClient client = retrofit.create(ProductClient.class);

        ReviewRequest postReviewRequest = new ReviewRequest();
        postReviewRequest.articleID = articleID;
        postReviewRequest.rating = smileRating.getRating();
        postReviewRequest.review = locDescription;
        Call<ReviewResponse> callReq = client.PostReview(headers, postReviewRequest);

        callReq.enqueue(new Callback<ReviewResponse>() {
            @Override
            public void onResponse(Call<ReviewResponse> call, Response<ReviewResponse> response) {
                // The progress indicator is dismissed first in both callbacks, so it closes
                // whatever the outcome.
                dismissProgress();
                // Success needs both a 2xx status and a parsed body. A 2xx reply with an empty
                // body also has no errorBody in Retrofit, so it falls through with no dialog and
                // the screen stays open.
                if (response.body() != null && response.isSuccessful()) {
                    finish();
                    return;
                }
                if (response.errorBody() != null) {
                    JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog is built only when isAuthenticated returns true for the error
                    // object; otherwise this callback shows nothing.
                    if (ApiHandler.isAuthenticated(obj, context)) {
                        if (alertDialog != null)
                            alertDialog.cancel();
                        // The message comes from the server's "message" field and falls back to
                        // connection_lost when that field is absent.
                        alertDialog = new AlertDialog.Builder(FinalReviewProduct.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(obj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    AddReview(articleID);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // Showing a dialog on a finishing or destroyed activity fails, because its
                        // window is gone; this check skips the dialog when a reply arrives after
                        // the user has left.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ReviewResponse> call, Throwable t) {
                dismissProgress();
                if (alertDialog != null)
                    alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(FinalReviewProduct.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(res.getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            AddReview(articleID);
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
}
