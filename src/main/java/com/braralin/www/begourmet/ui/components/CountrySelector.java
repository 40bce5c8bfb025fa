/*
 * Dialog for picking a country from a searchable list. init shows the countries cached in Session
 * at once, then getCountries fetches a fresh list from the server, stores it back in Session and
 * refilters. Every change to the search box or the data goes through filterCountries, which
 * refills filteredCountries in place and pushes it to the adapter. Tapping a row forwards the
 * country to the listener set with onSelectedValueChangedListener; the dialog does not close
 * itself.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Phone;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.CountryAdapter;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.interfaces.OnObjectClickListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CountrySelector extends Dialog implements android.view.View.OnClickListener, DialogInterface {

    private RecyclerView rvList;
    private CountryAdapter mAdapter;
    private Session session;
    private Context context;
    private Resources res;
    private EditText et_search;
    private Phone phone;
    /**
     * Full list: the Session cache first, replaced by the server response when it arrives.
     */
    private List<Country> countryList = new ArrayList<>();
    /**
     * Same list object handed to the adapter at creation; filterCountries clears and refills it
     * instead of replacing it.
     */
    private List<Country> filteredCountries = new ArrayList<>();
    /**
     * Current search text; empty means no filter.
     */
    private String searchKey = "";

    private OnSelectedValueChangeListener selectedValueChangedListener = null;

	public CountrySelector(Context context) {
		super(context);
        this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_selector);
		init();
	}

    /**
     * Does not call super, so only canceling by touching outside follows b; back-key behavior
     * keeps the Dialog default.
     */
    @Override
    public void setCancelable(boolean b) {
        if (b)
            setCanceledOnTouchOutside(true);
        else
            setCanceledOnTouchOutside(false);
    }

    private void init() {

	    et_search = findViewById(R.id.et_search);
        rvList = findViewById(R.id.rvList);

        session = new Session(context);

        OnObjectClickListener mListener = new OnObjectClickListener() {
            @Override
            public void onClick(Object item) {
              // Clicks before a listener is registered are dropped.
              if(selectedValueChangedListener != null)
                  selectedValueChangedListener.onSelectedValueChange(item);
            }
        };

        countryList = session.getCountries();
        // Filtering runs once before the adapter exists to seed filteredCountries; the null check
        // in filterCountries skips the adapter update here.
        filterCountries();
        mAdapter = new CountryAdapter(context, filteredCountries , mListener);
        rvList.setAdapter(mAdapter);


        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Runs after the cached list is shown, so the dialog is filled even if the request fails.
        getCountries();

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchKey = editable.toString();
                filterCountries();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    public void onSelectedValueChangedListener(OnSelectedValueChangeListener listener) {
	    selectedValueChangedListener = listener;
    }


    @Override
    public void show() {
	    super.show();
    }

    public void getCountries() {
        Map<String, String> authToken = ApiHandler.getBaseHeader(context);
        new RetrofitClient();
        retrofit2.Retrofit retrofit = RetrofitClient.getClient(context);

        UtilClient requestApi = retrofit.create(UtilClient.class);
        Call<List<Country>> cb = requestApi.GetCountries(authToken);
        cb.enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    countryList = response.body();
                    session.setCountries((ArrayList<Country>) countryList);
                    filterCountries();
                } else{
                    response.errorBody();
                }
            }

            // On failure the cached list stays on screen.
            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {
            }
        });
    }



    /**
     * Case-insensitive substring match of searchKey against title, regionCode or callingCode; e.g.
     * "44" keeps a country whose callingCode contains 44, and "us" matches a title containing
     * "Aus". An empty key copies every country; a null or empty countryList leaves the result
     * empty, and the adapter is still notified.
     */
    public void filterCountries() {
        filteredCountries.clear();
	    if(countryList != null && countryList.size() > 0) {
            if (!searchKey.equals("")) {
            	// Streams need API 24, one above M; older devices go through Util.getCountryByKey
            	// instead.
            	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            		filteredCountries.addAll(countryList.stream().filter(country -> country.title != null && country.title.toLowerCase().contains(searchKey.toLowerCase())
            		|| (country.regionCode != null && country.regionCode.toLowerCase().contains(searchKey.toLowerCase()))
						|| (country.callingCode != null && country.callingCode.toLowerCase().contains(searchKey.toLowerCase()))).collect(Collectors.toList()));

				}
            	else {
            		filteredCountries.addAll(Util.getCountryByKey(countryList, searchKey));
                }
            } else {
                filteredCountries.addAll(countryList);
            }
        }
        if(mAdapter!= null) {
            mAdapter.onNewData(filteredCountries);
        }
    }


}
