/*
 * Search screen with three modes picked from a radio group: restaurants near a position
 * (SupplierClient.GetPlacesWithSearch), products (ProductClient.GetSearchArticles) and restaurants
 * with reservation availability (UserClient.getReservationsRestaurants). Each mode has a
 * first-page method that shows a spinner, rebuilds a RecyclerView and adds a scroll listener, and
 * a silent method that appends later pages using the shared take, took and skip counters. Filter
 * values live in default shared preferences, are read into fields in onResume and are wiped by
 * clearSelections. Location is gathered in onCreate and kept current by a listener, and each
 * request is stored in the calls map so a newer request of the same kind cancels the older one.
 */
package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MenuListItem;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.MenuItemsAdapter;
import com.braralin.www.begourmet.api.adapters.RestaurantItemsAdapter;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.braralin.www.begourmet.utils.ApiHandler.getAuthorizeHeader;
import static com.braralin.www.begourmet.utils.ApiHandler.getJsonObject;
import static com.braralin.www.begourmet.utils.ApiHandler.isAuthenticated;

public class PopActivity extends BaseActivity {

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_LOCATION = 199;
    /**
     * Fix that each first-page search copies into latitude and longitude before it builds its
     * request. It is set in onCreate from saved preferences or the location providers, and the
     * listener replaces it on every update.
     */
    private Location location;
    /**
     * Last accepted coordinates, 0 until a fix is accepted. The restaurant search sends a 0
     * coordinate as null, while the product and reservation searches send the number as it is.
     */
    private double longitude;
    private double latitude;
    /**
     * Provider name chosen by the location manager among enabled providers; it is the second
     * fallback after GPS when looking for a last known fix.
     */
    private String bestProvider;
    /**
     * GPS updates are registered on this manager in onCreate and removed in onDestroy, so the
     * listener stops receiving fixes once the activity is gone.
     */
    private LocationManager locationManager;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderClient fusedLocationClient;
    private Session session;
    private User user;
    /**
     * All three counters go back to 50, 50 and 0 whenever the term, the mode or the filters
     * change. take is the page size and is never changed; took counts what has been requested so
     * far and drives the half-way paging check; skip is the offset sent with the next request.
     */
    public int take = 50; // how much should be loaded on start
    public int took = 50; // how much has been loaded
    public int skip = 0; // don't skip anything
    /**
     * Milliseconds since the epoch. It starts at the creation time, but onResume replaces it with
     * the stored "date" preference or 0, so after the first resume a 0 means no date was chosen.
     * The reservation search sends it, and the default-filter checks compare it with the current
     * time.
     */
    public long date = Calendar.getInstance().getTime().getTime();
    /**
     * Only read by the default-filter checks, which expect 1; onResume maps a stored 0 to 1.
     */
    public int persons = 1;
    /**
     * 6 is both the fallback used when the stored category is 0 and the value the default-filter
     * checks require.
     */
    int searchCategoryID = 6;
    /**
     * The activity itself, used as the Context for new views and for the authentication check on
     * error responses.
     */
    private Context cxt = this;
    /**
     * Term stored by the debounced text watcher. When the mode changes or filters are reapplied, a
     * term shorter than 3 characters is sent as null.
     */
    private String searchKeyValue = "";
    /**
     * Text of the checked radio button. Searches are dispatched by exact string comparison with
     * "By Location", "By Product" and "By Availability", so these must match the button labels.
     */
    private String mySelectedTag = "By Location";
    /**
     * Rows shown by the product adapter. Each first product page replaces this with a new list,
     * and populateMenu appends to whichever list is current.
     */
    private List<MenuListItem> listItems = new ArrayList<>();
    /**
     * Shared by the location and availability modes: both first-page methods replace it with a new
     * list bound to a new RestaurantItemsAdapter, and both silent methods append to it.
     */
    private List<Supplier> listItemsRestaurants = new ArrayList<>();
    /**
     * Last accepted location. It starts at latitude 0 and longitude 0, so the first real fix away
     * from that point passes the 50 metre check used by the location code.
     */
    private Location targetLocation = new Location("");
    /**
     * Distance filter, or null when the stored fraction is 0. The default-filter checks treat only
     * null as no distance filter.
     */
    private Integer distance = 0;
    private MenuItemsAdapter mAdapter;
    private RestaurantItemsAdapter mAdapterRestaurants;
    private List<Product> products;
    private List<Supplier> suppliers;
    /**
     * At most one error dialog is kept: any previous one is cancelled before a new one is built.
     */
    private AlertDialog alertDialog;
    private Resources res;
    /**
     * These filter fields use null for not set; onResume turns an empty stored string into null.
     */
    private String searchPromotion = null;
    private String searchCuisine = null;
    private String searchSpecific = null;
    private String searchTags = null;
    private String searchDietary = null;
    private String searchAllergies = null;
    private String priceFrom = null;
    private String priceTo = null;
    private String calorieFrom = null;
    private String calorieTo = null;
    /**
     * Unlike the other filters, an unset country is the empty string, which the restaurant
     * requests convert to null.
     */
    private String countryCode = "";

    /**
     * True at creation so the first onResume loads results. After that it is false until the
     * filter screen returns RESULT_OK with "filterChanged" set to true.
     */
    private boolean forceUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only on API levels above 26 is the requested orientation released to unspecified; on 26
        // and below the orientation otherwise requested stays in force. This runs before
        // super.onCreate.
        if (android.os.Build.VERSION.SDK_INT > 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop);
        res = getResources();
        // Wipes filter preferences left from an earlier visit before onResume reads them. apply
        // writes to disk later, but the in-memory preferences change at once, so onResume already
        // sees the empty values.
        clearSelections();

