/*
 * Lets the user pick search filters and hands the result back to the screen that started it as an
 * Activity result. onCreate restores earlier choices from the default SharedPreferences, wires the
 * sliders, pickers and buttons, and then shows one of three layouts chosen by the byRestaurant and
 * byReservation intent extras. The restaurant layout builds checkbox grids from attributes fetched
 * over Retrofit. The menu layout fills three tag spinners from the session's SmartContract, and
 * the reservation layout shows date and persons pickers. The menu, exit and update buttons call
 * setFilterOptions and the clear button calls clearSelections; both write values under the same
 * preference keys that onCreate reads, put a filterChanged extra on the launching intent, set
 * RESULT_OK and finish.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Attributes;
import com.braralin.www.begourmet.api.CategoryListResponse;
import com.braralin.www.begourmet.api.FilterItem;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.OrganizationAttributes;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.adapters.CheckboxGridAdapter;
import com.braralin.www.begourmet.api.adapters.FilterAdapter;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.components.MultiSelectionSpinner;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.innovattic.rangeseekbar.RangeSeekBar;
import com.ramotion.fluidslider.FluidSlider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The fields below hold the working values of the open screen. They become the stored filter only
 * when setFilterOptions writes them to preferences. Restoring reads the same keys, so a key
 * renamed in one place must be renamed in all of onCreate, setFilterOptions and clearSelections.
 */
public class Filter extends AppCompatActivity {

    private RangeSeekBar priceSeekBar;
    private RangeSeekBar caloriesSeekBar;
    private TextView tvMax;
    private TextView tvMin;
    private TextView tv_calorieMax;
    private TextView tv_calorieMin;
    private LinearLayout ll_priceSeekBar;
    private LinearLayout ll_caloriesSeekBar;
    private LinearLayout llArticleTags;
    private LinearLayout llDietary;
    private LinearLayout llAllergy;

    /**
     * Price range used when no saved price exists. The seek bar listener and the restored
     * "priceFrom"/"priceTo" values overwrite it.
     */
    private int priceFrom = 0;
    private int priceTo = 1000;

    /**
     * Calorie range defaults, handled the same way as the price range and saved under
     * "calorieFrom"/"calorieTo".
     */
    private int calorieFrom = 0;
    private int calorieTo = 10000;

    private View vMasker;
    private CheckboxGridAdapter checkBoxAdapter;
    private int filter = 7;
    private Session session;
    private Resources res;
    private AlertDialog alertDialog;
    private TextView btnSelectDate;
    private TextView btnSelectPersons;
    /**
     * Comma-joined attribute codes built in setFilterOptions from the selected grid items. They
     * start empty on each launch, so the saved string holds only the selections made on this
     * visit.
     */
    private String searchPromotion = "";
    private String searchCuisine = "";
    private String searchSpecific = "";
    /**
     * Codes from the last saved selection, split on commas in onCreate. They stay null when
     * nothing was saved, and CreateFilterSection treats null as no prior selection.
     */
    private String[] searchSpecificHistory;
    private String[] searchCuisineHistory;
    private String[] searchPromotionHistory;
    private int searchCategoryID = 0;
    private int searchParentCategoryID = 0;
    private ArrayAdapter<String> adapter;
    /**
     * One adapter for each section that CreateFilterSection builds, in the order the sections were
     * added. setFilterOptions and checkFilterChanged walk this list to collect codes and change
     * flags.
     */
    private List<FilterAdapter> filterAdapters = new ArrayList<FilterAdapter>();
    private ArrayList<FilterItem> fIs;
    private ArrayList<CheckBox> checkboxes = new ArrayList<>();
    /**
     * Selected distance in whole kilometres, kept as text. "0" is shown as "anywhere".
     */
    private String distance = "0";
    private Context cxt = this;
    private List<Country> countries;
    /**
     * Code of the chosen country. It is empty when no country is chosen, and it is filled from
     * preferences once the country list arrives.
     */
    private String countryCode = "";
    private Spinner sCountry;
    private MultiSelectionSpinner msArticleTags;
    private MultiSelectionSpinner msAllergyTags;
    private MultiSelectionSpinner msDietaryTags;

    /**
     * Comma-joined tags chosen in the menu layout's three spinners. Each string is saved under the
     * key of the same name, and the matching history array comes from splitting it on commas.
     */
    private String searchTags = "";
    private String[] searchTagHistory;
    private String searchDietary = "";
    private String[] searchDietaryHistory;
    private String searchAllergies = "";
    private String[] searchAllergyHistory;

