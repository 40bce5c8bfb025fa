/*
 * A LinearLayout for editing a phone number as a country calling code plus a local number, both
 * held in one FormattedPhone. On construction it chooses a starting country from the session: the
 * user's stored country, otherwise the location country matched against the cached country list.
 * When that cache is empty it fetches the list through Retrofit and resolves the country again
 * once the list arrives. Tapping the calling-code area opens a CountrySelector whose choice
 * replaces the country fields, while a TextWatcher copies typed text into phone.phone. setPhone
 * pushes a FormattedPhone into the widgets and loads its flag, and formatPhone formats the full
 * number with PhoneNumberUtils.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneInput extends LinearLayout {

    /**
     * Shared by the text watcher, the country dialog and populateCountry. setPhone swaps in the
     * caller's own object, so later edits change that object directly.
     */
    private FormattedPhone phone = new FormattedPhone();

    private LinearLayout ll_calling_code;
    private EditText et_phone;
    private ImageView iv_flag;
    private TextView tv_calling_code;
    private Context context;
    private Session session;
    private boolean readOnly;

    /**
     * Skips init, so the widgets and session stay unassigned for a view built this way.
     */
    public PhoneInput(Context context) {
        super(context);
    }

    public PhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(context, R.layout.component_phone_input, this);
        initComponents();
    }

    private void initComponents() {
        et_phone = (EditText)findViewById(R.id.et_phone);
        ll_calling_code = (LinearLayout)findViewById(R.id.ll_calling_code);
        iv_flag = (ImageView)findViewById(R.id.iv_flag);
        tv_calling_code = (TextView)findViewById(R.id.tv_calling_code);

        ll_calling_code.setOnClickListener(v -> showCountryDialog());
        session = new Session(context);

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (phone == null) phone = new FormattedPhone();
                phone.phone = s.toString();
            }
        });

        // getTag already holds any android:tag from XML, because the View constructor reads it
        // before init runs. A "required" tag is copied to the calling-code text and the phone
        // field so code that checks those widgets' tags sees them as required.
        if(getTag() != null && getTag().toString().equals("required")) {
            tv_calling_code.setTag("required");
            et_phone.setTag("required");
        }
        // true lets the first lookup start a network fetch when no countries are cached yet.
        populateCountry(true);
    }

    private void populateCountry(boolean getCountries) {
        User user = session.getUser();
        String  locationCountry = session.getLocationCountry();
        Country country = null;

        // A stored user country is used as it is only when it has a positive ID, a region code and
        // a calling code. Otherwise it is resolved against the cached list from whichever of those
        // it has. With no user country, the location country is treated as a region code.
        if (user != null && user.country != null) {

            if (user.country.countryID > 0 && user.country.regionCode != null && user.country.callingCode != null) {
                country = user.country;
            } else {
                country = getCountry(user.country.countryID, user.country.regionCode, user.country.callingCode, getCountries);
            }

        } else if (locationCountry != null && !locationCountry.equals("")) {
            country = getCountry(null, locationCountry, null, getCountries);
        }

        // When nothing resolves, for example while the list is still loading, FormattedPhone's
        // default replaces phone. A later successful fetch runs this method again and may
        // overwrite it.
        if (country != null) {
            phone.countryID = country.countryID;
            phone.regionCode = country.regionCode;
            phone.callingCode = country.callingCode;
            setPhone(phone);
        } else {
            setPhone(phone.getDefaultPhone());
        }
    }

    /**
     * Tries the ID (only when positive), then the region code, then the calling code, each only if
     * the step before found nothing. For example, ID 0 with region code FR skips the ID lookup and
     * matches by code. When the cache is empty it returns null even if a fetch is started, because
     * the fetch completes later.
     */
    private Country getCountry(Integer CountryID, String regionCode, String CallingCode, boolean getCountries) {
        Country country = null;
        List<Country> countries = session.getCountries();

        if (countries != null && countries.size() > 0) {

            if (CountryID != null && CountryID > 0) {
                country = Util.getCountryByID(countries, CountryID);
            }

            if (country == null && regionCode != null) {
                country = Util.getCountryByCode(countries, regionCode);
            }

            if (country == null && CallingCode != null) {
                country = Util.getCountryByCallingCode(countries, CallingCode);
            }
        } else if (getCountries) {
            getCountries();
        }

        return country;
    }

    /**
     * Asynchronous: on a successful response with a body it caches the list in the session and
     * calls populateCountry(false). The false flag stops an empty list from starting yet another
     * request. Failures and error responses leave the widget unchanged.
     */
    public void getCountries() {
        Map<String, String> header = ApiHandler.getBaseHeader(context);
        RetrofitClient mRetrofitClient = new RetrofitClient();

        UtilClient mUtilClient = mRetrofitClient.getClient(context).create(UtilClient.class);

        Call<List<Country>> call = mUtilClient.GetCountries(header);
        call.enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {
                if (response.body() != null && response.isSuccessful()) {

                    // The raw cast requires the converter to have produced an ArrayList for the
                    // body.
                    session.setCountries((ArrayList) response.body());
                    populateCountry(false);

                } else {
                    response.errorBody();
                }
            }

            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {

            }
        });
    }

    /**
     * Each tap builds a new selector. A choice closes the dialog and copies only the country
     * fields, so any number already typed is kept. The two-argument callback is left empty.
     */
    private void showCountryDialog() {

        CountrySelector countrySelector = new CountrySelector(context);
        countrySelector.onSelectedValueChangedListener(new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object value) {
                if (countrySelector != null)
                    countrySelector.dismiss();

                if (value != null) {
                    Country country = (Country) value;
                    if (country != null) {

                        if (phone == null) phone = new FormattedPhone();

                        phone.countryID = country.countryID;
                        phone.regionCode = country.regionCode;
                        phone.callingCode = country.callingCode;
                        setPhone(phone);

                    }
                }
            }

            @Override
            public void onSelectedValueChange(Object value, View view) { }
        });

        countrySelector.show();
    }

    public FormattedPhone getPhone() {
        return phone;
    }

    /**
     * A null phone is stored but leaves the widgets as they were. setText fires the TextWatcher,
     * which writes the field's text back into phone.phone, turning a null number into an empty
     * string.
     */
    public void setPhone(FormattedPhone phone) {
        this.phone = phone;

        if (phone != null) {

            et_phone.setText(phone.phone);
            tv_calling_code.setText(phone.callingCode);

            // The flag URL is built from regionCode, e.g. "US" gives flag_url + "us.png". A
            // calling code with a null regionCode shows the logo instead.
            if (phone.callingCode != null && phone.regionCode != null) {
                Picasso.get()
                        .load(String.format("%s%s%s", getResources().getString(R.string.flag_url), phone.regionCode.toLowerCase(), ".png"))
                        .fit()
                        .error(R.drawable.ic_logo)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_flag);
            } else  {
                Picasso.get()
                        .load(R.drawable.ic_logo)
                        .fit()
                        .error(R.drawable.ic_logo)
                        .placeholder(R.drawable.progress_animation)
                        .into(iv_flag);
            }

        }
    }

    /**
     * Disables both the calling-code tap target and text entry; the stored flag is not read
     * elsewhere in this class.
     */
    public void setReadOnly(boolean readOnlyMode) {
        this.readOnly = readOnlyMode;
        if (!readOnlyMode) {
            ll_calling_code.setEnabled(true);
            et_phone.setEnabled(true);
        } else {
            ll_calling_code.setEnabled(false);
            et_phone.setEnabled(false);
        }
    }

    /**
     * Formats getFullPhoneNumber. On Lollipop and later the region code serves as the default
     * country, or the device locale's country when the region code is null. Returns an empty
     * string when phone is null.
     */
    public String formatPhone() {
        if (phone != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return PhoneNumberUtils.formatNumber(phone.getFullPhoneNumber(), phone.regionCode != null ? phone.regionCode : Locale.getDefault().getCountry());
            } else {
                return PhoneNumberUtils.formatNumber(phone.getFullPhoneNumber());
            }
        }
        return "";
    }
}
