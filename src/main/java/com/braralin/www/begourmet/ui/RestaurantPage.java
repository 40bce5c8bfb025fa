/*
 * Shows one supplier's page: a header with title, logo, rating, open or closed status and an image
 * gallery, four tabbed fragments, a follow toggle and a follower count. The supplier arrives
 * wrapped in a binder in the launching intent's extras and is kept in a field that the tab
 * adapter, the header code and every request read, the requests through its organizationID.
 * onResume fills the header and fetches the follower count once per instance, while onCreate asks
 * for the follow state only when the session user has a nonempty token. Follow, UnFollow,
 * GetFollow, GetFollowers and GetSupplierDetails each enqueue an asynchronous Retrofit call whose
 * callback updates views, followState or supplier, and most error paths share one alertDialog
 * field that offers a retry of the same method. Touches also pass through a gesture detector that
 * opens PopupLogin on a rightward swipe.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Attachment;
import com.braralin.www.begourmet.api.FollowAccount;
import com.braralin.www.begourmet.api.FollowRequest;
import com.braralin.www.begourmet.api.FollowResponse;
import com.braralin.www.begourmet.api.ImageList;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ImageAdapter;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.About;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Contact;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Location;
import com.braralin.www.begourmet.ui.fragments.organizationTabs.Review;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Supplier page activity; the listener interface's onClick is empty, so each click in use is wired
 * by a lambda in onCreate instead.
 */
public class RestaurantPage extends BaseActivity implements View.OnClickListener {
    /**
     * This belongs to this RestaurantPage instance. It reflects this page's supplier as last set
     * through GetFollow, Follow or UnFollow.
     */
    boolean followState;
    /**
     * Created in onCreate only after supplier has been read, because its constructor copies
     * supplier into every tab's arguments.
     */
    ViewPagerAdapter adapter;

    /**
     * Overrides only onFling; every other gesture keeps the SimpleOnGestureListener default.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A mostly horizontal swipe to the right opens the login popup
            if (e2 != null && e1 != null && (e2.getX() - e1.getX()) > 200 && (e1.getY() - e2.getY()) < 50) {

                // Worked case: from (100, 300) to (350, 320) x grows by 250, over 200, and e1.y
                // minus e2.y is -20, under 50, so the popup opens; a 150-pixel swipe does not.
                Intent iProducts = new Intent(getApplicationContext(), PopupLogin.class);
                startActivity(iProducts);
            }
            // Returns true whether or not the popup opened, so every fling reports as handled.
            return true;
        }
    };
    /**
     * Fed by both onTouchEvent and dispatchTouchEvent below.
     */
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
    /**
     * The single error dialog this page keeps; each error path cancels the previous one before
     * building a new one, so dialogs do not stack.
     */
    private AlertDialog alertDialog;
    /**
     * Refers to this activity from construction on; the error paths test it with instanceof
     * Activity before showing a dialog.
     */
    private Context cxt = this;
    private RecyclerView recyclerView;
    private Session session;
    private User user;
    private Supplier supplier;
    private Resources res;
    /**
     * Gets one ImageList per attachment every time the gallery is built; nothing here clears it,
     * so a later build appends to the earlier entries.
     */
    private ArrayList<ImageList> createLists = new ArrayList<>();
    /**
     * Attachment file paths in attachment order, replaced on each gallery build and handed to
     * ImageAdapter as a list.
     */
    private String[] listImages;
    /**
     * Lets onResume fill the header and fetch followers only on the first resume of this instance.
     */
    private boolean supplierDetailsLoaded = false;
    private ViewPager viewPager;