    private MyOptionsPickerView personsPicker;
    /**
     * Number of persons for a reservation. A stored value of 0 counts as "not saved", so restoring
     * skips it.
     */
    private int selectedPersons = 0;
    private ArrayList<String> itemsPersons = new ArrayList<>();
    /**
     * Default date for the date picker. After a pick it is moved to the picked date, so reopening
     * the picker starts there.
     */
    private Date startDate = new Date();
    private Date selectedDate = Calendar.getInstance().getTime();
    private boolean changedDate = false;
    /**
     * Read from the launching intent with a default of true. An intent that omits both extras
     * therefore opens the restaurant layout.
     */
    boolean byRestaurant;
    boolean byReservation;
    /**
     * Set by any listener that sees a user change. It is sent back as the "filterChanged" extra so
     * the caller can tell whether results must reload.
     */
    private boolean filterChanged = false;
    /**
     * True for the whole of onCreate. This keeps slider callbacks fired during setup, before the
     * user has touched anything, from setting filterChanged.
     */
    private boolean firstLoad = true;
    private List<CategoryListResponse> categoryListResponses;
    private FilterAdapter mAdapterSubCategory;
    private List<String> articleTags = new ArrayList<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        //Seek bar for price
        priceSeekBar = (RangeSeekBar) findViewById(R.id.priceSeekBar);
        //Seek bar for Calories
        caloriesSeekBar = (RangeSeekBar) findViewById(R.id.caloriesSeekBar);
        //root layout of seekbar for hide/show
        ll_priceSeekBar = (LinearLayout) findViewById(R.id.ll_price);
        //root layout of seekbar for hide/show
        ll_caloriesSeekBar = (LinearLayout) findViewById(R.id.ll_calories);
        //Text view to display price min value
        tvMin = (TextView) findViewById(R.id.textMin);
        //Text view to display price max value
        tvMax = (TextView) findViewById(R.id.textMax);
        //Text view to display calories min value
        tv_calorieMin = (TextView) findViewById(R.id.tv_calorieMin);
        //Text view to display calories max value
        tv_calorieMax = (TextView) findViewById(R.id.tv_calorieMax);
        vMasker = findViewById(R.id.vMasker);
        btnSelectDate = (TextView) findViewById(R.id.btnSelectDate);
        btnSelectPersons = (TextView) findViewById(R.id.btnSelectPersons);
        msArticleTags = (MultiSelectionSpinner) findViewById(R.id.msArticleTags);
        msDietaryTags = (MultiSelectionSpinner) findViewById(R.id.msDietaryTags);
        msAllergyTags = (MultiSelectionSpinner) findViewById(R.id.msAllergyTags);
        // Shows the current time until a saved date replaces it further down.
        btnSelectDate.setText(DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT).format(startDate));

        llArticleTags = (LinearLayout) findViewById(R.id.llArticleTags);
        llDietary = (LinearLayout) findViewById(R.id.llDietary);
        llAllergy = (LinearLayout) findViewById(R.id.llAllergy);

        //set the labels to the price range when the user changes it
        priceSeekBar.setSeekBarChangeListener(new RangeSeekBar.SeekBarChangeListener() {
            @Override
            public void onStartedSeeking() {

            }

            @Override
            public void onStoppedSeeking() {

            }

            @Override
            public void onValueChanged(int minValue, int maxValue) {
                filterChanged = true;
                String min = String.valueOf(minValue);
                String max = String.valueOf(maxValue);
                tvMin.setText(min);
                tvMax.setText(max);
                priceFrom = minValue;
                priceTo = maxValue;
            }
        });

        // Same handling as the price bar, feeding calorieFrom/calorieTo and their labels.
        caloriesSeekBar.setSeekBarChangeListener(new RangeSeekBar.SeekBarChangeListener() {
            @Override
            public void onStartedSeeking() {

            }

            @Override
            public void onStoppedSeeking() {

            }

            @Override
            public void onValueChanged(int minValue, int maxValue) {
                filterChanged = true;
                String min = String.valueOf(minValue);
                String max = String.valueOf(maxValue);
                tv_calorieMin.setText(min);
                tv_calorieMax.setText(max);
                calorieFrom = minValue;
                calorieTo = maxValue;
            }
        });

        session = new Session(this);
        // Mode selection below checks byRestaurant first, so byReservation only takes effect when
        // the caller passes byRestaurant as false. Both false selects the menu layout.
        byRestaurant = getIntent().getBooleanExtra("byRestaurant", true);
        byReservation = getIntent().getBooleanExtra("byReservation", true);
        res = getResources();
        // Starts the asynchronous country request in every mode. Its result fills sCountry later,
        // even in layouts where the country row is hidden.
        PopulateCountry();
        personsPicker = new MyOptionsPickerView<>(this);
        personsPicker.setPicker(itemsPersons);
        personsPicker.setTitle("Persons");
        personsPicker.setCyclic(false);
        //default selection
        personsPicker.setSelectOptions(0);
        // options1 is an index into itemsPersons, so index 0 stores 1 person and index 3 stores 4
        // persons, mirrored in the button text.
        personsPicker.setOnoptionsSelectListener((options1, options2, options3) -> {
            selectedPersons = Integer.valueOf(itemsPersons.get(options1));
            btnSelectPersons.setText(itemsPersons.get(options1));
            filterChanged = true;
        });
        // Fills the list given to setPicker above with the strings "1" to "10".
        for (int x = 1; x <= 10; x++) {
            itemsPersons.add(String.valueOf(x));
        }
        // With no text yet, the default is index 1, meaning 2 persons. A saved "persons" value
        // replaces it further down.
        if (btnSelectPersons.getText().equals("")) {
            btnSelectPersons.setText(itemsPersons.get(1));
            selectedPersons = Integer.valueOf(itemsPersons.get(1));
        }
        // Each history key holds the comma-joined codes that setFilterOptions wrote. For example,
        // "a,b" becomes {"a","b"}. Empty strings, including those written by clearSelections,
        // leave the array null.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchPromotion", "").equals("")) {
            searchPromotionHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchPromotion", "").split(",");
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchCuisine", "").equals("")) {
            searchCuisineHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchCuisine", "").split(",");
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchSpecific", "").equals("")) {
            searchSpecificHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchSpecific", "").split(",");
        }
        // Saved numbers are stored as decimal text written by String.valueOf(int), so
        // Integer.valueOf reads them back. An empty string means "not saved" and keeps the field
        // default.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("priceFrom", "").equals("")) {
            String savedValue = PreferenceManager.getDefaultSharedPreferences(this).getString("priceFrom", "");
            Objects.requireNonNull(savedValue);
            priceFrom = Integer.valueOf(savedValue);
            priceSeekBar.setMinThumbValue(priceFrom);
        }
        tvMin.setText(String.valueOf(priceFrom));
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("priceTo", "").equals("")) {
            String savedValue = PreferenceManager.getDefaultSharedPreferences(this).getString("priceTo", "");
            Objects.requireNonNull(savedValue);
            priceTo = Integer.valueOf(savedValue);
            priceSeekBar.setMaxThumbValue(priceTo);
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("calorieFrom", "").equals("")) {
            String savedValue = PreferenceManager.getDefaultSharedPreferences(this).getString("calorieFrom", "");
            Objects.requireNonNull(savedValue);
            calorieFrom = Integer.valueOf(savedValue);
            caloriesSeekBar.setMinThumbValue(calorieFrom);
        }
        tv_calorieMin.setText(String.valueOf(calorieFrom));
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("calorieTo", "").equals("")) {
            String savedValue = PreferenceManager.getDefaultSharedPreferences(this).getString("calorieTo", "");
            Objects.requireNonNull(savedValue);
            calorieTo = Integer.valueOf(savedValue);
            caloriesSeekBar.setMaxThumbValue(calorieTo);
        }
        tv_calorieMax.setText(String.valueOf(calorieTo));
        // Zero is the default and the cleared value, so only a nonzero id replaces the field.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("searchParentCategoryID", 0) != 0) {
            searchParentCategoryID = PreferenceManager.getDefaultSharedPreferences(this).getInt("searchParentCategoryID", 0);
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("searchCategoryID", 0) != 0) {
            searchCategoryID = PreferenceManager.getDefaultSharedPreferences(this).getInt("searchCategoryID", 0);
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("persons", 0) != 0) {
            selectedPersons = PreferenceManager.getDefaultSharedPreferences(this).getInt("persons", 1);
        }
        // The date is stored as epoch milliseconds. Zero, which clearSelections never writes but
        // which is the default, means no saved date.
        if (PreferenceManager.getDefaultSharedPreferences(this).getLong("date", 0) != 0) {
            selectedDate = new Date(PreferenceManager.getDefaultSharedPreferences(this).getLong("date", 0));
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchTags", "").equals("")) {
            searchTagHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchTags", "").split(",");
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchDietary", "").equals("")) {
            searchDietaryHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchDietary", "").split(",");
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getString("searchAllergies", "").equals("")) {
            searchAllergyHistory = PreferenceManager.getDefaultSharedPreferences(this).getString("searchAllergies", "").split(",");
        }

        // Replaces the start-time label from earlier with the restored date, or shows the current
        // time again if none was saved.
        if (selectedDate != null) {
            btnSelectDate.setText(DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT).format(selectedDate));
        }
        // Shows the restored persons count, or the default of 2 set above.
        if (selectedPersons > 0) {
            btnSelectPersons.setText(String.valueOf(selectedPersons));
        }

        if (byRestaurant) {
            PopulateFiltersByRestaurant();
        } else if (byReservation) {
            PopulateFiltersByReservation();
        } else {
            PopulateFiltersByMenu();
        }

        // The menu, exit and update controls all save and close through the same path; none of
        // them discards changes.
        LinearLayout llMenu = this.findViewById(R.id.btn_menu);

        llMenu.setOnClickListener((View v) -> {
            setFilterOptions();
        });

        ImageView ivExit = this.findViewById(R.id.ivExit);
        ivExit.setOnClickListener((View v) -> {
            setFilterOptions();
        });

        LinearLayout btnUpdate = this.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener((View v) -> {
            setFilterOptions();
        });
        // Distance bounds come from integer resources. The slider's 0..1 position maps linearly
        // between them.
        int max_distance = getResources().getInteger(R.integer.max_distance);
        int min_distance = getResources().getInteger(R.integer.min_distance);
        int interval = max_distance - min_distance;

        FluidSlider slider = (FluidSlider) findViewById(R.id.fluidSlider);

        slider.setBeginTrackingListener(() -> {
            return Unit.INSTANCE;
        });
        slider.setEndTrackingListener(() -> {
            return Unit.INSTANCE;
        });

        slider.setPositionListener(position -> {

            // After setup, any slider move marks the filter as changed.
            if (!firstLoad) filterChanged = true;

            // Linear mapping truncated by the int cast. For example, a minimum of 0, a maximum of
            // 100 and position 0.355 give 35 km.
            int value = (int) (min_distance + interval * position);
            distance = String.valueOf(value);
            // The raw position is saved on every move, before any button is pressed.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", position).apply();
            // Zero km means no distance limit, shown as a word in a smaller font. Any other value
            // is shown as a number followed by " km".
            if (distance.equals("0")) {
                slider.setBubbleText("anywhere");
                slider.setTextSize(res.getDimension(R.dimen.fontSize6));
            } else {
                slider.setBubbleText(distance + " km");
                slider.setTextSize(res.getDimension(R.dimen.fontSize10));
            }
            return Unit.INSTANCE;
        });

        // Prefers the "distance_filter" position, then falls back to a float stored under
        // "distance", and otherwise starts at 0. Zero is treated as unset in both checks.
        if (PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance_filter", 0f) != 0f) {
            slider.setPosition(PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance_filter", 0f));
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance", 0f) != 0f) {
            slider.setPosition(PreferenceManager.getDefaultSharedPreferences(this).getFloat("distance", 0f));
        } else {
            slider.setPosition(0f);
        }
        // Empty end texts leave the bubble as the only distance label.
        slider.setStartText("");
        slider.setEndText("");

        LinearLayout btnClear = this.findViewById(R.id.btnClear);

        btnClear.setOnClickListener((View v) -> {
            clearSelections();
        });

        // Setup is over, so later slider callbacks count as user changes.
        firstLoad = false;
    }

    /**
     * Restaurant mode shows the attribute sections and hides the tag, price, calorie and
     * reservation rows. The sections themselves are added only when the attribute request
     * succeeds.
     */
    private void PopulateFiltersByRestaurant() {

        ((LinearLayout) findViewById(R.id.llFilters)).setVisibility(View.VISIBLE);
        llArticleTags.setVisibility(View.GONE);
        llDietary.setVisibility(View.GONE);
        llAllergy.setVisibility(View.GONE);
        ll_priceSeekBar.setVisibility(View.GONE);
        ll_caloriesSeekBar.setVisibility(View.GONE);
        tvMin.setVisibility(View.GONE);
        tvMax.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.llSelection)).setVisibility(View.GONE);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit client = RetrofitClient.getClient(this);
        OrganizationClient api = client.create(OrganizationClient.class);
        // Sends the base headers from ApiHandler. The callback runs later on the main thread, so
        // the grids appear after onCreate has returned.
        Call<OrganizationAttributes> call = api.GetOrganizationAttributes(ApiHandler.getBaseHeader(this));
        call.enqueue(new Callback<OrganizationAttributes>() {
            @Override
            public void onResponse(Call<OrganizationAttributes> call, Response<OrganizationAttributes> response) {
                // A non-success response or an empty body counts as an error. Without an error
                // body nothing is shown and the filter area stays empty.
                if (!response.isSuccessful() || response.body() == null) {
                    if (response.errorBody() != null) {
                        JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                        // When ApiHandler reports the user as not authenticated, the method
                        // returns without a dialog and leaves that case to ApiHandler.
                        if (!ApiHandler.isAuthenticated(json, cxt)) {
                            return;
                        }
                        if (alertDialog != null) alertDialog.cancel();
                        // Only one error dialog exists at a time: the old one is cancelled first.
                        // The message comes from the body's "message" field, falling back to the
                        // connection-lost text. "Try again" reruns the whole request.
                        alertDialog = new AlertDialog.Builder(Filter.this, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(json.optString("message", res.getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            PopulateFiltersByRestaurant();
                        }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        // Shows the dialog only while the activity is not finishing, since a
                        // dialog on a closing activity cannot be displayed.
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }

                } else {
                    // Each group is built only when present and not empty. The titles passed here
                    // must match the strings setFilterOptions compares against, or the selected
                    // codes are never collected.
                    final List<Attributes> objects = response.body().promotion;
                    if (objects != null && objects.size() > 0) {
                        CreateFilterSection("Promotion", response.body().promotion, searchPromotionHistory);
                    }
                    if (response.body().cuisine != null && response.body().cuisine.size() > 0) {
                        CreateFilterSection("Cuisine", response.body().cuisine, searchCuisineHistory);
                    }
                    if (response.body().specific != null && response.body().specific.size() > 0) {
                        CreateFilterSection("Specific", response.body().specific, searchSpecificHistory);
                    }

                }
            }

            @Override
            public void onFailure(Call<OrganizationAttributes> call, Throwable t) {
                // A missing connection gets a short toast with no retry. Any other failure gets
                // the same retry dialog as a server error.
                if (t instanceof NoConnectivityException) {
                    // show No Connectivity message to user
                    Toast.makeText(Filter.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Filter.this, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(res.getString(R.string.connection_lost)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        PopulateFiltersByRestaurant();
                    }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Menu mode hides the restaurant sections and the country row and shows the three tag rows.
     * populateTags may hide rows again when they have no tags.
     */
    private void PopulateFiltersByMenu() {

        ((LinearLayout) findViewById(R.id.llFilters)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.rlCountry)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvCountry)).setVisibility(View.GONE);
        llArticleTags.setVisibility(View.VISIBLE);
        llDietary.setVisibility(View.VISIBLE);
        llAllergy.setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.llSelection)).setVisibility(View.GONE);

        populateTags();

    }

    /**
     * Reads tag lists from the stored SmartContract instead of the network. If the contract or its
     * tags are null, all three rows stay visible and empty.
     */
    private void populateTags() {
        SmartContract sc = session.getSmartContract();
        if (sc != null && sc.tags != null) {

            if (sc.tags.article != null && sc.tags.article.size() > 0) {
                msArticleTags.setItems(sc.tags.article);
                // Restores the last saved tags as ticked entries in the spinner.
                if (searchTagHistory != null) msArticleTags.setSelection(searchTagHistory);
            } else {
                // A missing or empty tag list hides its whole row, so the user never sees an empty
                // spinner.
                llArticleTags.setVisibility(View.GONE);
            }

            if (sc.tags.dietary != null && sc.tags.dietary.size() > 0) {
                msDietaryTags.setItems(sc.tags.dietary);
                if (searchDietaryHistory != null) msDietaryTags.setSelection(searchDietaryHistory);
            } else {
                llDietary.setVisibility(View.GONE);
            }

            if (sc.tags.allergies != null && sc.tags.allergies.size() > 0) {
                msAllergyTags.setItems(sc.tags.allergies);
                if (searchAllergyHistory != null) msAllergyTags.setSelection(searchAllergyHistory);
            } else {
                llAllergy.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Reservation mode shows only the date and persons selection plus the distance slider;
     * everything else is hidden.
     */
    private void PopulateFiltersByReservation() {
        ((LinearLayout) findViewById(R.id.llFilters)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.rlCountry)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvCountry)).setVisibility(View.GONE);
        llArticleTags.setVisibility(View.GONE);
        llDietary.setVisibility(View.GONE);
        llAllergy.setVisibility(View.GONE);
        ll_priceSeekBar.setVisibility(View.GONE);
        ll_caloriesSeekBar.setVisibility(View.GONE);
        tvMin.setVisibility(View.GONE);
        tvMax.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.llSelection)).setVisibility(View.VISIBLE);
    }

    /**
     * The View parameter matches the signature Android uses for an android:onClick handler. The
     * dialog only allows future moments and opens on startDate.
     */
    public void showDatePickerDialog(View v) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .mustBeOnFuture()
                .bottomSheetHeight(500)
                .curved()
                .title("Select Date")
                .defaultDate(startDate)
                .listener(selectedDate -> {
                    this.selectedDate = selectedDate;
                    btnSelectDate.setText(DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT).format(selectedDate));
                    // Moving startDate to the pick makes the next opening of the picker start from
                    // the chosen time. Both flags record that the user changed the date.
                    startDate = new DateTime(selectedDate).toDate();
                    changedDate = true;
                    filterChanged = true;
                })
                .display();
    }

    /**
     * Opens the persons wheel; its select listener in onCreate stores the choice.
     */
    public void showPersonsPickerDialog(View v) {
        personsPicker.show();
    }

    /**
     * Saves only the fields that belong to the active layout, so values from the other modes stay
     * as they were stored. Every branch returns the launching intent with the filterChanged extra
     * and finishes.
     */
    private void setFilterOptions() {
        if (byRestaurant) {
            for (FilterAdapter filterAdapter : filterAdapters) {
                // Each adapter's items all carry the section title set by CreateFilterSection, so
                // the first selected item's root title shows which group the adapter is. Selected
                // codes are joined with commas; codes "x" and "y" in Cuisine give "x,y". Sections
                // with no selection are skipped.
                if (filterAdapter.getSelected().size() > 0 && filterAdapter.getSelected().get(0).getRootTitle().equals("Promotion")) {
                    for (FilterItem filterItem : filterAdapter.getSelected()) {
                        if (searchPromotion.length() == 0) searchPromotion = filterItem.getCode();
                        else searchPromotion = searchPromotion + "," + filterItem.getCode();
                    }
                } else if (filterAdapter.getSelected().size() > 0 && filterAdapter.getSelected().get(0).getRootTitle().equals("Cuisine")) {
                    for (FilterItem filterItem : filterAdapter.getSelected()) {
                        if (searchCuisine.length() == 0) searchCuisine = filterItem.getCode();
                        else searchCuisine = searchCuisine + "," + filterItem.getCode();
                    }
                } else if (filterAdapter.getSelected().size() > 0 && filterAdapter.getSelected().get(0).getRootTitle().equals("Specific")) {
                    for (FilterItem filterItem : filterAdapter.getSelected()) {
                        if (searchSpecific.length() == 0) searchSpecific = filterItem.getCode();
                        else searchSpecific = searchSpecific + "," + filterItem.getCode();
                    }
                }
            }
            // The spinner exists only after the country request succeeds. Before that the stored
            // countryCode is saved back unchanged.
            if (sCountry != null && sCountry.getSelectedItem() != null) {
                // The placeholder item clears a previously set country. Any real country is looked
                // up by its title to get its code, and that also sets filterChanged.
                if (!countryCode.equals("") && sCountry.getSelectedItem().toString() == "Select Country") {
                    countryCode = "";
                    filterChanged = true;
                } else if (sCountry.getSelectedItem().toString() != "Select Country") {
                    for (Country country : countries) {
                        if (country.title.equals(sCountry.getSelectedItem().toString())) {
                            countryCode = country.code;
                            filterChanged = true;
                        }
                    }
                }

            }
            // Each history key is overwritten, so codes deselected in this visit drop out of the
            // stored filter.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchPromotion", searchPromotion).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchCuisine", searchCuisine).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchSpecific", searchSpecific).apply();
            // Stores the kilometre value as a fraction of the maximum. With a maximum of 50, 25 km
            // is saved as 0.5.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", Float.valueOf(distance) / getResources().getInteger(R.integer.max_distance)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("countryCode", countryCode).apply();
            // Returns the same intent that started the screen, now carrying the flag the caller
            // reads.
            Intent restartQueue = getIntent();
            // Once filterChanged is true it stays true. Otherwise the adapters' own change flags
            // decide.
            filterChanged = filterChanged ? filterChanged : checkFilterChanged();
            restartQueue.putExtra("filterChanged", filterChanged);
            setResult(Activity.RESULT_OK, restartQueue);
            finish();
        } else if (byReservation) {
            // The date is saved as epoch milliseconds, the form onCreate reads back with getLong.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("date", selectedDate.getTime()).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("persons", selectedPersons).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", Float.valueOf(distance) / getResources().getInteger(R.integer.max_distance)).apply();
            Intent restartQueue = getIntent();
            filterChanged = filterChanged ? filterChanged : checkFilterChanged();
            restartQueue.putExtra("filterChanged", filterChanged);
            setResult(Activity.RESULT_OK, restartQueue);
            finish();
        } else {
            // Menu mode always saves category id 6 and the parentCategoryID that was restored from
            // preferences.
            searchCategoryID = 6;
            // Joins each spinner's selected strings with commas. Tags "a" and "b" give "a,b", and
            // no selection leaves the empty string.
            if (msArticleTags != null && msArticleTags.getSelectedStrings().size() > 0) {
                for (String tag : msArticleTags.getSelectedStrings()) {
                    if (searchTags.length() == 0) searchTags = tag;
                    else searchTags = searchTags + "," + tag;
                }
            }
            if (msDietaryTags != null && msDietaryTags.getSelectedStrings().size() > 0) {
                for (String tag : msDietaryTags.getSelectedStrings()) {
                    if (searchDietary.length() == 0) searchDietary = tag;
                    else searchDietary = searchDietary + "," + tag;
                }
            }
            if (msAllergyTags != null && msAllergyTags.getSelectedStrings().size() > 0) {
                for (String tag : msAllergyTags.getSelectedStrings()) {
                    if (searchAllergies.length() == 0) searchAllergies = tag;
                    else searchAllergies = searchAllergies + "," + tag;
                }
            }
            // All menu fields are saved as text or ints in the form onCreate expects, including
            // price and calorie bounds that may still hold their defaults.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchCategoryID", searchCategoryID).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchParentCategoryID", searchParentCategoryID).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceFrom", String.valueOf(priceFrom)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceTo", String.valueOf(priceTo)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieFrom", String.valueOf(calorieFrom)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieTo", String.valueOf(calorieTo)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", Float.valueOf(distance) / getResources().getInteger(R.integer.max_distance)).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchTags", searchTags).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchDietary", searchDietary).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchAllergies", searchAllergies).apply();
            Intent restartQueue = getIntent();
            // Menu mode ignores checkFilterChanged. A change in any of the three tag spinners, or
            // any earlier listener change, makes the result true.
            filterChanged = filterChanged ? filterChanged : msAllergyTags.filterChanged;
            filterChanged = filterChanged ? filterChanged : msArticleTags.filterChanged;
            filterChanged = filterChanged ? filterChanged : msDietaryTags.filterChanged;
            restartQueue.putExtra("filterChanged", filterChanged);
            setResult(Activity.RESULT_OK, restartQueue);
            finish();
        }
    }

    /**
     * Returns true when any adapter reports a changed selection. It returns false when
     * filterChanged is already set, because the caller only needs this check when the flag is
     * false.
     */
    private boolean checkFilterChanged() {
        if (!filterChanged && filterAdapters != null && filterAdapters.size() > 0) {
            // Both branches give the same answer. The stream form is used only on SDK levels above
            // N, and the plain loop covers older devices.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                return filterAdapters.parallelStream().filter(filterAdapter -> filterAdapter.filterChanged).findAny().orElse(null) != null;
            } else {
                for (FilterAdapter filterAdapter : filterAdapters) {
                    if (filterAdapter.filterChanged) return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds one titled grid section to llFilters and registers its adapter in filterAdapters. Title
     * is stored in every item as its root title, which is how setFilterOptions later tells the
     * groups apart.
     */
    public void CreateFilterSection(String Title, List<Attributes> attributes, String[] history) {
        LinearLayout llFilter = (LinearLayout) findViewById(R.id.llFilters);
        //create parent and add
        RelativeLayout.LayoutParams rlLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The RelativeLayout stacks the title and the grid at the same top position. The grid's
        // top padding below leaves room for the title.
        RelativeLayout rlSection = new RelativeLayout(this);
        rlSection.setLayoutParams(rlLayoutParam);
        //create title and add
        LinearLayout.LayoutParams llLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin separates consecutive sections.
        llLayoutParam.setMargins(0, (int) res.getDimension(R.dimen.Dim10), 0, 0);
        TextView tv_section = new TextView(this);
        tv_section.setLayoutParams(llLayoutParam);
        tv_section.setTypeface(null, Typeface.BOLD);
        tv_section.setText(Title);
        tv_section.setTextColor(Color.WHITE);
        tv_section.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.fontSize12));
        rlSection.addView(tv_section);
        //create recyclerview with dynamic rows
        ArrayList<FilterItem> fIs = new ArrayList<>();
        // The adapter holds the same list that the loop below fills, so notifyDataSetChanged shows
        // the items after they are added.
        FilterAdapter filterAdapter = new FilterAdapter(this, fIs, false);
        RecyclerView recyclerView = new RecyclerView(this);
        // Three columns of checkboxes; nested scrolling is off so the enclosing screen scrolls the
        // whole grid.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(filterAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setClipToPadding(false);
        // Top padding of Dim30 keeps the first row clear of the title, and clipToPadding false
        // lets rows draw into that space.
        recyclerView.setPadding(0, (int) res.getDimension(R.dimen.Dim30), 0, (int) res.getDimension(R.dimen.Dim10));
        // The null animator turns off item animations, including the one set just above.
        recyclerView.setItemAnimator(null);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // An attribute starts ticked when its code appears in the saved history. With history
        // {"a"}, attributes coded "a" and "b" start ticked and unticked.
        for (Attributes attribute : attributes) {
            if (history != null && Arrays.asList(history).contains(attribute.code)) {
                fIs.add(new FilterItem(attribute.title, true, attribute.code, Title));
            } else {
                fIs.add(new FilterItem(attribute.title, false, attribute.code, Title));
            }
        }
        filterAdapter.notifyDataSetChanged();
        // Registering the adapter here lets setFilterOptions collect its selections on save.
        filterAdapters.add(filterAdapter);
        rlSection.addView(recyclerView);
        llFilter.addView(rlSection);
    }

    /**
     * Fetches the country list and fills sCountry with a placeholder followed by the country
     * titles. It then selects the saved country if one was stored.
     */
    public void PopulateCountry() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();
        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit client = RetrofitClient.getClient(this);
        UserClient api = client.create(UserClient.class);
        Call<List<Country>> call = api.Countries(ApiHandler.getBaseHeader(this));
        call.enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {
                // A null, unsuccessful or empty list counts as an error, and the dialog and retry
                // flow matches the attribute request.
                if (response.body() == null || !response.isSuccessful() || response.body().size() <= 0) {
                    if (response.errorBody() != null) {
                        JSONObject json = ApiHandler.getJsonObject(response.errorBody());
                        if (!ApiHandler.isAuthenticated(json, cxt)) return;
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(Filter.this, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(json.optString("message", res.getString(R.string.connection_lost))).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            PopulateCountry();
                        }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                } else {
                    // Keeps the full list so setFilterOptions can map the chosen title back to its
                    // code.
                    countries = response.body();
                    List<String> list = new ArrayList<>();
                    // The placeholder sits at position 0 and is selected by default.
                    // setFilterOptions compares against this exact text.
                    list.add("Select Country");
                    for (Country country : countries) {
                        list.add(country.title);
                    }
                    sCountry = ((Spinner) findViewById(R.id.sCountry));
                    adapter = new ArrayAdapter<>(cxt, android.R.layout.simple_spinner_dropdown_item, list);
                    sCountry.setAdapter(adapter);
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String value = preferences.getString("countryCode", "");
                    // With no saved code the spinner stays on the placeholder and countryCode
                    // stays empty.
                    if (value.equals("")) return; // no saved country
                    String selectedCountry = "";
                    // Finds the title for the saved code and restores countryCode from it,
                    // stopping at the first match.
                    for (Country country : countries) {
                        if (country.code.equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("countryCode", ""))) {
                            selectedCountry = country.title;
                            countryCode = country.code;
                            break;
                        }
                    }
                    // Selects the saved country by its position in the adapter's list.
                    sCountry.setSelection(adapter.getPosition(selectedCountry));
                }
            }

            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {
                if (t instanceof NoConnectivityException) {
                    // show No Connectivity message to user
                    Toast.makeText(Filter.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(Filter.this, R.style.MyDialogTheme).setTitle(res.getString(R.string.something_went_wrong)).setMessage(res.getString(R.string.connection_lost)).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                        dialog.cancel();
                        PopulateCountry();
                    }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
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
     * Resets every filter key to the value onCreate treats as "not saved", so the next opening
     * shows defaults. It always reports filterChanged as true and closes the screen.
     */
    public void clearSelections() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchPromotion", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchCuisine", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchSpecific", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", 0f).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("countryCode", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchCategoryID", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("searchParentCategoryID", 0).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceFrom", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("priceTo", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieFrom", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calorieTo", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("distance_filter", 0f).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchTags", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchDietary", "").apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("searchAllergies", "").apply();
        // Returns the launching intent so the caller gets the same result contract as
        // setFilterOptions.
        Intent restartQueue = getIntent();
        restartQueue.putExtra("filterChanged", true);
        setResult(Activity.RESULT_OK, restartQueue);
        finish();
    }

    /**
     * Holds a RadioButton together with a CategoryListResponse as public fields, with no behaviour
     * of its own.
     */
    public class RadioButtonCategoryListResponse {

        public RadioButton radioButton;

        public CategoryListResponse categoryListResponse;
    }

}
