/*
 * Shows a supplier's reviews inside an organization tab and lets a signed-in user post a review.
 * onViewCreated takes the Supplier from the arguments and the User from Session, wires the
 * buttons, the list and pull-to-refresh, then calls getReview(true) and populateSupplierDetails.
 * getReview fetches pages of 50 using the shared take and skip fields, which a refresh resets and
 * a scroll to the bottom advances, and fills reviewItems for the adapter. populateSupplierDetails
 * draws the overall rating and builds one rating bar per rating type into itemList, which
 * AddReview reads when it posts the inline form; a successful post reloads both. Error dialogs
 * from both network paths share the alertDialog field, so a new one cancels the one before it.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ReviewAdapter;
import com.braralin.www.begourmet.api.entities.BaseResponse;
import com.braralin.www.begourmet.api.entities.Children;
import com.braralin.www.begourmet.api.entities.Rating;
import com.braralin.www.begourmet.api.entities.RatingBarChildren;
import com.braralin.www.begourmet.api.entities.ReviewItem;
import com.braralin.www.begourmet.api.entities.ReviewOrganization;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.ui.Login;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.orders.OrganizationReview;
import com.braralin.www.begourmet.utils.ApiHandler;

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

public class Review extends Fragment {

    private View view;
    private NestedScrollView nsv_scroll;
    private Session session;
    private EditText title;
    private EditText description;
    private LinearLayout llRate;
    private TextView textView;
    private RatingBar ratingBar;
    private LinearLayout llDetails;
    private ReviewAdapter mAdapter;
    private RecyclerView rv;
    private Resources res;
    /**
     * Paging state: take is the page size and skip the offset sent to getReviews; a refresh sets
     * take and took back to 50 and skip to 0, and each bottom-of-scroll event adds take to both
     * skip and took.
     */
    public int take = 50;
    public int took = 50;
    public int skip = 0;
    /**
     * getReview edits this list in place and then calls notifyDataSetChanged on mAdapter, which
     * was given this list when it was created in onViewCreated.
     */
    private ArrayList<ReviewItem> reviewItems = new ArrayList<>();
    private SwipeRefreshLayout swipe_container;
    /**
     * Holds the latest error dialog from getReview or AddReview; each error path cancels the
     * dialog held here before it stores a new one.
     */
    private AlertDialog alertDialog;
    /**
     * Unwrapped from the "supplier" binder argument; while it is null, getReview returns at once
     * and populateSupplierDetails shows a rating of 0.
     */
    private Supplier supplier;
    private User user;
    /**
     * Pairs each rating type of the supplier with the RatingBar built for it;
     * populateSupplierDetails rebuilds it and AddReview turns each entry into one Rating.
     */
    private ArrayList<RatingBarChildren> itemList = new ArrayList<RatingBarChildren>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cached here because the network callbacks and populateSupplierDetails read strings and
        // dimensions through res.
        res = getResources();
        view = inflater.inflate(R.layout.fragment_review, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Setup runs only while the host activity is alive; if it is finishing, no listeners are
        // wired and nothing is loaded.
        if (getActivity() != null && !getActivity().isFinishing()) {

            session = new Session(getActivity().getApplicationContext());
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The supplier arrives as an ObjectWrapperForBinder in the arguments; any other
                // binder, or none, leaves supplier null.
                if (bundle.getBinder("supplier") != null && bundle.getBinder("supplier") instanceof ObjectWrapperForBinder) {
                    supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("supplier")).getData();
                }
            }

            // populateSupplierDetails uses this copy of the user; the add-new button reads the
            // session again each time it is clicked.
            user = session.getUser();

            RelativeLayout btnAddReview = (RelativeLayout) view.findViewById(R.id.btnAddReview);
            nsv_scroll = view.findViewById(R.id.nsv_scroll);
            ratingBar = (RatingBar) view.findViewById(R.id.rbGeneral);
            textView = (TextView) view.findViewById(R.id.tvGeneral);
            llDetails = (LinearLayout) view.findViewById(R.id.llDetails);
            llRate = (LinearLayout) view.findViewById(R.id.llRate);


            ((RelativeLayout) view.findViewById(R.id.btnAddNewReview)).setOnClickListener(v -> {

                // Reading the session again here means a sign-in completed in the Login activity
                // is seen without recreating the fragment.
                user = session.getUser();

                // A missing user, a null token or an empty token all count as signed out.
                if (user == null || user.token == null || user.token.equals("")) {

                    Context ctx = Objects.requireNonNull(getActivity());
                    final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.MyDialogTheme).create();
                    dialog.setTitle("Info");
                    dialog.setMessage("You have to login first in order to leave a review");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialogInterface, which) -> {
                        dialog.dismiss();
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sign in", (dialogInterface, which) -> {
                        dialog.dismiss();
                        Intent _intent = new Intent(getActivity().getApplicationContext(), Login.class);
                        startActivity(_intent);
                    });

                    dialog.setIcon(android.R.drawable.ic_dialog_info);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        dialog.show();
                    }
                } else {
                    // This branch reads supplier.organizationID directly, so it relies on the
                    // arguments having carried a supplier.
                    Intent intent = new Intent(getActivity().getApplicationContext(), OrganizationReview.class);
                    intent.putExtra("organizationID", supplier.organizationID);
                    String message = res.getString(R.string.review_title);
                    // The review_title format string gets the user's first name, or "Guest" when
                    // firstName is null.
                    intent.putExtra("title", String.format(message, (this.user != null && this.user.firstName != null ? this.user.firstName : "Guest")));
                    // The result comes back through onActivityResult, which reloads the list from
                    // the first page.
                    startActivityForResult(intent, ActivityRequestCode.OrganizationReview.getActivityRequestCode());
                }


            });

            // title and description are bound only in this signed-in branch, and AddReview reads
            // both, so the inline form is wired only here.
            if (user != null && user.token != null && !user.token.equals("")) {


                title = view.findViewById(R.id.tvTitle);
                description = view.findViewById(R.id.tvText);
                btnAddReview.setOnClickListener(v -> {
                    AddReview();
                });

            } else {
                btnAddReview.setEnabled(false);
            }


            // A new list is made before the adapter is built, so the adapter and getReview work on
            // the same instance.
            reviewItems = new ArrayList<>();
            mAdapter = new ReviewAdapter(getActivity().getApplicationContext(), reviewItems);
            rv = view.findViewById(R.id.rvReviewList);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            layoutManager.isAutoMeasureEnabled();
            rv.setLayoutManager(layoutManager);
            rv.setHasFixedSize(true);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(mAdapter);
            // The list does not scroll on its own; the outer NestedScrollView scrolls it, and that
            // view's listener below drives paging.
            rv.setNestedScrollingEnabled(false);
            rv.setClipToPadding(false);
            // Because clipToPadding is off, items scroll through the Dim20 top and Dim70 bottom
            // padding instead of being cut off at its edge.
            rv.setPadding(0, (int) res.getDimension(R.dimen.Dim20), 0, (int) res.getDimension(R.dimen.Dim70));
            // to disable blinking of recyclerview items on notifyDataSetChanged :o)
            rv.setItemAnimator(null);
            RecyclerView.ItemAnimator animator = rv.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            // load the next page once the scroll view reaches its bottom
            nsv_scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    if (v.getChildAt(v.getChildCount() - 1) != null) {

                        // Fires when the viewport reaches the end of the last child while
                        // scrolling down. With a child measured at 3000 px and a scroll view of
                        // 1200 px, it fires once scrollY reaches 1800.
                        if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) &&
                                scrollY > oldScrollY) {
                            // On the first trigger skip goes from 0 to 50 and took from 50 to 100,
                            // so getReview(false) asks for the second page of 50 and appends it.
                            skip += take;
                            took += take;
                            getReview(false);
                        }

                    }

                }
            });


            swipe_container = view.findViewById(R.id.swipe_container);
            // A pull resets paging and reloads the first page.
            swipe_container.setOnRefreshListener(() -> getReview(true));

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            // Pull distance is the smaller of 60% of the screen height and 120 dp. For 1920 px at
            // density 3.0, that is min(1152, 360) = 360 px.
            Float distanceToTriggerSync = Math.min(height * 0.6f, displaymetrics.density * 120);
            swipe_container.setDistanceToTriggerSync(Math.round(distanceToTriggerSync));

            swipe_container.setColorSchemeResources(R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            // The spinner is shown before the first load; both getReview callbacks turn it off.
            swipe_container.setRefreshing(true);

            getReview(true);

            populateSupplierDetails();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares resultCode, not requestCode, with the OrganizationReview code value; on a match
        // the list reloads from the first page.
        if (resultCode == ActivityRequestCode.OrganizationReview.getActivityRequestCode()) {
            getReview(true);
        }
    }

    private void ShowDefault() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Both views are looked up in the activity's hierarchy, not in this fragment's view.
            // The empty-state layout is shown and the review container hidden.
            LinearLayout ll = (getActivity().findViewById(R.id.llNoReview));
            ll.setVisibility(View.VISIBLE);
            ((RelativeLayout) getActivity().findViewById(R.id.hsvReview)).setVisibility(View.GONE);
        }
    }

    private void AddReview() {


        if (getActivity() != null && !getActivity().isFinishing()) {


            // The title field supplies the review title and the description field supplies the
            // review body, as assigned below.
            String _review = title.getText().toString();
            String _text = description.getText().toString();

            // AddReview builds its own Retrofit from the ApiURL string with a Gson converter and
            // sends the authorize header. getReview uses RetrofitClient and the base header.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(res.getString(R.string.ApiURL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            OrganizationClient organizationClient = retrofit.create(OrganizationClient.class);
            Map<String, String> customerHeader = ApiHandler.getAuthorizeHeader(getActivity().getApplicationContext());
            ReviewOrganization data = new ReviewOrganization();
            data.organizationID = supplier.organizationID;
            data.ratings = new ArrayList<Rating>();

            // Each bar's current rating becomes one Rating with its type's title; if
            // populateSupplierDetails built no bars, an empty ratings list is sent.
            for (RatingBarChildren item : itemList) {


                Rating rating = new Rating();
                rating.title = item.children.title;
                rating.value = item.ratingBar.getRating();
                data.ratings.add(rating);
            }

            data.review = _text;
            data.title = _review;
            Call<BaseResponse> call = organizationClient.PostReview(customerHeader, data);
            call.enqueue(new Callback<BaseResponse>() {

                @Override
                public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {

                    // On success both the review list and the rating bars are reloaded, and only
                    // then is the form emptied. A failed post keeps the typed text for a retry.
                    if (response.body() != null && response.isSuccessful()) {
                        getReview(true);
                        // Rebuilding the details recreates every rating bar, so each one starts
                        // again from 5 for the next review.
                        populateSupplierDetails();
                        title.setText("");
                        description.setText("");
                    } else if (response.errorBody() != null) {
                        // The error body is parsed as JSON, and a dialog appears only when
                        // ApiHandler.isAuthenticated accepts it; otherwise the failure shows
                        // nothing.
                        JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                        if (getActivity() != null && ApiHandler.isAuthenticated(obj, getActivity().getApplicationContext())) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(
                                    getActivity(), R.style.MyDialogTheme)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                        dialog.cancel();
                                        // Try again calls AddReview afresh, which re-reads the
                                        // fields and bars as they are now.
                                        AddReview();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {


                    FragmentActivity activity = getActivity();
                    // When the fragment is still added, the dialog offers a retry; the branch
                    // below only has an OK button.
                    if (activity != null && isAdded()) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(
                                activity, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("Could not save review!")
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    AddReview();
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            alertDialog.show();
                        }
                    } else if (activity != null) {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert).create();
                        dialog.setTitle(res.getString(R.string.something_went_wrong));
                        dialog.setMessage("Could not save review!");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> dialog.dismiss());
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            });

        }
    }


    private void getReview(boolean refresh) {

        // Without a live activity or a supplier there is nothing to request, and the spinner is
        // left as it is.
        if (getActivity() == null || getActivity().isFinishing()) return;

        if (supplier == null) {
            return;
        }
        if (refresh) {

            // A refresh restarts from the first page of 50; a non-refresh call uses skip as the
            // scroll listener left it.
            take = 50;
            took = 50;
            skip = 0;

        }

        RetrofitClient retrofitclient = new RetrofitClient();
        Retrofit client = retrofitclient.getClient(getActivity());
        OrganizationClient orgClient = client.create(OrganizationClient.class);
        // Reviews are read with the base header, so no sign-in is needed to see them.
        Map<String, String> auth = ApiHandler.getBaseHeader(getActivity().getApplicationContext());
        Call<List<com.braralin.www.begourmet.api.entities.Review>> call = orgClient.getReviews(auth, supplier.organizationID, take, skip);
        call.enqueue(new Callback<List<com.braralin.www.begourmet.api.entities.Review>>() {
            @Override
            public void onResponse(Call<List<com.braralin.www.begourmet.api.entities.Review>> call, Response<List<com.braralin.www.begourmet.api.entities.Review>> response) {

                // The spinner stops for every response, whether it succeeded, failed or was empty.
                swipe_container.setRefreshing(false);
                // Only a non-empty page gets here. A successful empty response has no error body,
                // so it falls to the last branch: the empty state on a refresh, and no change for
                // a later page.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {


                    if (response.body().size() > 0) {
                        // The old list is cleared only after new data has arrived, so a failed
                        // refresh leaves the previous reviews on screen.
                        if (refresh)
                            reviewItems.clear();

                        for (com.braralin.www.begourmet.api.entities.Review review : response.body()) {
                            // Each server Review becomes a ReviewItem made of the author's avatar
                            // and name, the body, the title and the rating; review.user is read
                            // without a null check.
                            ReviewItem reviewItem = new ReviewItem(review.user.avatar, review.user.name, review.review, review.title, review.rating);
                            reviewItems.add(reviewItem);
                        }
                        mAdapter.notifyDataSetChanged();

                    } else if (refresh)
                        ShowDefault();


                } else if (response.errorBody() != null) {
                    JSONObject obj = ApiHandler.getJsonObject(response.errorBody());
                    if (getActivity() != null && ApiHandler.isAuthenticated(obj, getActivity().getApplicationContext())) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }

                        alertDialog = new AlertDialog.Builder(
                                getActivity())
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(obj.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                    dialog.cancel();
                                    // Try again repeats the call with the same flag. For a
                                    // non-refresh call skip has already been advanced, so the same
                                    // page is requested again.
                                    getReview(refresh);
                                })
                                .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            alertDialog.show();
                        }
                    }
                } else if (refresh) {
                    ShowDefault();
                }

            }

            @Override
            public void onFailure(Call<List<com.braralin.www.begourmet.api.entities.Review>> call, Throwable t) {


                // Turns off the spinner before any dialog, so a failed pull-to-refresh does not
                // keep spinning.
                swipe_container.setRefreshing(false);

                if (getActivity() != null) {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    // Shows connection_lost with a retry that keeps the same refresh flag.
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                dialog.cancel();
                                getReview(refresh);
                            })
                            .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        alertDialog.show();
                    }

                } else {

                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    if (getActivity() != null) {
                        alertDialog = new AlertDialog.Builder(
                                getActivity(), R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage("Could not retrive the reviews!")
                                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            alertDialog.show();
                        }
                    }

                }
            }
        });

    }


    private int getCurrentItem(RecyclerView recyclerView) {
        // The cast holds because onViewCreated installs a LinearLayoutManager on the list passed
        // here.
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private void populateSupplierDetails() {

        if (getActivity() == null || getActivity().isFinishing()) return;


        // The add-review section is shown only when the supplier has rating types and the user has
        // a non-null token.
        if (supplier != null && supplier.ratingTypes != null && supplier.ratingTypes.size() > 0) {

            if (user != null && user.token != null) {

                LinearLayout llAdd = ((LinearLayout) view.findViewById(R.id.llAdd));
                llAdd.setVisibility(View.VISIBLE);
            }
        }

        // Because & binds tighter than &&, this reads as supplier != null && (the other three
        // checks), so supplier is checked before supplier.rating is read.
        if (supplier != null && supplier.rating != null & ratingBar != null & textView != null) {


            ratingBar.setRating(supplier.rating.value);
            textView.setText(String.valueOf(supplier.rating.value));


        } else if (ratingBar != null & textView != null) {


            // Without a supplier rating, the bar and the label both show 0.
            ratingBar.setRating(0);
            textView.setText(String.valueOf(0));


        }


        if (supplier != null && supplier.rating != null && supplier.rating.types != null) {

            // The containers and itemList are cleared first, so calling this again after a post
            // rebuilds the rows instead of adding duplicates.
            llRate.removeAllViews();
            llDetails.removeAllViews();
            itemList.clear();

            for (Children x : supplier.rating.types) {

                LinearLayout linearLayout = new LinearLayout(getActivity().getApplicationContext());
                // A weight of 1 on every column makes the rating types share the row width
                // equally.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(param);

                TextView _textDetailsTitle = new TextView(getActivity().getApplicationContext());
                // The same params object serves the column and both of its texts, so the weight
                // and the centred gravity apply to all three.
                param.gravity = Gravity.CENTER_HORIZONTAL;
                _textDetailsTitle.setTypeface(_textDetailsTitle.getTypeface(), Typeface.BOLD);
                _textDetailsTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                _textDetailsTitle.setLayoutParams(param);
                _textDetailsTitle.setText(x.title);
                _textDetailsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize12));

                linearLayout.addView(_textDetailsTitle);

                TextView _textDetailsSubTitle = new TextView(getActivity().getApplicationContext());
                // The subtitle takes the title's typeface and makes it bold, so the value matches
                // the type name above it.
                _textDetailsSubTitle.setTypeface(_textDetailsTitle.getTypeface(), Typeface.BOLD);
                _textDetailsSubTitle.setLayoutParams(param);
                _textDetailsSubTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                _textDetailsSubTitle.setText(String.valueOf(x.value));
                _textDetailsSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize16));

                linearLayout.addView(_textDetailsSubTitle);

                llDetails.addView(linearLayout);


                // A second column for the same type goes into llRate and holds the type's title
                // over an editable bar.
                LinearLayout linearLayoutRate = new LinearLayout(getActivity().getApplicationContext());
                LinearLayout.LayoutParams paramRate = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                linearLayoutRate.setOrientation(LinearLayout.VERTICAL);
                linearLayoutRate.setLayoutParams(paramRate);

                TextView _textRateTitle = new TextView(getActivity().getApplicationContext());
                paramRate.gravity = Gravity.CENTER_HORIZONTAL;
                _textRateTitle.setTypeface(_textRateTitle.getTypeface(), Typeface.BOLD);
                _textRateTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                _textRateTitle.setLayoutParams(paramRate);
                _textRateTitle.setText(x.title);
                _textRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize12));

                linearLayoutRate.addView(_textRateTitle);

                // The bar starts at 5 with whole-star steps, so an untouched bar submits 5.
                RatingBar ratingBarRate = new RatingBar(getActivity().getApplicationContext(), null, android.R.attr.ratingBarStyleSmall);
                ratingBarRate.setRating(5f); // set the number of stars to fill
                ratingBarRate.setIsIndicator(false); // the user can set the rating
                ratingBarRate.setEnabled(true); // the rating bar is enabled
                ratingBarRate.setStepSize(1.0f);
                ratingBarRate.setLayoutParams(paramRate);

                linearLayoutRate.addView(ratingBarRate);
                llRate.addView(linearLayoutRate);


                // Each entry links a bar to its rating type, which AddReview later needs for the
                // Rating title.
                RatingBarChildren ratingBarChildren = new RatingBarChildren();
                ratingBarChildren.children = x;
                ratingBarChildren.ratingBar = ratingBarRate;
                // AddReview reads the bar itself; the supplier's own rating type keeps its value.

                itemList.add(ratingBarChildren);

            }
        }


    }

}