    /**
     * Wires the views, reads the supplier from the intent, builds the tabs and sets up the follow
     * icon; no network call here fills the header, which waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_page);
        res = getResources();
        LinearLayout backbutton = findViewById(R.id.backbutton);
        // The custom back button just closes this activity.
        backbutton.setOnClickListener(v -> finish());
        recyclerView = findViewById(R.id.imageGallery);
        recyclerView.setHasFixedSize(true);
        // Horizontal, not reversed, so gallery images scroll side by side from left to right.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        session = new Session(this);
        user = session.getUser();
        // The supplier is read only when the extras hold a binder of type ObjectWrapperForBinder
        // under "supplier"; in any other case the field stays null.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
                ObjectWrapperForBinder wrapperForBinder = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier");
                supplier = (Supplier) wrapperForBinder.getData();
            }
        }
        viewPager = findViewById(R.id.view_pager);
        // A limit of 4 with four tabs keeps every tab fragment alive while swiping, so none is
        // rebuilt when its tab returns.
        viewPager.setOffscreenPageLimit(4);
        TabLayout tabs = findViewById(R.id.tabs);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabs.setupWithViewPager(viewPager);
        // Must come after supplier is set above; built earlier, every fragment would get a wrapper
        // around null.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ImageView ivLike = findViewById(R.id.ivLike);
        // Only a user whose token is neither null nor empty gets the follow state asked from the
        // server.
        if (user != null && user.token != null && !user.token.equals("")) {
            GetFollow(ivLike);
        } else {
            // A disabled view fires no clicks, so a guest cannot reach Follow or UnFollow through
            // the listener below.
            ivLike.setEnabled(false);
        }
        // A tap toggles based on this page's followState. Follow and UnFollow flip the icon at once
        // and revert it only if the request fails.
        ivLike.setOnClickListener(v -> {
            if (!followState) {
                Follow(ivLike);
            } else {
                UnFollow(ivLike);
            }
        });

    }

    /**
     * Refreshes the location line on every resume and loads supplier details once per instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the location read below reflects any change saved while this
        // page was in the background.
        session = new Session(this);
        if (!supplierDetailsLoaded) {
            // Header first, then the follower request; the flag is set right away, without waiting
            // for that asynchronous call to finish.
            PopulateSupplierDetails();
            GetFollowers();
            supplierDetailsLoaded = true;
        }
        TextView tvLocation = findViewById(R.id.tvLocation);
        // An empty or null saved address leaves tvLocation with whatever text it already had.
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Asks whether the session user follows this supplier and sets followState and the heart icon
     * from the Boolean reply.
     */
    public void GetFollow(final ImageView ivFollow) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Authorized headers from ApiHandler; Follow, UnFollow and GetFollowers use the same
        // helper.
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        // The full URL is passed to the client, so for organizationID 42 the request goes to the
        // ApiURL string followed by organization/follow/42.
        String url = res.getString(R.string.ApiURL) + "organization/follow/" + supplier.organizationID;
        RetrofitClient retrofitClient = new RetrofitClient();
        // The client comes from RetrofitClient.getClient(this); the builder and instance above do
        // not feed this call.
        OrganizationClient organizationClient = RetrofitClient.getClient(this).create(OrganizationClient.class);
        retrofit2.Call<Boolean> call;
        call = organizationClient.getFollow(headers, url);
        // enqueue runs the request off the main thread and Retrofit on Android delivers both
        // callbacks on the main thread, so they may touch views directly.
        call.enqueue(new retrofit2.Callback<Boolean>() {
            @Override
            public void onResponse(retrofit2.Call<Boolean> call, retrofit2.Response<Boolean> response) {
                // A successful reply with a body sets the state and picks the filled heart for
                // true and the empty heart for false.
                if (response.body() != null && response.isSuccessful()) {
                    followState = response.body();
                    ivFollow.setImageDrawable(getResources().getDrawable(followState ? R.drawable.heart : R.drawable.emptyheart, getApplicationContext().getTheme()));
                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    // The dialog appears only when ApiHandler.isAuthenticated returns true for the
                    // parsed error.
                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        // Shows the server's "message" field when present, otherwise the
                        // connection_lost text.
                        alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Retrying reruns the whole request with the same icon view.
                                    GetFollow(ivFollow);
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // Showing a dialog for an activity that is finishing can fail, so the
                        // dialog is only shown while this activity is still live.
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
            public void onFailure(retrofit2.Call<Boolean> call, Throwable t) {
                // A connectivity failure gets a short toast and no retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(RestaurantPage.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetFollow(ivFollow);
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
        });
    }

    /**
     * Follows this supplier: the icon turns filled at once, and followState becomes true only once
     * the server confirms.
     */
    public void Follow(final ImageView ivFollow) {
        // Optimistic icon change; the branches below put the empty heart back on any reply other
        // than success with a body.
        ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.heart, getApplicationContext().getTheme()));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        // The request body carries only the supplier's organizationID.
        FollowRequest request = new FollowRequest();
        request.organizationID = supplier.organizationID;
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient organizationClient = RetrofitClient.getClient(this).create(OrganizationClient.class);
        retrofit2.Call<FollowResponse> call;
        call = organizationClient.Follow(headers, request);
        call.enqueue(new retrofit2.Callback<FollowResponse>() {
            @Override
            public void onResponse(retrofit2.Call<FollowResponse> call, retrofit2.Response<FollowResponse> response) {
                // On confirmed success the follower count is refetched, so the number shown
                // includes this user.
                if (response.body() != null && response.isSuccessful()) {
                    followState = true;
                    GetFollowers();
                } else if (response.errorBody() != null) {
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.emptyheart, getApplicationContext().getTheme()));
                    followState = false;
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Retrying calls Follow again, which repeats the optimistic
                                    // icon change.
                                    Follow(ivFollow);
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
                } else {
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.emptyheart, getApplicationContext().getTheme()));
                    followState = false;
                }
            }

            @Override
            public void onFailure(retrofit2.Call<FollowResponse> call, Throwable t) {
                // On a connectivity failure the filled icon stays and followState keeps its
                // earlier value; only the toast reports the problem.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(RestaurantPage.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    // Other failures revert the icon and state before offering a retry.
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.emptyheart, getApplicationContext().getTheme()));
                    followState = false;
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                Follow(ivFollow);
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
        });
    }

    /**
     * Mirror of Follow: the icon empties at once, and followState becomes false only once the
     * server confirms.
     */
    public void UnFollow(final ImageView ivFollow) {
        ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.emptyheart, getApplicationContext().getTheme()));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        FollowRequest request = new FollowRequest();
        request.organizationID = supplier.organizationID;
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient organizationClient = RetrofitClient.getClient(this).create(OrganizationClient.class);
        retrofit2.Call<FollowResponse> call;
        // Same request body as Follow, sent through the UnFollow endpoint.
        call = organizationClient.UnFollow(headers, request);
        call.enqueue(new retrofit2.Callback<FollowResponse>() {
            @Override
            public void onResponse(retrofit2.Call<FollowResponse> call, retrofit2.Response<FollowResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    followState = false;
                    // Refetching the count after success removes this user from the number shown.
                    GetFollowers();
                } else if (response.errorBody() != null) {
                    // A server error restores the filled heart and true.
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.heart, getApplicationContext().getTheme()));
                    followState = true;
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    UnFollow(ivFollow);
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
                } else {
                    // Success without a body, or failure without an error body, also restores the
                    // followed state.
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.heart, getApplicationContext().getTheme()));
                    followState = true;
                }
            }

            @Override
            public void onFailure(retrofit2.Call<FollowResponse> call, Throwable t) {
                // As in Follow, a connectivity failure keeps the optimistic empty icon and leaves
                // followState as it was.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(RestaurantPage.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    ivFollow.setImageDrawable(getResources().getDrawable(R.drawable.heart, getApplicationContext().getTheme()));
                    followState = true;
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                UnFollow(ivFollow);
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
        });
    }


    /**
     * Fills the header from the supplier held in the field: title, logo, rating, today's open
     * status and the image gallery.
     */
    public void PopulateSupplierDetails() {
        TextView tvTitle = findViewById(R.id.tvRestaurantTitle);
        // Returns early if the layout lacks the title view, so none of the header below is
        // touched.
        if (tvTitle == null) {
            return;
        }
        tvTitle.setText(supplier.title);
        ImageView ivLogo = findViewById(R.id.ivLogoSmall);
        // A null or empty logo skips the load and keeps the layout's default image; otherwise
        // Picasso shows a progress placeholder and falls back to the restaurant drawable on error.
        if (supplier.logo != null && !supplier.logo.equals("")) {
            Picasso.get().load(supplier.logo).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(ivLogo);
        }
        RatingBar rbRating = findViewById(R.id.rbRestaurantRating);
        // A missing rating shows as zero stars.
        if (supplier.rating != null) {
            rbRating.setRating(supplier.rating.value);
        } else {
            rbRating.setRating(0);
        }
        TextView tvOpen = findViewById(R.id.tvStatus);
        TextView tvOpeningInterval = findViewById(R.id.tvOpeningInterval);
        Calendar mydate = Calendar.getInstance();
        mydate.set(2019, 8 - 1, 14);
        Calendar cal = Calendar.getInstance();
        // Calendar counts Sunday as 1, so subtracting 1 gives 0 for Sunday up to 6 for Saturday,
        // the scale compared with each entry's day.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // HOUR_OF_DAY runs 0 to 23 in the device's time zone; minutes are never compared.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (supplier.openingHours != null && supplier.openingHours.size() > 0) {
            // Entries for other days each set the closed-rest-of-day text; the first entry for
            // today overwrites it and breaks, so only the first matching entry counts and a week
            // with no entry for today ends closed.
            for (OpeningHour i : supplier.openingHours) {
                if (i.day == day) {
                    tvOpeningInterval.setVisibility(View.VISIBLE);
                    // Times are strings of the form HHMM. padStart to four characters restores a
                    // dropped leading zero. For example, "930" becomes "0930", giving hour "09"
                    // and minutes "30". The first check shows "open" for any hour at or after
                    // opening and before the closing hour, or a closing hour earlier than the
                    // opening one (a span past midnight, e.g. 1800 to 0200).
                    int startH = Integer.valueOf(Strings.padStart(i.startHour, 4, '0').substring(0, 2));
                    int endH = Integer.valueOf(Strings.padStart(i.endHour, 4, '0').substring(0, 2));
                    // Traces for 0900 to 2200: at hour 21, 9 <= 21 and 22 > 21, so open; at hour
                    // 22 the end test fails and the next branch gives closing soon; at hour 8 it
                    // is closed with "Opens - 09:00".
                    if (startH <= hour && (endH > hour || endH < startH)) {
                        tvOpen.setText(getString(R.string.open));
                        tvOpen.setTextColor(Color.GREEN);
                        // The closing time shows as HH:MM from the padded string, for example
                        // "2200" gives "Closing - 22:00".
                        tvOpeningInterval.setText("Closing - " + Strings.padStart(i.endHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.endHour, 4, '0').substring(2, 4));

                        break;
                    } else if (endH == hour) {
                        tvOpen.setText(getString(R.string.closingSoon));
                        tvOpen.setTextColor(Color.GREEN);
                        tvOpeningInterval.setText("Closing - " + Strings.padStart(i.endHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.endHour, 4, '0').substring(2, 4));
                        break;
                    } else {
                        tvOpen.setText(getString(R.string.closed));
                        tvOpen.setTextColor(Color.RED);
                        tvOpeningInterval.setText("Opens - " + Strings.padStart(i.startHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.startHour, 4, '0').substring(2, 4));
                        break;
                    }
                } else {
                    // Set for each entry that is not today, so with no entry for today this is the
                    // text that remains.
                    tvOpen.setText(getString(R.string.closedRestOfDay));
                    tvOpen.setTextColor(Color.RED);
                    // Only the "closed rest of day" branch hides the interval text. An entry
                    // matching today makes it visible again.
                    tvOpeningInterval.setVisibility(View.GONE);

                }

            }
        }

        // With attachments, the gallery shows them; with none, the logo branch is taken instead.
        if (supplier != null && supplier.attachments != null && supplier.attachments.size() > 0) {
            int count = 0;
            // Sized to the attachment count and filled by the running count index in the same
            // order as the list.
            listImages = new String[supplier.attachments.size()];
            for (Attachment pictureItem : supplier.attachments) {
                ImageList imageItem = new ImageList();
                imageItem.setImage_URL(pictureItem.filePath);
                imageItem.setImage_title(pictureItem.fileName);
                createLists.add(imageItem);
                listImages[count] = pictureItem.filePath;
                count++;
            }
            // The adapter gets both the attachment objects and the list of their file paths.
            recyclerView.setAdapter(new ImageAdapter(cxt, supplier.attachments, Arrays.asList(listImages)));
        } else if (supplier.logo != null && !supplier.logo.equals("")) {
            ImageView ivWeb = new ImageView(cxt);
            Picasso.get()
                    .load(supplier.logo)
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(ivWeb);

        }
    }

    /**
     * Fetches a fresh supplier record, replaces the supplier field with it and redraws the rating,
     * today's status and the gallery; the title and logo views are left alone.
     */
    public void GetSupplierDetails() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RetrofitClient retrofitClient = new RetrofitClient();
        SupplierClient supplierClient = RetrofitClient.getClient(this).create(SupplierClient.class);
        retrofit2.Call<Supplier> call;
        // Besides the organization ID, the request passes the time from Util.dateAsUTC in seconds,
        // since getTime() counts milliseconds and is divided by 1000, and appOrganizationID.
        call = supplierClient.GetSupplierDetails(ApiHandler.getBaseHeader(this), supplier.organizationID, Util.dateAsUTC(new Date()).getTime() / 1000, appOrganizationID);
        call.enqueue(new retrofit2.Callback<Supplier>() {
            @Override
            public void onResponse(retrofit2.Call<Supplier> call, retrofit2.Response<Supplier> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // From here on every other method that reads supplier sees the fetched record.
                    supplier = response.body();
                    RatingBar rbRating = findViewById(R.id.rbRestaurantRating);
                    if (supplier.rating != null) {
                        rbRating.setRating(supplier.rating.value);
                    } else {
                        rbRating.setRating(0);
                    }
                    TextView tvOpen = findViewById(R.id.tvStatus);
                    TextView tvOpeningInterval = findViewById(R.id.tvOpeningInterval);
                    Calendar mydate = Calendar.getInstance();
                    mydate.set(2019, 8 - 1, 14);
                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    if (supplier.openingHours != null && supplier.openingHours.size() > 0) {
                        for (OpeningHour i : supplier.openingHours) {
                            if (i.day == day) {
                                // Here the first test compares only the start hour taken from the
                                // unpadded string, so any hour at or after opening reads as open.
                                if (Integer.valueOf(i.startHour.substring(0, 2)) <= hour) {
                                    tvOpen.setText(getString(R.string.open));
                                    tvOpen.setTextColor(Color.GREEN);
                                    tvOpeningInterval.setText("Closing - " + Strings.padStart(i.endHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.endHour, 4, '0').substring(2, 4));

                                    break;
                                } else if (Integer.valueOf(i.endHour.substring(0, 2)) == hour) {
                                    tvOpen.setText(getString(R.string.closingSoon));
                                    tvOpen.setTextColor(Color.GREEN);
                                    tvOpeningInterval.setText("Closing - " + Strings.padStart(i.endHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.endHour, 4, '0').substring(2, 4));
                                    break;
                                } else if (Integer.valueOf(Strings.padStart(i.endHour, 4, '0').substring(0, 2)) > hour) {
                                    tvOpen.setText(getString(R.string.closed));
                                    tvOpen.setTextColor(Color.RED);
                                    tvOpeningInterval.setText("Opens - " + Strings.padStart(i.startHour, 4, '0').substring(0, 2) + ":" + Strings.padStart(i.startHour, 4, '0').substring(2, 4));
                                    break;
                                }
                            } else {
                                // As in PopulateSupplierDetails, an entry for another day sets
                                // closed rest of day and hides the interval; a later match for
                                // today changes the text but does not make the interval visible
                                // again here.
                                tvOpen.setText(getString(R.string.closedRestOfDay));
                                tvOpen.setTextColor(Color.RED);
                                tvOpeningInterval.setVisibility(View.GONE);

                            }

                        }
                    }
                    // Same gallery build as in PopulateSupplierDetails, so createLists grows again
                    // on each successful fetch.
                    if (supplier != null && supplier.attachments != null && supplier.attachments.size() > 0) {
                        int count = 0;
                        listImages = new String[supplier.attachments.size()];
                        for (Attachment pictureItem : supplier.attachments) {
                            ImageList imageItem = new ImageList();
                            imageItem.setImage_URL(pictureItem.filePath);
                            imageItem.setImage_title(pictureItem.fileName);
                            createLists.add(imageItem);
                            listImages[count] = pictureItem.filePath;
                            count++;
                        }
                        recyclerView.setAdapter(new ImageAdapter(cxt, supplier.attachments, Arrays.asList(listImages)));
                    } else if (supplier.logo != null && !supplier.logo.equals("")) {
                        ImageView ivWeb = new ImageView(cxt);
                        Picasso.get()
                                .load(supplier.logo)
                                .error(R.drawable.restaurant)
                                .placeholder(R.drawable.progress_animation)
                                .into(ivWeb);

                    }
                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    // Error replies show a retry dialog only when ApiHandler.isAuthenticated
                    // returns true; retry reruns the whole fetch.
                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    GetSupplierDetails();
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

            @Override
            public void onFailure(retrofit2.Call<Supplier> call, Throwable t) {
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(RestaurantPage.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches the list of accounts following this supplier and shows how many there are in
     * tvFollowers.
     */
    public void GetFollowers() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        // Built like GetFollow's URL, with followers in place of follow before the organization
        // ID.
        String url = res.getString(R.string.ApiURL) + "organization/followers/" + supplier.organizationID;
        RetrofitClient retrofitClient = new RetrofitClient();
        OrganizationClient organizationClient = RetrofitClient.getClient(this).create(OrganizationClient.class);
        retrofit2.Call<List<FollowAccount>> call;
        call = organizationClient.getFollowers(headers, url);
        call.enqueue(new retrofit2.Callback<List<FollowAccount>>() {
            @Override
            public void onResponse(retrofit2.Call<List<FollowAccount>> call, retrofit2.Response<List<FollowAccount>> response) {
                TextView tv = findViewById(R.id.tvFollowers);
                // Only the list size is used; the accounts themselves are not read.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {

                    if (tv != null) {
                        // Three accounts in the reply show as "3".
                        tv.setText(String.valueOf(response.body().size()));
                    }

                } else if (response.errorBody() != null) {
                    JSONObject errorObject = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(errorObject, cxt)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    GetFollowers();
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
                } else {
                    if (tv != null) {
                        tv.setText("0");
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<FollowAccount>> call, Throwable t) {
                // A connectivity failure gets only a toast; other failures offer a dialog whose
                // retry reruns this request.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(RestaurantPage.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(RestaurantPage.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetFollowers();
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
        });
    }

    /**
     * Touches that no view consumed are also fed to the gesture detector, whose result is
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);

    }

    /**
     * Lets the views handle the event first, so taps and scrolls still work, then feeds the same
     * event to the gesture detector and returns its result in place of the views' result.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);
        return gestureDetector.onTouchEvent(e);

    }

    /**
     * Supplies the four tab fragments and their labels to the ViewPager and, through it, to the
     * TabLayout.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            // With this behavior only the visible tab's fragment is resumed; the others kept alive
            // by the offscreen limit stay started.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            About aboutFrag = new About();
            Location locationFrag = new Location();
            Review ratingFrag = new Review();
            Contact contactFrag = new Contact();
            // One Bundle instance is shared by all four fragments, each reading the supplier
            // wrapper under "supplier".
            Bundle args = new Bundle();
            args.putBinder("supplier", new ObjectWrapperForBinder(supplier));
            aboutFrag.setArguments(args);
            contactFrag.setArguments(args);
            locationFrag.setArguments(args);
            ratingFrag.setArguments(args);
            // The order of these calls fixes the tab order: About us at 0, Location at 1, Reviews
            // at 2 and Contact at 3.
            addFrag(aboutFrag, "About us");
            addFrag(locationFrag, "Location");
            addFrag(ratingFrag, "Reviews");
            addFrag(contactFrag, "Contact");

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in the constructor instead of creating one, so each
            // position always maps to the same fragment object.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // Always 4, since fragments are added only in the constructor.
            return mFragmentList.size();
        }

        /**
         * Adds to both lists together so a fragment and its title share an index.
         */
        private void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Labels are the fixed English strings given in the constructor, looked up by the same
            // index as the fragment.
            return mFragmentTitleList.get(position);
        }
    }
}