        ImageView ivExit = findViewById(R.id.ivExit);
        // Closing through this icon finishes with the bottom-in and top-out animation; filters are
        // cleared here only through onDestroy, unlike the back paths below.
        ivExit.setOnClickListener(view -> {
            PopActivity.this.finish();
            PopActivity.this.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });
        session = new Session(cxt);
        user = session.getUser();
        EditText term = findViewById(R.id.etSearch);
        // Each keystroke resets paging, and the search itself runs only once typing has paused for
        // 500 ms.
        term.addTextChangedListener(new TextWatcher() {
            // Bound to the main looper so the delayed search runs on the UI thread, where it
            // changes view visibility.
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Resetting here means a new term always starts again from the first page, even if
                // the previous term had been scrolled several pages deep.
                take = 50; // how much should be loaded on start
                took = 50; // how much has been loaded
                skip = 0;
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Dropping the pending runnable before posting a new one gives the debounce:
                // typing "pizza" quickly schedules five runs but only the last one survives, 500
                // ms after the final letter.
                handler.removeCallbacks(workRunnable);
                workRunnable = () -> {
                    populateBySearch(editable.toString());
                };
                handler.postDelayed(workRunnable, 500 /*delay*/);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Unlike the radio and resume paths, the typed term is sent as it is, even when empty
            // or shorter than 3 characters. The term is stored only after the search has been
            // started.
            private void populateBySearch(String termSearch) {
                if(mySelectedTag != null && mySelectedTag.equals("By Location")) {
                    populateRestaurantsSearch(termSearch.toString());
                }
                else if (mySelectedTag != null && mySelectedTag.equals("By Product")) {
                    populateMenuSearch(termSearch.toString());
                }
                else if (mySelectedTag != null && mySelectedTag.equals("By Availability")) {
                    populateReservationSearch(termSearch.toString());
                }
                searchKeyValue = termSearch.toString();
            }
        });

