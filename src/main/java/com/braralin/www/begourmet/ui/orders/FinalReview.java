/*
 * Lets a user rate an organization's supplier and send a written review. On creation it reads the
 * organization ID from the launching intent and fetches the supplier details asynchronously. The
 * response fills in the logo and the overall rating, and builds one editable rating bar per rating
 * type inside llRate, recording each bar in itemList. The add-review button does nothing until the
 * supplier has arrived; then AddReview turns itemList and the typed text into a ReviewOrganization
 * and posts it. A successful post restarts the app at the splash screen, and errors show a retry
 * dialog kept in the shared alertDialog field, which cancels any earlier dialog before showing a
 * new one.
 */
package com.braralin.www.begourmet.ui.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Children;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.Rating;
import com.braralin.www.begourmet.api.entities.RatingBarChildren;
import com.braralin.www.begourmet.api.entities.RatingType;
import com.braralin.www.begourmet.api.entities.ReviewOrganization;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.PopupLogin;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Activity behind the review form; its fields hold the session user, the fetched supplier, and the
 * views and rating rows built at runtime from the response.
 */
public class FinalReview extends BaseActivity {

private EditText description;
private Resources res;
private User user;
private Supplier supplier;
private Session session;
/**
 * Organization whose supplier is shown and reviewed, taken from the "organizationID" intent extra.
 */
private int organizationID;
private LinearLayout llRate;
private RelativeLayout btnAddReview;
protected ApplicationContext applicationContext;
/**
 * One entry per generated rating bar, pairing the bar with a Children record that carries its
 * title; entries follow the order of supplier.ratingTypes, and AddReview reads them to build the
 * posted ratings.
 */
private ArrayList <RatingBarChildren> itemList = new ArrayList<>();
private Context context;
private RelativeLayout btn_menu;
/**
 * Latest error dialog; each error path cancels it before building a replacement, so stale dialogs
 * are closed rather than stacked.
 */
private AlertDialog alertDialog;


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applicationContext = (ApplicationContext) getApplicationContext();
    setContentView(R.layout.activity_final_review);
    res = getResources();
    session = new Session(this);
    user = session.getUser();
    // Falls back to 0 when the launcher sets no extra; it must be read before GetSupplierDetails,
    // which sends it in the request.
    organizationID = getIntent().getIntExtra("organizationID", 0);
    // Retrofit delivers the callback on the main thread after onCreate returns, so llRate,
    // btnAddReview and context below are already set when the response is handled.
    GetSupplierDetails();

    llRate = (LinearLayout) findViewById(R.id.llRate);
    btnAddReview = (RelativeLayout)findViewById(R.id.btnAddReview);

    context = this;
    btn_menu = (RelativeLayout) findViewById(R.id.btn_menu);
    btn_menu.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), PopupLogin.class)));

    // Without a session token the button is disabled and gets no listener, and description is
    // never bound, so AddReview can only be reached by a signed-in user.
    if (user.token == null || user.token.equals("")){
        btnAddReview.setEnabled(false);
    } else {
        description = (EditText) findViewById(R.id.tvText);
        int maxLength = 250;
        // Caps the review text at 250 characters, whether typed or pasted.
        description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        btnAddReview.setOnClickListener(view -> {
            // Clicks made before the supplier details arrive are ignored, because AddReview reads
            // supplier.organizationID.
            if (supplier != null) AddReview();
        });
    }
}

@Override
protected void onPause() {
    applicationContext.setCurrentActivity(this);
    super.onPause();
}

@Override
protected void onResume() {
    // Records this activity as the application's current one; clearReferences clears it when the
    // activity is destroyed.
    applicationContext.setCurrentActivity(this);
    super.onResume();
    // A fresh Session is read on each resume, so the address shown reflects changes saved while
    // another screen was in front.
    session = new Session(this);

    TextView address_txtView = (TextView)findViewById(R.id.tvLocation);
    // A missing or empty address leaves the text view with whatever the layout already shows.
    if(session.getLocationAddress() != null && !session.getLocationAddress().equals("")){
        address_txtView.setText(session.getLocationAddress());
    }
}

@Override
protected void onDestroy() {
    clearReferences();
    super.onDestroy();
}

/**
 * Clears the application's current-activity reference only when it still points at this activity,
 * so a newer screen that registered itself is left in place.
 */
private void clearReferences(){
    Activity currActivity = applicationContext.getCurrentActivity();
    if (this.equals(currActivity)){
        applicationContext.setCurrentActivity(null);
    }
}

/**
 * Fetches supplier details for organizationID using the base headers. On success it renders the
 * logo, the overall rating and one rating row per rating type. When the server returns an error
 * body it disables submitting and may offer a retry that calls this method again.
 */
