/*
 * Shows a product's reviews in a list and lets a logged-in user post a new one. onCreateView turns
 * the "product" argument into a Product through the session. onViewCreated fills in the overall
 * rating and wires the add button only when the stored user has a non-empty token. onResume loads
 * the reviews every time the fragment comes back to the foreground. GetReview rebuilds the list
 * and adapter and fetches the reviews newest first. AddReview posts the typed title and text with
 * the smile rating; on success it reloads the list and clears the inputs.
 */
package com.braralin.www.begourmet.ui.fragments.productTabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ReviewAdapter;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Review;
import com.braralin.www.begourmet.api.entities.ReviewItem;
import com.braralin.www.begourmet.api.entities.ReviewRequest;
import com.braralin.www.begourmet.api.entities.ReviewResponse;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hsalf.smilerating.SmileRating;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentReview extends Fragment
{

    /**
     * Smile-style rating widget whose integer rating becomes the posted score; it is looked up in
     * onViewCreated whether or not a user is logged in.
     */
    private SmileRating ratingBar;
    /**
     * Replaced together with reviewItems on every GetReview call, so the adapter always wraps the
     * same list the response callback appends to.
     */
    private ReviewAdapter mAdapter;
    private Session session;
    private User user;
    private ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
    /**
     * title and description are looked up only when a user is logged in, which is also the only
     * case where AddReview can be reached through the button.
     */
    private EditText title;
    private EditText description;
    /**
     * Captured in onCreateView so the network callbacks can read strings and dimensions later.
     */
    private Resources res;
    /**
     * Stays null when the fragment has no arguments; GetReview uses its articleID to build the
     * request URL.
     */
    private Product product;
    /**
     * Shared by every error path in both requests: each new error dialog first cancels the one
     * held here, so this field never keeps more than one open.
     */
    private AlertDialog alertDialog;
    /**
     * Kept so GetReview, which runs later from onResume or from a retry, can find the
     * RecyclerView.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        res = this.getResources();

        Bundle getBundle = this.getArguments();
        Activity act = getActivity();
        FragmentActivity fragAct = (FragmentActivity) act;
        Context context = act.getApplicationContext();
        session = new Session(context);

        if (getBundle != null)
        {
            // The "product" argument holds JSON text; it is parsed into a JsonObject and the
            // session builds the Product from it.
            String json_object = getBundle.getString("product", "");
            JsonElement el = new JsonParser().parse(json_object);
            this.product = session.getProductElement(el.getAsJsonObject());
        }

        view = inflater.inflate(R.layout.fragment_reviews, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        Activity act = getActivity();
        FragmentActivity fragAct = (FragmentActivity) act;
        Context context = act.getApplicationContext();
        // The session is the source of the logged-in user that decides whether posting is allowed.
        session = new Session(context);

        TextView tvGeneral = view.findViewById(R.id.tvGeneral);
        RatingBar rbGeneral = view.findViewById(R.id.rbGeneral);

        // The overall score is shown only when a rating exists and is above zero; otherwise the
        // layout's default text and stars stay as they are.
        if ((product != null) && (product.rating != null) && (product.rating.value > 0))
        {
            tvGeneral.setText(String.valueOf(product.rating.value));
            rbGeneral.setRating(product.rating.value);
        }

        //Check first if user is logged in
        user = session.getUser();

        RelativeLayout btnAdd = view.findViewById(R.id.btnAddReview);
        ratingBar = view.findViewById(R.id.rbProduct);

        // A missing user, a null token and an empty token all count as logged out: the button is
        // disabled and gets no click listener, so AddReview cannot run.
        if ((user == null) || (user.token == null) || user.token.equals(""))
        {
            btnAdd.setEnabled(false);
        }
        else
        {
            LinearLayout llAdd = view.findViewById(R.id.llAdd);

            title = view.findViewById(R.id.tvTitle);
            description = view.findViewById(R.id.tvText);

            btnAdd.setOnClickListener(v -> AddReview());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Also the first load of the list, because onResume follows onViewCreated; coming back
        // from another screen refetches, so newly posted reviews appear.
        GetReview(product);
    }

    /**
     * Switches to the empty state by showing llNoReview and hiding hsvReview. These are looked up
     * through the activity rather than this fragment's view, and nothing happens once the fragment
     * is detached.
     */
    private void ShowDefault()
    {
        if (getActivity() == null)
            return;
        LinearLayout llNoReview = getActivity().findViewById(R.id.llNoReview);

        llNoReview.setVisibility(View.VISIBLE);

        LinearLayout hsvReview = getActivity().findViewById(R.id.hsvReview);

        hsvReview.setVisibility(View.GONE);
    }

    /**
     * Reads the inputs at the moment it is called, so a "try again" from the dialog resends
     * whatever the fields hold at that point, not the values of the first attempt.
     */
    private void AddReview()
    {
        String title = this.title.getText().toString();
        String text = description.getText().toString();
        int rating = ratingBar.getRating();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Posting needs the authorization header built from the application context; reading
        // reviews uses only the base header.
        Map<String, String> auth = ApiHandler.getAuthorizeHeader(getActivity().getApplicationContext());

        // Maps the form onto the request body for the current product's article.
        ReviewRequest review = new ReviewRequest();
        review.articleID = product.articleID;
        review.rating = rating;
        review.review = text;
        review.title = title;

        RetrofitClient client = new RetrofitClient();
        Retrofit retrofitAuth = client.getClient(getActivity());
        ProductClient pclientAuth = retrofitAuth.create(ProductClient.class);

        // Sent asynchronously; the callbacks below may run after the fragment has left its
        // activity, which is why they check getActivity() before touching the UI.
        Call<ReviewResponse> rCallAuth = pclientAuth.PostReview(auth, review);
        rCallAuth.enqueue(new Callback<ReviewResponse>()
        {
            @Override
            public void onResponse(Call<ReviewResponse> call, Response<ReviewResponse> response)
            {
                // Success needs both a 2xx status and a body. The list is then refetched from the
                // server instead of inserting the new review locally, and only the text fields are
                // cleared; the smile rating keeps its value.
                if ((response.body() != null) && response.isSuccessful())
                {
                    GetReview(product);

                    FragmentReview.this.title.setText("");
                    FragmentReview.this.description.setText("");
                }
                else if(response.errorBody() != null)
                {
                    // The error body is parsed to JSON. A dialog appears only when
                    // ApiHandler.isAuthenticated returns true; it shows the server's "message" or,
                    // if absent, the connection-lost text.
                    JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                    if ((getActivity() != null) && ApiHandler.isAuthenticated(obj, getActivity().getApplicationContext()))
                    {
                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(obj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) ->
                                {
                                    dialog.cancel();

                                    // Retrying runs the whole post again with the current field
                                    // contents.
                                    AddReview();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        // Shown only while the activity is still alive and not finishing, since a
                        // dialog needs a live window to attach to.
                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ReviewResponse> c, Throwable t)
            {
                // A connectivity failure gets a short toast instead of a retry dialog.
                if (t instanceof NoConnectivityException)
                {
                    if ((getActivity() != null) && (!getActivity().isFinishing()))
                    {
                        Toast.makeText(getActivity().getApplicationContext(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Any other failure offers the same retry dialog, always with the
                    // connection-lost text because there is no server message.
                    if (getActivity() != null)
                    {
                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (dialog, which) ->
                                {
                                    dialog.cancel();

                                    AddReview();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            alertDialog.show();
                    }
                    else
                    {
                        // This branch runs only when getActivity() returned null, so it
                        // returns before building a dialog.
                        Activity act = getActivity();
                        if (act == null)
                            return;
                        Context context = Objects.requireNonNull(act);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);

                        AlertDialog errorDialog = builder.create();
                        errorDialog.setTitle(res.getString(R.string.something_went_wrong));
                        errorDialog.setMessage("Could not save review!");
                        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                (dialog, which) -> errorDialog.dismiss());
                        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);

                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            errorDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Starts each load from an empty list: a fresh list and adapter are attached to the
     * RecyclerView before the request, and the response callback appends into that list. Returns
     * early when the fragment is detached.
     */
    private void GetReview(Product product)
    {
        reviewItems = new ArrayList<ReviewItem>();

        Activity act = getActivity();
        if (act == null)
            return;
        FragmentActivity fragAct = (FragmentActivity) act;
        Context context = act.getApplicationContext();

        mAdapter = new ReviewAdapter(context, reviewItems);

        RecyclerView rvReviewList = view.findViewById(R.id.rvReviewList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mLayoutManager.isAutoMeasureEnabled();

        rvReviewList.setLayoutManager(mLayoutManager);
        // The list is not scrolled on its own and its padding is not clipped, so items can scroll
        // through the 20 and 70 dimension insets set next.
        rvReviewList.setHasFixedSize(true);
        rvReviewList.setItemAnimator(new DefaultItemAnimator());
        rvReviewList.setAdapter(mAdapter);
        rvReviewList.setNestedScrollingEnabled(false);
        rvReviewList.setClipToPadding(false);
        rvReviewList.setPadding(0, (int) res.getDimension(R.dimen.Dim20), 0, (int) res.getDimension(R.dimen.Dim70));
        // Replaces the DefaultItemAnimator set a few lines above with none, so changes are not
        // animated and the SimpleItemAnimator check below finds nothing to switch off.
        rvReviewList.setItemAnimator(null);

        //Turn off change animations if an item animator is still set
        RecyclerView.ItemAnimator itemAnimator = rvReviewList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Builds the full URL by hand, for example articleID 15 gives the ApiURL followed by
        // "article/reviews/15?&sort=DESC", asking for the newest reviews first.
        String url = res.getString(R.string.ApiURL) + "article/reviews/" + product.articleID + "?&sort=DESC";

        RetrofitClient client = new RetrofitClient();
        Retrofit retrofitAuth = client.getClient(getActivity());
        ProductClient pclientAuth = retrofitAuth.create(ProductClient.class);
        Map<String, String> auth = ApiHandler.getBaseHeader(getActivity().getApplicationContext());

        // The full URL is passed to getReviews together with the base header.
        Call<List<Review>> rCallAuth = pclientAuth.getReviews(auth, url);
        rCallAuth.enqueue(new Callback<List<Review>>()
        {
            @Override
            public void onResponse(Call<List<Review>> call, Response<List<Review>> response)
            {
                // Only a successful response with at least one review fills the list.
                if ((response.body() != null) && response.isSuccessful() && (response.body().size() > 0))
                {
                    if (response.body().size() > 0)
                    {
                        for (Review item : response.body())
                        {
                            // Each Review is reduced to its user's avatar and name plus the review
                            // text, title and rating, in the order ReviewItem's constructor takes
                            // them.
                            ReviewItem review = new ReviewItem(item.user.avatar, item.user.name, item.review, item.title, item.rating);

                            reviewItems.add(review);
                        }

                        // One refresh after the loop redraws all appended items at once.
                        mAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        ShowDefault();
                    }
                }
                else if(response.errorBody() != null)
                {
                    // Same error handling as posting: a dialog only when
                    // ApiHandler.isAuthenticated returns true, with the server message or the
                    // connection-lost text.
                    JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                    if ((getActivity() != null) && ApiHandler.isAuthenticated(obj, getActivity().getApplicationContext()))
                    {
                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(obj.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) ->
                                {
                                    dialog.cancel();

                                    // Retrying reloads the same product's reviews from scratch.
                                    GetReview(product);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            alertDialog.show();
                    }
                }
                else
                {
                    // Reached when the response has no error body but also no usable reviews, for
                    // example a successful empty list, so the empty-state layout is shown.
                    ShowDefault();
                }
            }

            @Override
            public void onFailure(Call<List<Review>> c, Throwable t)
            {
                // Offline: a short toast, with no retry dialog and no change to the list.
                if (t instanceof NoConnectivityException)
                {
                    if ((getActivity() != null) && (!getActivity().isFinishing()))
                    {
                        Toast.makeText(getActivity().getApplicationContext(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Other failures offer a retry dialog that calls GetReview again.
                    if (getActivity() != null)
                    {
                        if (alertDialog != null)
                            alertDialog.cancel();

                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(res.getString(R.string.connection_lost))
                                .setPositiveButton(R.string.tryagain, (dialog, which) ->
                                {
                                    dialog.cancel();

                                    GetReview(product);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            alertDialog.show();
                    }
                    else
                    {
                        Activity act = getActivity();
                        if (act == null)
                            return;
                        Context context = Objects.requireNonNull(act);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);

                        AlertDialog errorDialog = builder.create();
                        errorDialog.setTitle(res.getString(R.string.something_went_wrong));
                        errorDialog.setMessage("Could not retrieve the reviews!");
                        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                (dialog, which) -> errorDialog.dismiss());
                        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);

                        if ((getActivity() != null) && (!getActivity().isFinishing()))
                            errorDialog.show();
                    }
                }
            }
        });
    }
}