        Button btnMap = findViewById(R.id.btnMap);
        // The map screen receives the current debounced term in the "searchKey" extra.
        btnMap.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Map.class);
            intent.putExtra("searchKey", searchKeyValue);
            startActivity(intent);
        });

        RadioGroup radioGroup = findViewById(R.id.rGroup);
        // A mode change clears the old list and the search field. If the field held text, clearing
        // it also fires the watcher above, which schedules its own search with an empty term;
        // searchKeyValue keeps the earlier term until that delayed run, so the search started
        // below still sees it.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedRadioButton = group.findViewById(checkedId);
            mySelectedTag = checkedRadioButton.getText().toString();
            RelativeLayout productsView = findViewById(R.id.productScroll);
            productsView.removeAllViews();
            term.getText().clear();
            // Hints are chosen by button id, while the search dispatch uses the button label
            // stored in mySelectedTag.
            if(checkedRadioButton.getId() == R.id.rbRestaurant) {
                term.setHint("Search Restaurant");
            }
            else if (checkedRadioButton.getId() == R.id.rbFood) {
                term.setHint("Search Food");
            }
            else if (checkedRadioButton.getId() == R.id.rbReservation) {
                term.setHint("Search Restaurants");
            }

            // The default-filter case: no promotion, cuisine, specific or country filter, a price
            // range of exactly 0 to 1000, category 6, a date not in the future, 1 person, no
            // distance and a term under 3 characters. A null price bound fails the check, and both
            // bounds must parse as integers when set, or Integer.valueOf throws.
            if ((searchPromotion == null && searchCuisine == null && searchSpecific == null && countryCode.equals(""))
                    && (priceFrom != null && priceTo != null && Integer.valueOf(priceFrom) == 0 && Integer.valueOf(priceTo) == 1000
                    && searchCategoryID == 6 && date <= new Date().getTime() && persons == 1 && distance == null)
                    && (searchKeyValue.length() < 3)){
                take = 50; // how much should be loaded on start
                took = 50; // how much has been loaded
                skip = 0; // don't skip anything
                // In the default case a load starts only when the term is empty; a term of 1 or 2
                // characters starts nothing here.
                if(mySelectedTag != null && mySelectedTag.equals("By Location") && searchKeyValue.length() == 0)
                    populateRestaurantsSearch(null);
                else if(mySelectedTag != null && mySelectedTag.equals("By Product") && searchKeyValue.length() == 0)
                    populateMenuSearch(null);
                else if(mySelectedTag != null && mySelectedTag.equals("By Availability") && searchKeyValue.length() == 0)
                    populateReservationSearch(null);
            }
            else {
                take = 50; // how much should be loaded on start
                took = 50; // how much has been loaded
                skip = 0; // don't skip anything

                // With filters set, terms under 3 characters become null: "ab" is sent as null,
                // while "abc" is sent as "abc".
                if(mySelectedTag != null && mySelectedTag.equals("By Location"))
                    populateRestaurantsSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
                else if(mySelectedTag != null && mySelectedTag.equals("By Product"))
                    populateMenuSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
                else if(mySelectedTag != null && mySelectedTag.equals("By Availability"))
                    populateReservationSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // String.valueOf turns a null provider into the text "null".
                bestProvider = String.valueOf(locationManager.getBestProvider(criteria, true));
                // Saved coordinates are used only when neither fine nor coarse location permission
                // is granted and both "latitude" and "longitude" preferences are non-empty; each
                // must parse as a double, or Double.valueOf throws.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // without permission, use the last stored coordinates
                    if(!Objects.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("latitude", ""), "")
                            && !Objects.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("longitude", ""), "")) {
                        location = new Location("");
                        String latitude = PreferenceManager.getDefaultSharedPreferences(this).getString("latitude", "");
                        Objects.requireNonNull(latitude);
                        location.setLatitude(Double.valueOf(latitude));
                        String longitude = PreferenceManager.getDefaultSharedPreferences(this).getString("longitude", "");
                        Objects.requireNonNull(longitude);
                        location.setLongitude(Double.valueOf(longitude));
                    }
                }
                else {
                    // Requests GPS fixes at most every 1000 ms and only after 50 m of movement,
                    // delivered to locationListener on the calling main thread.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, locationListener);
                    // Tries the last known GPS fix first, then the best enabled provider, then the
                    // no-argument getLastKnownLocation().
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // fall back to the best available provider
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(bestProvider);
                    }
                    // fall back to getLastKnownLocation()
                    if (location == null) {
                        location = getLastKnownLocation();
                    }

                    // The fused provider is asked only when the fix just found differs from the
                    // stored latitude and longitude in both coordinates and lies more than 50 m
                    // from targetLocation; with all of them still 0, any fix away from 0,0
                    // qualifies.
                    if (location != null && latitude != location.getLatitude() && longitude != location.getLongitude() &&
                            location.distanceTo(targetLocation) > 50) {

                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, targetLocation -> {
                                    if (targetLocation != null && latitude != targetLocation.getLatitude() && longitude != targetLocation.getLongitude() &&
                                            targetLocation.distanceTo(this.targetLocation) > 50) {
                                        latitude = targetLocation.getLatitude();
                                        longitude = targetLocation.getLongitude();
                                        this.targetLocation = targetLocation;
                                    }
                                }).addOnFailureListener(e -> {
                            // A failed fused lookup is only logged; the coordinates already stored
                            // stay in use.
                            Log.d("MapDemoActivity", "Error trying to get last GPS location");
                            e.printStackTrace();
                        });
                    }

                }
        Button btnBack = findViewById(R.id.btnBack);
        // Finishes first and then clears the filter preferences, so the next visit starts without
        // filters.
        btnBack.setOnClickListener(v -> {
            // Handle clicks for btnBack
            finish();
            clearSelections();
        });
        LinearLayout btnFilter = findViewById(R.id.btnFilter);
        // The label of the checked radio button decides which flags the filter screen gets; the
        // result comes back through onActivityResult under request code 12345.
        btnFilter.setOnClickListener(v -> {
            // Handle clicks for btnFilter
            RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId()); // get selected radio button from radioGroup
            Intent intent = new Intent(getApplicationContext(), Filter.class);
            intent.putExtra("byRestaurant", radioButton.getText().equals("By Location"));
            intent.putExtra("byReservation", radioButton.getText().equals("By Availability"));
            startActivityForResult(intent, 12345, null);
        });
    }

    private void ShowDefault() {
        LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
        noRestaurantView.setVisibility(View.VISIBLE);
        RelativeLayout restaurantsView = findViewById(R.id.productScroll);
        restaurantsView.setVisibility(View.GONE);
    }

    /**
     * First page for the "By Location" mode. It shows the spinner, refreshes the coordinates,
     * sends the request, and on a non-empty reply builds a new RecyclerView with a paging
     * listener; an empty reply or a failure shows the no-restaurant view, with a retry dialog for
     * failures and for error bodies that pass isAuthenticated.
     */
    private void populateRestaurantsSearch(String searchValue) {
        LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
        noRestaurantView.setVisibility(View.GONE);
        RelativeLayout productsView = findViewById(R.id.productScroll);
        productsView.setVisibility(View.GONE);
        RelativeLayout loadingView = findViewById(R.id.loading_spinner);
        loadingView.setVisibility(View.VISIBLE);

        // A fix at exactly 0,0 is ignored so the previously stored coordinates stay in use; a fix
        // with either coordinate non-zero replaces both.
        if(location != null && (location.getLatitude() != 0D
                || location.getLongitude() != 0D)) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        final SupplierClient restaurantClient = retrofitClient.getClient(this).create(SupplierClient.class);

        // Coordinates of exactly zero are sent as null rather than as numbers. An empty
        // countryCode is sent as null, while a non-empty or null value is passed through as it is.
        Call<List<Supplier>> call = restaurantClient.GetPlacesWithSearch(ApiHandler
                .getBaseHeader(this), 5
                , latitude != 0 ? String.valueOf(latitude) : null
                , longitude != 0 ? String.valueOf(longitude) : null ,
                distance, searchValue, searchPromotion, searchCuisine, searchSpecific,
                countryCode == null || !countryCode.equals("") ? countryCode : null, take, skip);

        // Requests are tracked by method name. Starting a new first-page search cancels the
        // previous one that has not finished, so only the latest term fills the list; the
        // cancelled call reports through onFailure with isCanceled true and is ignored there.
        if (calls != null && calls.containsKey("populateRestaurantsSearch")) {
            Call prevCall = calls.get("populateRestaurantsSearch");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        // Replaces the earlier entry, so the map always holds the newest call of this kind.
        calls.put("populateRestaurantsSearch", call);

        call.enqueue(new Callback<List<Supplier>>() {
                         @Override
                         public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                             // A successful reply with an empty list lands in the else branch with
                             // no error body, which just shows the no-restaurant view.
                             if (response.body() != null && response.body().size() > 0) {
                                 // The previous list view is removed so each first page starts
                                 // from a fresh RecyclerView.
                                 productsView.removeAllViews();
                                 // fill our item
                                 listItemsRestaurants = new ArrayList<>();
                                 mAdapterRestaurants = new RestaurantItemsAdapter(listItemsRestaurants);

                                 // The scroll listener added below captures searchValue, so later
                                 // pages always reuse the term of this first page.
                                 RecyclerView recyclerView = new RecyclerView(cxt);
                                 recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                                         RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

                                 MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(cxt);
                                 mLayoutManager.isAutoMeasureEnabled();
                                 recyclerView.setLayoutManager(mLayoutManager);
                                 // Fixed size is declared because items are appended and the view
                                 // itself never resizes with its content.
                                 recyclerView.setHasFixedSize(true);
                                 recyclerView.setItemAnimator(new DefaultItemAnimator());
                                 recyclerView.setAdapter(mAdapterRestaurants);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.setClipToPadding(false);
                                 // The cast holds because RecyclerView.LayoutParams were set just
                                 // above; they are margin params, which allows the Dim5 top
                                 // margin.
                                 ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                                 RecyclerView.LayoutParams marginParams = (RecyclerView.LayoutParams) layoutParams;
                                 marginParams.setMargins(0, (int) res.getDimension(R.dimen.Dim5), 0, 0);
                                 recyclerView.setLayoutParams(marginParams);

                                 // With clipToPadding off, the Dim70 top and bottom padding leaves
                                 // room at the ends while items still draw through the padded area
                                 // during scrolling.
                                 recyclerView.setPadding(0, (int) res.getDimension(R.dimen.Dim70), 0, (int) res.getDimension(R.dimen.Dim70));
                                 productsView.addView(recyclerView);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                     @Override
                                     public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                         super.onScrollStateChanged(recyclerView, newState);
                                         // getCurrentItem returns the first visible position, or
                                         // -1 when nothing is shown, so an empty list never
                                         // triggers a page load.
                                         int itemCount = getCurrentItem(recyclerView);
                                         // Paging rule: when the first visible position reaches
                                         // half of what has been loaded, the next page is
                                         // requested. With take 50, position 25 triggers a load;
                                         // skip becomes 50 and took becomes 100, so the next
                                         // trigger is at position 50. The check runs only when
                                         // the list settles, so a fling loads one page.
                                         if(newState == RecyclerView.SCROLL_STATE_IDLE && took / 2 <= itemCount) {
                                             // Both counters advance before the silent request is
                                             // built, so it asks for the next offset: the first
                                             // trigger sends skip 50.
                                             skip += take;
                                             took += take;

                                             populateRestaurantsSearchSilent(searchValue);
                                         }
                                     }
                                 });
                                 // Fills the list the new adapter was given; the adapter is only
                                 // notified afterwards.
                                 populateRestaurants(response.body());
                                 suppliers = response.body();
                                 // Raises max recycled views to the loaded item count
                                 recyclerView.getRecycledViewPool().setMaxRecycledViews(0, response.body().size());
                                 mAdapterRestaurants.notifyDataSetChanged();

                                 // Resets max number of recycled views afterwards
                                 new Handler().post(() -> {
                                     recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1);
                                 });

                                 // The list becomes visible only after the data is in place,
                                 // replacing the spinner.
                                 loadingView.setVisibility(View.GONE);
                                 productsView.setVisibility(View.VISIBLE);
                             }
                             else {
                                 // The error body is parsed as JSON, and a dialog is built only
                                 // when isAuthenticated returns true for it.
                                 if (response.errorBody() != null) {
                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                     JSONObject errorObject = getJsonObject(response.errorBody());
                                     if (isAuthenticated(errorObject, cxt)) {
                                         if (alertDialog != null) {
                                             alertDialog.cancel();
                                         }
                                         // The message comes from the error's "message" field or
                                         // falls back to the connection_lost text. The dialog
                                         // cannot be dismissed by tapping outside, and Try again
                                         // reruns this first-page search with the same term and
                                         // the current take and skip.
                                         alertDialog = new AlertDialog.Builder(PopActivity.this)
                                                 .setTitle(res.getString(R.string.something_went_wrong))
                                                 .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                                 .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                     dialog.cancel();
                                                     populateRestaurantsSearch(searchValue);
                                                 })
                                                 .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                     dialog.cancel();
                                                 })
                                                 .setCancelable(false)
                                                 .setIcon(android.R.drawable.ic_dialog_alert)
                                                 .create();

                                         // cxt is this activity, so the cast holds; the dialog is
                                         // shown only while the activity is not finishing.
                                         if (cxt instanceof Activity) {
                                             Activity activity = (Activity) cxt;
                                             if (activity != null && !activity.isFinishing()) {
                                                 alertDialog.show();
                                             }
                                         }
                                     }
                                 } else {
                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<List<Supplier>> call, Throwable t) {
                             // Cancelled calls are skipped entirely, since a newer request of the
                             // same kind now owns the views.
                             if (!call.isCanceled()) {
                                 loadingView.setVisibility(View.GONE);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 // A missing connection gets only a short toast, without the retry
                                 // dialog.
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateRestaurantsSearch(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Loads a later page for the location mode without showing the spinner, using the getClient
     * overload with three 60 arguments. It appends to the current restaurant list, and only an
     * error body changes the views.
     */
    public void populateRestaurantsSearchSilent(String searchValue) {
        RetrofitClient retrofitClient = new RetrofitClient();
        final SupplierClient restaurantClient = retrofitClient.getClient(this, 60, 60, 60).create(SupplierClient.class);

        Call<List<Supplier>> call = restaurantClient.GetPlacesWithSearch(ApiHandler
                .getBaseHeader(this), 5
                , latitude != 0 ? String.valueOf(latitude) : null
                , longitude != 0 ? String.valueOf(longitude) : null ,
                distance, searchValue, searchPromotion, searchCuisine, searchSpecific,
                countryCode == null || !countryCode.equals("") ? countryCode : null, take, skip);

        // Keyed separately from the first-page call, so a page request cancels only an earlier
        // page request and never the first-page search.
        if (calls != null && calls.containsKey("populateRestaurantsSearchSilent")) {
            Call prevCall = calls.get("populateRestaurantsSearchSilent");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        calls.put("populateRestaurantsSearchSilent", call);

        call.enqueue(new Callback<List<Supplier>>() {
                         @Override
                         public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                             // An empty page changes nothing, but took and skip have already
                             // advanced. Example: after page two comes back empty, took is 100 and
                             // skip 50, so the next idle scroll reaching position 50 asks for skip
                             // 100.
                             if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                                 populateRestaurants(response.body());
                                 // mAdapterRestaurants is the adapter built by the last restaurant
                                 // or availability first page, which is bound to
                                 // listItemsRestaurants.
                                 mAdapterRestaurants.notifyDataSetChanged();
                             } else if (response.errorBody() != null) {

                                 // The views are looked up here because this method has no
                                 // captured references to them; an error hides the whole list,
                                 // including pages already loaded.
                                 LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 RelativeLayout restaurantsView = findViewById(R.id.productScroll);
                                 restaurantsView.setVisibility(View.GONE);
                                 JSONObject errorObject = getJsonObject(response.errorBody());
                                 if (isAuthenticated(errorObject, cxt)) {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 // Retrying keeps the current skip, which was already
                                                 // advanced for this page, so the same page is
                                                 // requested again.
                                                 populateRestaurantsSearchSilent(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
                         public void onFailure(Call<List<Supplier>> call, Throwable t) {
                             // Failures here leave the loaded list visible; only the toast or
                             // dialog is shown.
                             if (!call.isCanceled()) {
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateRestaurantsSearchSilent(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Appends without checking for duplicates; callers notify the adapter afterwards.
     */
    protected void populateRestaurants(List<Supplier> suppliers) {

        listItemsRestaurants.addAll(suppliers);
    }

    /**
     * First page for the "By Product" mode. Unlike the restaurant search it sends the
     * authorization header, passes latitude and longitude as numbers even when 0, and uses the
     * getClient overload with three 60 arguments.
     */
    private void populateMenuSearch(String searchValue) {
        LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
        noRestaurantView.setVisibility(View.GONE);
        RelativeLayout productsView = findViewById(R.id.productScroll);
        productsView.setVisibility(View.GONE);
        RelativeLayout loadingView = findViewById(R.id.loading_spinner);
        loadingView.setVisibility(View.VISIBLE);

        if(location != null && (location.getLatitude() != 0D
                || location.getLongitude() != 0D)) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(this, 60, 60, 60).create(ProductClient.class);
        // The current time goes in seconds: 12,345,678 ms divided by 1000L gives 12,345, with the
        // remainder dropped by long division.
        Call<List<Product>> call = productClient.GetSearchArticles((getAuthorizeHeader(this)), searchCategoryID, searchTags,
                latitude, longitude, distance, searchValue, priceFrom, priceTo, take, skip, new Date().getTime() / 1000L,
                searchDietary, searchAllergies, calorieFrom, calorieTo);

        // Same cancel-and-replace rule as the restaurant search, under its own key, so switching
        // modes does not cancel a request of another mode.
        if (calls != null && calls.containsKey("populateMenuSearch")) {
            Call prevCall = calls.get("populateMenuSearch");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        calls.put("populateMenuSearch", call);

        call.enqueue(new Callback<List<Product>>() {
                         @Override
                         public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                             if (response.body() != null && response.body().size() > 0) {
                                 productsView.removeAllViews();
                                 // fill our item
                                 listItems = new ArrayList<>();
                                 mAdapter = new MenuItemsAdapter(listItems);

                                 RecyclerView recyclerView = new RecyclerView(cxt);
                                 recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                                         RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

                                 MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(cxt);
                                 mLayoutManager.isAutoMeasureEnabled();
                                 recyclerView.setLayoutManager(mLayoutManager);
                                 recyclerView.setHasFixedSize(true);
                                 recyclerView.setItemAnimator(new DefaultItemAnimator());
                                 recyclerView.setAdapter(mAdapter);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.setClipToPadding(false);
                                 ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                                 RecyclerView.LayoutParams marginParams = (RecyclerView.LayoutParams) layoutParams;
                                 marginParams.setMargins(0, (int) res.getDimension(R.dimen.Dim5), 0, 0);
                                 recyclerView.setLayoutParams(marginParams);

                                 recyclerView.setPadding(0, (int) res.getDimension(R.dimen.Dim70), 0, (int) res.getDimension(R.dimen.Dim70));
                                 productsView.addView(recyclerView);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                     @Override
                                     public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                         super.onScrollStateChanged(recyclerView, newState);
                                         int itemCount = getCurrentItem(recyclerView);
                                         // Same half-way rule as the restaurant list; further
                                         // pages come from populateMenuSearchSilent, which appends
                                         // to listItems instead of rebuilding the view.
                                         if(newState == RecyclerView.SCROLL_STATE_IDLE && took / 2 <= itemCount) {
                                             skip += take;
                                             took += take;
                                             populateMenuSearchSilent(searchValue);
                                         }
                                     }
                                 });

                                 // Each product is turned into a MenuListItem by populateMenu
                                 // before the adapter is notified.
                                 populateMenu(response.body());
                                 products = response.body();
                                 // Raises max recycled views to the loaded item count
                                 recyclerView.getRecycledViewPool().setMaxRecycledViews(0, response.body().size());
                                 mAdapter.notifyDataSetChanged();

                                 // Resets max number of recycled views afterwards
                                 new Handler().post(() -> {
                                     recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1);
                                 });

                                 loadingView.setVisibility(View.GONE);
                                 productsView.setVisibility(View.VISIBLE);
                             }
                             else {
                                 if (response.errorBody() != null) {

                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                     JSONObject errorObject = getJsonObject(response.errorBody());
                                     if (isAuthenticated(errorObject, cxt)) {
                                         if (alertDialog != null) {
                                             alertDialog.cancel();
                                         }
                                         alertDialog = new AlertDialog.Builder(PopActivity.this)
                                                 .setTitle(res.getString(R.string.something_went_wrong))
                                                 .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                                 .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                     // Try again reruns the product first page with the
                                                     // same term.
                                                     dialog.cancel();
                                                     populateMenuSearch(searchValue);
                                                 })
                                                 .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                     dialog.cancel();
                                                 })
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
                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<List<Product>> call, Throwable t) {
                             if (!call.isCanceled()) {
                                 loadingView.setVisibility(View.GONE);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateMenuSearch(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Loads a later product page without the spinner and appends it through populateMenu; the
     * current time in seconds is taken anew for each page.
     */
    public void populateMenuSearchSilent(String searchValue) {
        RetrofitClient retrofitClient = new RetrofitClient();
        ProductClient productClient = retrofitClient.getClient(this, 60, 60, 60).create(ProductClient.class);
        Call<List<Product>> call = productClient.GetSearchArticles((getAuthorizeHeader(this)), searchCategoryID, searchTags, latitude, longitude, 
                distance, searchValue, priceFrom, priceTo, take, skip, new Date().getTime() / 1000L, searchDietary, searchAllergies,
                calorieFrom, calorieTo);

        if (calls != null && calls.containsKey("populateMenuSearchSilent")) {
            Call prevCall = calls.get("populateMenuSearchSilent");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        calls.put("populateMenuSearchSilent", call);

        call.enqueue(new Callback<List<Product>>() {
                         @Override
                         public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                             // Only a successful reply with at least one product is appended; an
                             // empty page leaves the list as it is.
                             if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                                 populateMenu(response.body());
                                 mAdapter.notifyDataSetChanged();
                             } else if (response.errorBody() != null) {
                                 LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 RelativeLayout restaurantsView = findViewById(R.id.productScroll);
                                 restaurantsView.setVisibility(View.GONE);
                                 JSONObject errorObject = getJsonObject(response.errorBody());
                                 if (isAuthenticated(errorObject, cxt)) {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 // Retrying repeats the page at the current, already
                                                 // advanced skip.
                                                 populateMenuSearchSilent(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
                         public void onFailure(Call<List<Product>> call, Throwable t) {
                             if (!call.isCanceled()) {
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateMenuSearchSilent(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Builds the opening-hour text by scanning the entries in their list order; hour is HHmm as an
     * integer, so 14:30 is 1430. An entry for another day sets the closed-rest-of-day text and
     * scanning goes on; an entry for today may finish the scan. If no entry sets a value, the
     * result is the empty string.
     */
    private String getOpeningHour(List<OpeningHour> openingHours, int day, int hour) {

        String compactHour = "";
        for (OpeningHour openingHour : openingHours) {
            if (openingHour.day != day) {
                compactHour = res.getString(R.string.closedRestOfDay);
            }
            else {
                // Missing bounds mean the whole day: start 0 with text "00:00", end 2400 with text
                // "24:00".
                Integer start = 0;
                Integer end = 2400;
                String startString = "00:00";
                String endString = "24:00";
                if (openingHour.startHour != null) {
                    // Hours are digit strings without a colon; padding to 4 digits gives the
                    // display text, so "900" becomes "0900" and then "09:00".
                    start = Integer.valueOf(openingHour.startHour);
                    startString = Strings.padStart(openingHour.startHour, 4, '0').substring(0,2) +
                            ":" + Strings.padStart(openingHour.startHour, 4, '0').substring(2,4);
                }
                if (openingHour.endHour != null) {
                    end = Integer.valueOf(openingHour.endHour);
                    endString = Strings.padStart(openingHour.endHour, 4, '0').substring(0,2) +
                            ":" + Strings.padStart(openingHour.endHour, 4, '0').substring(2,4);
                }
                // Example with today's entries 0800-1200 then 1400-2200 at 1300: the first has
                // started but ended, so the scan goes on; the second starts after 1300 and yields
                // "Opens - 14:00". At 1000 the first entry yields "Closing - 12:00".
                if (start <= hour) {
                    // end < start covers spans past midnight: with 1800-0200 at 2300, the start
                    // has passed and the end is smaller than the start, so the text is "Closing -
                    // 02:00".
                    if (end >= hour || end < start) {

                        compactHour = "Closing - " + endString;
                        break;
                    }
                } else {
                    compactHour = "Opens - " + startString;
                    break;
                }
            }
        }

        return compactHour;
    }


    /**
     * Turns each product into a display row and appends it to listItems; the caller notifies the
     * adapter.
     */
    protected void populateMenu(List<Product> items) {
        for(Product prod: items)
        {
            // Metres become kilometres rounded up to one decimal place: 1234 m gives 1.234 and
            // then 1.3, and 1500 m stays 1.5.
            float distance = prod.organization.distance / 1000f;
            BigDecimal result = new BigDecimal(distance).setScale(1, RoundingMode.UP);
            float distanceRound = result.floatValue();
            int minutesWalking = prod.organization.getWalkingTime();
            int minutesByCar = prod.organization.getDrivingTime();
            Calendar calendar = Calendar.getInstance();
            // Calendar days run from 1 for Sunday to 7 for Saturday, so this gives 0 for Sunday
            // through 6 for Saturday, the scale getOpeningHour compares with.
            int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            String hour = Util.formatDate(calendar.getTime(), "HH:mm");
            // The colon is removed so the time can be compared as a number: a "09:30" result
            // becomes "0930" and then 930.
            String hourStr = hour.replace(":", "");
            if (hourStr == null) {
                hourStr = "0";
            }
            int hourFinal = Integer.valueOf(hourStr);
            // A missing or empty opening-hours list shows "Unavailable" instead of calling
            // getOpeningHour.
            String openHour = prod.organization.openingHours != null
                    && prod.organization.openingHours.size() > 0
                    ? getOpeningHour(prod.organization.openingHours, day, hourFinal) : "Unavailable";
            // Travel times of 60 minutes or more are shown in whole hours by integer division: 135
            // minutes shows as "2 hours", and 59 as "59 min".
            MenuListItem item = new MenuListItem(
                    prod.organization.organizationID
                    , prod.image
                    , prod.description
                    , prod.title + " - " + Util.formatValue(prod.price) + " " + (prod.currency != null
                    ? prod.currency.code : "")
                    , openHour
                    , distanceRound + " km"
                    ,
                    prod.organization
                    , minutesWalking < 60 ? minutesWalking + " min" : ((minutesWalking/60) + " hours")
                    , minutesByCar < 60 ? minutesByCar + " min" : ((minutesByCar/60) + " hours")
                    , prod.organization.logo
                    , prod.bonus != null && prod.bonus.value != null
                    ? (((prod.bonus.value != null
                    ? (prod.bonus.value
                    + (prod.bonus.valueType != null && prod.bonus.valueType.code != null
                    && prod.bonus.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())
                    ? "%" : "")) : "No") + "\n") + (prod.bonus.currency != null
                    ? prod.bonus.currency.code : "") + "\n Bonus") : ""
                    , !prod.isActive
                    , prod.rating != null ? prod.rating.value : 0F
                    , prod.articleID
                    , prod.displayLogo
            );

            listItems.add(item);
        }
    }

    /**
     * First page for the "By Availability" mode. It sends the chosen date and distance to the
     * reservation search and shares listItemsRestaurants and mAdapterRestaurants with the location
     * mode, so switching between these two modes replaces the same list and adapter.
     */
    private void populateReservationSearch(String searchValue) {
        LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
        noRestaurantView.setVisibility(View.GONE);
        RelativeLayout productsView = findViewById(R.id.productScroll);
        productsView.setVisibility(View.GONE);
        RelativeLayout loadingView = findViewById(R.id.loading_spinner);
        loadingView.setVisibility(View.VISIBLE);

        if(location != null && (location.getLatitude() != 0D
                || location.getLongitude() != 0D)) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(this).create(UserClient.class);
        // date is 0 when no date was stored, and it is passed as it is; the final true argument is
        // sent on every reservation request.
        Call<List<Supplier>> call = userClient.getReservationsRestaurants(getAuthorizeHeader(this), distance, latitude, longitude, date, searchValue, take, skip, true);

        if (calls != null && calls.containsKey("populateReservationSearch")) {
            Call prevCall = calls.get("populateReservationSearch");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        calls.put("populateReservationSearch", call);

        call.enqueue(new Callback<List<Supplier>>() {
                         @Override
                         public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                             if (response.body() != null && response.body().size() > 0) {
                                 productsView.removeAllViews();
                                 // fill our item
                                 listItemsRestaurants = new ArrayList<>();
                                 mAdapterRestaurants = new RestaurantItemsAdapter(listItemsRestaurants);

                                 RecyclerView recyclerView = new RecyclerView(cxt);
                                 recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                                         RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

                                 MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(cxt);
                                 mLayoutManager.isAutoMeasureEnabled();
                                 recyclerView.setLayoutManager(mLayoutManager);
                                 recyclerView.setHasFixedSize(true);
                                 recyclerView.setItemAnimator(new DefaultItemAnimator());
                                 recyclerView.setAdapter(mAdapterRestaurants);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.setClipToPadding(false);
                                 ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                                 RecyclerView.LayoutParams marginParams = (RecyclerView.LayoutParams) layoutParams;
                                 marginParams.setMargins(0, (int) res.getDimension(R.dimen.Dim5), 0, 0);
                                 recyclerView.setLayoutParams(marginParams);

                                 recyclerView.setPadding(0, (int) res.getDimension(R.dimen.Dim70), 0, (int) res.getDimension(R.dimen.Dim70));
                                 productsView.addView(recyclerView);
                                 recyclerView.setNestedScrollingEnabled(false);
                                 recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                     @Override
                                     public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                         super.onScrollStateChanged(recyclerView, newState);
                                         int itemCount = getCurrentItem(recyclerView);
                                         // Same half-way paging rule; date is read when the scroll
                                         // settles and passed on, so the page request and its
                                         // retries use that value.
                                         if(newState == RecyclerView.SCROLL_STATE_IDLE && took / 2 <= itemCount) {
                                             skip += take;
                                             took += take;
                                             populateReservationSearchSilent(searchValue, date);
                                         }
                                     }
                                 });

                                 populateReservation(response.body());
                                 suppliers = response.body();
                                 // Raises max recycled views to the loaded item count
                                 recyclerView.getRecycledViewPool().setMaxRecycledViews(0, response.body().size());
                                 mAdapterRestaurants.notifyDataSetChanged();

                                 // Resets max number of recycled views afterwards
                                 new Handler().post(() -> {
                                     recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1);
                                 });

                                 loadingView.setVisibility(View.GONE);
                                 productsView.setVisibility(View.VISIBLE);
                             }
                             else {
                                 if (response.errorBody() != null) {

                                     // Here the list view is hidden explicitly as well, on top of
                                     // showing the no-restaurant view.
                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                     productsView.setVisibility(View.GONE);
                                     JSONObject errorObject = getJsonObject(response.errorBody());
                                     if (isAuthenticated(errorObject, cxt)) {
                                         if (alertDialog != null) {
                                             alertDialog.cancel();
                                         }
                                         alertDialog = new AlertDialog.Builder(PopActivity.this)
                                                 .setTitle(res.getString(R.string.something_went_wrong))
                                                 .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                                 .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                     dialog.cancel();
                                                     // Try again reruns the availability first page with
                                                     // the same term and the current date field.
                                                     populateReservationSearch(searchValue);
                                                 })
                                                 .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                     dialog.cancel();
                                                 })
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
                                     loadingView.setVisibility(View.GONE);
                                     noRestaurantView.setVisibility(View.VISIBLE);
                                     productsView.setVisibility(View.GONE);
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<List<Supplier>> call, Throwable t) {
                             if (!call.isCanceled()) {
                                 loadingView.setVisibility(View.GONE);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateReservationSearch(searchValue);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Loads a later availability page without the spinner. It receives the date as a parameter so
     * its retries repeat the same date, and it appends through populateRestaurants, which does the
     * same as populateReservation.
     */
    public void populateReservationSearchSilent(String searchValue, long dateV) {
        RetrofitClient retrofitClient = new RetrofitClient();
        UserClient userClient = retrofitClient.getClient(this).create(UserClient.class);
        Call<List<Supplier>> call = userClient.getReservationsRestaurants(getAuthorizeHeader(this), distance, latitude, longitude, dateV, searchValue, take, skip, true);

        if (calls != null && calls.containsKey("populateReservationSearchSilent")) {
            Call prevCall = calls.get("populateReservationSearchSilent");
            if (!prevCall.isCanceled()) {
                prevCall.cancel();
            }
        }

        calls.put("populateReservationSearchSilent", call);

        call.enqueue(new Callback<List<Supplier>>() {
                         @Override
                         public void onResponse(Call<List<Supplier>> call, Response<List<Supplier>> response) {
                             // Only a successful, non-empty page is appended to the shared
                             // restaurant list.
                             if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                                 populateRestaurants(response.body());
                                 mAdapterRestaurants.notifyDataSetChanged();
                             } else if (response.errorBody() != null) {
                                 LinearLayout noRestaurantView = findViewById(R.id.llNoRestaurant);
                                 noRestaurantView.setVisibility(View.VISIBLE);
                                 RelativeLayout restaurantsView = findViewById(R.id.productScroll);
                                 restaurantsView.setVisibility(View.GONE);

                                 JSONObject errorObject = getJsonObject(response.errorBody());
                                 // PopActivity.this and cxt are the same object, so this check
                                 // matches the one in the other methods.
                                 if (isAuthenticated(errorObject, PopActivity.this)) {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(errorObject.optString("message", getResources().getString(R.string.connection_lost)))
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 // The retry passes the same date it received, not
                                                 // the current field.
                                                 populateReservationSearchSilent(searchValue, dateV);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
                         public void onFailure(Call<List<Supplier>> call, Throwable t) {
                             if (!call.isCanceled()) {
                                 if (t instanceof NoConnectivityException) {
                                     // no internet connection
                                     Toast.makeText(PopActivity.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                                 } else {
                                     if (alertDialog != null) {
                                         alertDialog.cancel();
                                     }
                                     alertDialog = new AlertDialog.Builder(PopActivity.this)
                                             .setTitle(res.getString(R.string.something_went_wrong))
                                             .setMessage(R.string.connection_lost)
                                             .setPositiveButton(R.string.tryagain, (dialog, whichButton) -> {
                                                 dialog.cancel();
                                                 populateReservationSearchSilent(searchValue, dateV);
                                             })
                                             .setNegativeButton(R.string.close, (dialog, whichButton) -> {

                                                 dialog.cancel();
                                             })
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
        );
    }

    /**
     * Appends reservation results to the shared restaurant list with no duplicate check; callers
     * notify the adapter.
     */
    protected void populateReservation(List<Supplier> suppliers) {

        listItemsRestaurants.addAll(suppliers);
    }

    /**
     * The layout manager must be a LinearLayoutManager, or the cast throws; the result is the
     * first visible adapter position or -1 for an empty list.
     */
    private int getCurrentItem(RecyclerView recyclerView) {

        return ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * onActivityResult runs before onResume when returning from the filter screen, so the flag set
     * here decides whether onResume reloads. A cancelled filter screen leaves forceUpdate
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            forceUpdate = data.getBooleanExtra("filterChanged", false);
        }
    }

    /**
     * Reloads every filter from preferences on each resume, clears any item selected in either
     * adapter, and runs one search when forceUpdate is set.
     */
    @Override
    protected void onResume() {
        // These six are reset before super.onResume and then assigned again below from
        // preferences.
        searchPromotion = null;
        searchCuisine = null;
        searchSpecific = null;
        searchTags = null;
        searchDietary = null;
        searchAllergies = null;
        super.onResume();

        if (mAdapter != null) {
            mAdapter.itemSelected = null;
        }
        if (mAdapterRestaurants != null) {
            mAdapterRestaurants.itemSelected = null;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchPromotion", "").equals("")) {
            searchPromotion = PreferenceManager.getDefaultSharedPreferences(this).getString("searchPromotion", "");
        }
        else {
            searchPromotion = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchCuisine", "").equals("")) {
            searchCuisine = PreferenceManager.getDefaultSharedPreferences(this).getString("searchCuisine", "");
        }
        else {
            searchCuisine = null;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchSpecific", "").equals("")) {
            searchSpecific = PreferenceManager.getDefaultSharedPreferences(this).getString("searchSpecific", "");
        }
        else {
            searchSpecific = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("countryCode", "").equals("")) {
            countryCode = PreferenceManager.getDefaultSharedPreferences(this).getString("countryCode", "");
        }
        else {
            countryCode = "";
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("priceFrom", "").equals("")) {
            priceFrom = PreferenceManager.getDefaultSharedPreferences(this).getString("priceFrom", "");
        }
        else {
            priceFrom = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("priceTo", "").equals("")) {
            priceTo = PreferenceManager.getDefaultSharedPreferences(this).getString("priceTo", "");
        }
        else {
            priceTo = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("calorieFrom", "").equals("")) {
            calorieFrom = PreferenceManager.getDefaultSharedPreferences(this).getString("calorieFrom", "");
        }
        else {
            calorieFrom = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("calorieTo", "").equals("")) {
            calorieTo = PreferenceManager.getDefaultSharedPreferences(this).getString("calorieTo", "");
        }
        else {
            calorieTo = null;
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("searchCategoryID", 0) != 0) {
            // A stored 0 stands for no category and maps to 6; any other stored value is used as
            // it is.
            searchCategoryID = PreferenceManager.getDefaultSharedPreferences(this).getInt("searchCategoryID", 6);
        }
        else {
            searchCategoryID = 6;
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance_filter", 0) != 0) {
            // The stored value is a fraction of the max_distance resource, truncated to an int: if
            // max_distance were 100, a stored 0.25 would give 25.
            distance = (int) (getResources().getInteger(R.integer.max_distance) * PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance_filter", 0));
        }
        else {
            distance = null;
        }
        // With no stored date this field is 0, which passes the date part of the default-filter
        // check.
        if (PreferenceManager.getDefaultSharedPreferences(this).getLong("date", 0) != 0L) {
            date = PreferenceManager.getDefaultSharedPreferences(this).getLong("date", 0L);
        }
        else {
            date = 0L;
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("persons", 0) != 0) {
            persons = PreferenceManager.getDefaultSharedPreferences(this).getInt("persons", 1);
        }
        else {
            persons = 1;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchTags", "").equals("")) {
            searchTags = PreferenceManager.getDefaultSharedPreferences(this).getString("searchTags", "");
        }
        else {
            searchTags = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchDietary", "").equals("")) {
            searchDietary = PreferenceManager.getDefaultSharedPreferences(this).getString("searchDietary", "");
        }
        else {
            searchDietary = null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchAllergies", "").equals("")) {
            searchAllergies = PreferenceManager.getDefaultSharedPreferences(this).getString("searchAllergies", "");
        }
        else {
            searchAllergies = null;
        }
        // The flag is cleared before searching, so later resumes reload only after the filter
        // screen reports a change.
        if(forceUpdate) {
            forceUpdate = false;
            // On the first resume after onCreate, clearSelections has left the price bounds empty,
            // so they are null here, this check fails, and the else branch loads the first page
            // with a null or 3-plus character term.
            if ((searchPromotion == null && searchCuisine == null && searchSpecific == null && countryCode.equals(""))
                    && (priceFrom != null && priceTo != null && Integer.valueOf(priceFrom) == 0 && Integer.valueOf(priceTo) == 1000
                    && searchCategoryID == 6 && date <= new Date().getTime() && persons == 1 && distance == null)
                    && (searchKeyValue.length() < 3)) {
                // This branch leaves take, took and skip as they are and loads only when the term
                // is empty.
                if (mySelectedTag != null && mySelectedTag.equals("By Location") && searchKeyValue.length() == 0)
                    populateRestaurantsSearch(null);
                else if (mySelectedTag != null && mySelectedTag.equals("By Product") && searchKeyValue.length() == 0)
                    populateMenuSearch(null);
                else if (mySelectedTag != null && mySelectedTag.equals("By Availability") && searchKeyValue.length() == 0)
                    populateReservationSearch(null);
            } else {
                take = 50; // how much should be loaded on start
                took = 50; // how much has been loaded
                skip = 0; // don't skip anything

                if (mySelectedTag != null && mySelectedTag.equals("By Location"))
                    populateRestaurantsSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
                else if (mySelectedTag != null && mySelectedTag.equals("By Product"))
                    populateMenuSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
                else if (mySelectedTag != null && mySelectedTag.equals("By Availability"))
                    populateReservationSearch(searchKeyValue.length() >= 3 ? searchKeyValue : null);
            }
        }
    }

    /**
     * Stores every fix in location, but moves latitude, longitude and targetLocation only when
     * both coordinates differ and the fix lies more than 50 m from the last accepted one; a 30 m
     * move updates location alone.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(final Location location) {
            PopActivity.this.location = location;
            if(PopActivity.this.location != null && latitude != location.getLatitude() && longitude != location.getLongitude() &&
                    location.distanceTo(targetLocation) > 50) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                PopActivity.this.targetLocation = location;
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {}

    };

    /**
     * Clears the filters before finishing, like the back button.
     */
    @Override
    public void onBackPressed() {
        clearSelections();
        finish();
    }

    /**
     * Resets every filter key to its empty value: strings to "", numbers to 0. onResume turns
     * these into null, "" for country, 6 for category, 1 for persons and 0 for date.
     */
    public void clearSelections() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchPromotion", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchCuisine", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchSpecific", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("countryCode", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchCategoryID", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchParentCategoryID", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceFrom", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceTo", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieFrom", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieTo", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("persons", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("date", 0L).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchTags", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchDietary", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchAllergies", "").apply();
    }

    /**
     * Removing the updates stops GPS fixes reaching the listener after destruction; the filters
     * are cleared once more so the next visit starts without them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        clearSelections();
    }
}