private void GetSupplierDetails()
{
    Retrofit restAdapter = new Retrofit.Builder()
            .baseUrl(res.getString(R.string.ApiURL))
            .addConverterFactory(GsonConverterFactory.create()).build();

    RetrofitClient http = new RetrofitClient();
    SupplierClient supplierClient = RetrofitClient.getClient(this).create(SupplierClient.class);
    Map<String, String> header = ApiHandler.getBaseHeader(this);

    Call<Supplier> responseCall = supplierClient.GetSupplierDetails(header, organizationID);
    responseCall.enqueue(new Callback<Supplier>() {
        @Override
        public void onResponse(Call<Supplier> call, final Response<Supplier> response) {
            // Needs both a successful status and a parsed body; anything else goes to the error
            // branch.
            if(response.isSuccessful() && response.body() != null){
                TextView tvDescriptionFinalReview = (TextView) findViewById(R.id.tvDescriptionFinalReview);
                supplier = response.body();
                //Logo
                DisplayLogo(supplier.logo);

                //Supplier rating
                RatingBar rbRestaurant = (RatingBar)findViewById(R.id.rbRestaurantRating);
                // A supplier without a rating shows zero stars.
                if(supplier.rating != null){
                    rbRestaurant.setRating(supplier.rating.value);
                } else {
                    rbRestaurant.setRating(0);
                }

                // With no rating types there is nothing to rate, so the submit button is disabled.
                if(supplier == null || supplier.ratingTypes == null || supplier.ratingTypes.size() <= 0){
                    btnAddReview.setEnabled(false);

                } else {
                    // The heading text comes from the first rating type only.
                    tvDescriptionFinalReview.setText(supplier.ratingTypes.get(0).description);
                    // Removes rows left by an earlier response before building new ones.
                    llRate.removeAllViews();
                    for (RatingType ratingType : supplier.ratingTypes){
                        LinearLayout llEvaluate = new LinearLayout(context);
                        // One params object is shared by the column, its title and its bar. Each
                        // column gets weight 1.0, and the gravity set below also applies to the
                        // title and the bar.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        llEvaluate.setOrientation(LinearLayout.VERTICAL);
                        llEvaluate.setLayoutParams(params);

                        TextView tvRateEvaluation = new TextView(context);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        tvRateEvaluation.setTypeface(tvRateEvaluation.getTypeface(), Typeface.BOLD);
                        tvRateEvaluation.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tvRateEvaluation.setLayoutParams(params);
                        tvRateEvaluation.setText(ratingType.title);

                        // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX;
                        // passing the value as sp would scale it a second time.
                        tvRateEvaluation.setPadding(0,0,0,(int)res.getDimension(R.dimen.Dim30));
                        tvRateEvaluation.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize12));
                        llEvaluate.addView(tvRateEvaluation);

                        final RatingBar ratingBarEvaluate = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                        // Every bar starts at 5 stars, the same value stored in children below, so
                        // a bar the user never touches is posted as 5.
                        ratingBarEvaluate.setRating(5);
                        ratingBarEvaluate.setEnabled(true);
                        ratingBarEvaluate.setIsIndicator(false);
                        ratingBarEvaluate.setLayoutParams(params);
                        // Finds this bar's entry by identity and copies the new rating into
                        // children.value; AddReview reads getRating() from the bar itself.
                        ratingBarEvaluate.setOnRatingBarChangeListener((rb, rating, fromUser) -> {
                            for (RatingBarChildren item : itemList){
                                if (item.ratingBar == ratingBarEvaluate){
                                    item.children.value = rating;
                                }
                            }

                        });
                        llEvaluate.addView(ratingBarEvaluate);
                        llRate.addView(llEvaluate);

                        //Populamos la lista
                        Children children = new Children();
                        children.title = ratingType.title;

                        RatingBarChildren ratingBarChildren = new RatingBarChildren();
                        ratingBarChildren.children = children;
                        ratingBarChildren.ratingBar = ratingBarEvaluate;
                        ratingBarChildren.children.value = 5;
                        // Entries are added in the same order as the rows, so ratings are posted
                        // in the order they are displayed.
                        itemList.add(ratingBarChildren);
                    }
                }

            }else{
                if (response.errorBody() != null){
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());

                    // The dialog is built only when ApiHandler.isAuthenticated accepts the error
                    // payload; the button is disabled afterwards either way.
                    if (ApiHandler.isAuthenticated(jsonObject, FinalReview.this)){
                        if (alertDialog!=null)
                            alertDialog.cancel();

                        // Shows the server's "message" field when present, falling back to the
                        // connection-lost text.
                        alertDialog = new AlertDialog.Builder(FinalReview.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Try again repeats the whole fetch, which rebuilds the rating
                                    // rows if it succeeds.
                                    GetSupplierDetails();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            // Does not show the dialog while the activity is finishing, because
                            // its window is being torn down.
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                    btnAddReview.setEnabled(false);
                }
            }
        }
        @Override
        public void onFailure(Call<Supplier> call, Throwable t) {
            // Only connectivity failures are reported, as a short toast; other failures leave the
            // screen unchanged.
            if( t instanceof NoConnectivityException)
                Toast.makeText(FinalReview.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
        }
    });
}

/**
 * Posts the ratings and review text with the authorized headers while a non-cancelable progress
 * dialog blocks input. Every outcome dismisses that dialog. Success clears the text and restarts
 * the app at the splash screen. Other outcomes offer a retry that calls this method again, which
 * re-reads the current bars and text.
 */
private void AddReview(){
    ProgressDialog pDialog = new ProgressDialog(context);
    pDialog.setMessage("Sending review!");
    pDialog.setCancelable(false);
    pDialog.setInverseBackgroundForced(false);
    pDialog.show();

    // Read once per attempt; a retry calls this method again and picks up any edits made in the
    // meantime.
    String txtDescription = description.getText().toString();

    Retrofit restAdapter = new Retrofit.Builder()
            .baseUrl(res.getString(R.string.ApiURL))
            .addConverterFactory(GsonConverterFactory.create()).build();

    Map<String, String> header = ApiHandler.getAuthorizeHeader(this);

    ReviewOrganization reviewOrganization = new ReviewOrganization();
    reviewOrganization.organizationID = supplier.organizationID;
    reviewOrganization.ratings = new ArrayList<>();
    // Each rating takes the bar's current value, so the list has one entry per rating type, in row
    // order; for example, three rating types always produce three ratings.
    for (RatingBarChildren item : itemList){
        Rating rating = new Rating();
        rating.title = item.children.title;
        rating.value = item.ratingBar.getRating();
        reviewOrganization.ratings.add(rating);
    }
    reviewOrganization.review = txtDescription;

    RetrofitClient http = new RetrofitClient();
    OrganizationClient organizationClient = RetrofitClient.getClient(this).create(OrganizationClient.class);

    Call<BaseResponse> call = organizationClient.PostReview(header, reviewOrganization);
    Convert<ReviewOrganization> convert = new Convert<>();
    String parameters = convert.toJSON(reviewOrganization);

    call.enqueue(new Callback<BaseResponse>() {
        @Override
        public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {

            if (response.body()!= null && response.isSuccessful()){
                description.setText("");
                pDialog.dismiss();

                // Together, the three flags discard the current task and start
                // SplashScreenActivity in a new one; the EXIT extra is handed to that activity.
                Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                // Closes this screen so it is not left behind the relaunched task.
                finish();
            }else{
                if (response.errorBody() != null){
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());

                    // As in GetSupplierDetails, the retry dialog appears only when
                    // ApiHandler.isAuthenticated accepts the payload; the progress dialog is
                    // dismissed in both cases.
                    if (ApiHandler.isAuthenticated(jsonObject, FinalReview.this)){
                        if (alertDialog!=null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(FinalReview.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    AddReview();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                    pDialog.dismiss();
                }else{
                    // No error body was returned, so the generic connection-lost message is shown
                    // with a retry.
                    pDialog.dismiss();

                    if (alertDialog!=null)
                        alertDialog.cancel();

                    alertDialog = new AlertDialog.Builder(FinalReview.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                AddReview();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        }
        @Override
        public void onFailure(Call<BaseResponse> call, Throwable t) {
            pDialog.dismiss();
            // Connectivity errors get only a toast and no retry; any other failure gets the retry
            // dialog.
            if( t instanceof NoConnectivityException)
                Toast.makeText(FinalReview.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            else {
                if (alertDialog!=null)
                    alertDialog.cancel();

                alertDialog = new AlertDialog.Builder(FinalReview.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage(res.getString(R.string.connection_lost))
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            AddReview();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        }
    });
}

/**
 * Loads the logo URL through Picasso, or the bundled restaurant image when the URL is null or
 * empty. The animated placeholder shows while loading, and productphoto replaces an image that
 * fails to load.
 */
private void DisplayLogo(String Logo) {
    ImageView imgLogo = (ImageView) findViewById(R.id.ivLogo);
    if(Logo != null && !Logo.equals("")) {
        Picasso.get().load(Logo)
                .error(R.drawable.productphoto)
                .placeholder(R.drawable.progress_animation)
                .into(imgLogo);
    }else {
        Picasso.get().load(R.drawable.restaurant)
                .error(R.drawable.productphoto)
                .placeholder(R.drawable.progress_animation)
                .into(imgLogo);
    }
}

/**
 * Resolves the activity named by the mainActivity string resource through Util and passes the
 * intent to Util.setIntent. CLEAR_TOP then closes screens above that activity if it is already in
 * the stack, and this screen finishes.
 */
@Override
public void onBackPressed()
{
    // Go back to the configured main activity
    MainActivityClass mainActivityClass = Util.getMainActivityClass(context.getResources().getString(R.string.mainActivity), context);
    Intent intent = new Intent(context, mainActivityClass.activity);
    Util.setIntent(mainActivityClass, intent);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
}
}
