/*
 * Place search box backed by the Google Places SDK. Each text change requests autocomplete
 * predictions, replaces searchList with them and toggles the search and clear buttons on whether
 * any came back. Picking a row fetches that place's details, hands the Place to the registered
 * OnPlaceSelectedListener, then empties the box. Emptying the box, whether by the clear button,
 * setSearchText or a selection, passes through the text watcher and clears the results.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.GoogleApi;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlaceSearch extends ConstraintLayout {

	private EditText et_search;
	private Button btn_search, btn_clear_search;
	private ListView lv_result;
	private ArrayAdapter<GooglePlaceItem> mAdapter;
	private List<GooglePlaceItem> searchList = new ArrayList<>();
	private Context context;
	private PlacesClient placesClient;

	private OnPlaceSelectedListener placeSelectedListener = null;

	/**
	 * One prediction row; the ArrayAdapter shows toString(), so label, the full prediction text,
	 * is what the user sees.
	 */
	public class GooglePlaceItem{
		public String label;
		public String primaryText;
		public String secondaryText;
		public String placeID;

		@NonNull
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Skips init, so no views or Places client exist; the component needs the two-argument XML
	 * constructor.
	 */
	public GooglePlaceSearch(Context context) {
		super(context);
	}

	public GooglePlaceSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);

	}

	private void init(Context context, AttributeSet attrs){
		this.context = context;
		inflate(context, R.layout.component_google_place_search, this);
		initComponents();
	}

	private void initComponents(){
		et_search = findViewById(R.id.et_search);
		btn_search = findViewById(R.id.btn_search);
		btn_clear_search = findViewById(R.id.btn_clear_search);
		lv_result = findViewById(R.id.lv_result);
		// The resource-only ArrayAdapter constructor requires the row layout's root to be a
		// TextView.
		mAdapter = new ArrayAdapter<>(context, R.layout.component_google_place_item, searchList);
		lv_result.setAdapter(mAdapter);
		lv_result.setOnItemClickListener(this::onItemSelected);

		// Places.initialize is process-wide, so it runs only if no earlier component initialized
		// it.
		if (!Places.isInitialized()) {
			Places.initialize(context, GoogleApi.getApiKey(context));
		}

		placesClient = Places.createClient(context);

		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every keystroke, so each character sends a new prediction request.
				searchGooglePlaces(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The search button only swaps itself for the clear button; the search itself is driven by
		// typing.
		btn_search.setOnClickListener(view -> {
			btn_search.setVisibility(GONE);
			btn_clear_search.setVisibility(VISIBLE);
		});

		btn_clear_search.setOnClickListener(view -> {
			btn_clear_search.setVisibility(GONE);
			btn_search.setVisibility(VISIBLE);
			// Clearing the text also reaches searchGooglePlaces through the watcher with an empty
			// query.
			et_search.setText("");
			searchList.clear();
			mAdapter.notifyDataSetChanged();
		});
	}

	private void searchGooglePlaces(String query){
		if( query != null && !query.equals("")) {
			// A new session token per request, so each keystroke is its own autocomplete session.
			AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
			FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
					.setSessionToken(token)
					.setQuery(query)
					.build();

			placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
				// Each successful response replaces the whole list rather than appending.
				searchList.clear();
				for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
					GooglePlaceItem item = new GooglePlaceItem();
					item.placeID = prediction.getPlaceId();
					// A null style returns the text without highlighting of the matched parts.
					item.label = prediction.getFullText(null).toString();
					item.primaryText = prediction.getPrimaryText(null).toString();
					item.secondaryText = prediction.getSecondaryText(null).toString();
					searchList.add(item);
				}
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() > 0) {
					btn_search.setVisibility(GONE);
					btn_clear_search.setVisibility(VISIBLE);
				} else {
					btn_clear_search.setVisibility(GONE);
					btn_search.setVisibility(VISIBLE);
				}

			}).addOnFailureListener((exception) -> {
				if (exception instanceof ApiException) {
					ApiException apiException = (ApiException) exception;
					// Failures that are not ApiException are ignored; the previous results stay.
					Log.e("GOOGLE_PLACE_SEARCH", "Place not found: " + apiException.getStatusCode());
				}
			});
		}
		else{
			searchList.clear();
			mAdapter.notifyDataSetChanged();
			btn_clear_search.setVisibility(GONE);
			btn_search.setVisibility(VISIBLE);
		}
	}

	/**
	 * Does nothing without a listener. Otherwise requests ID, name, address, coordinates and
	 * address components for the chosen prediction; the listener is called on success only, and
	 * failures are dropped.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
		if( placeSelectedListener != null) {
			GooglePlaceItem selectedListItem = (new Convert<GooglePlaceItem>()).getAdapterSelectedItemField(mAdapter, position);
			final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS);
			FetchPlaceRequest prequest = FetchPlaceRequest.newInstance(selectedListItem.placeID, placeFields);

			placesClient.fetchPlace(prequest).addOnSuccessListener((presponse) -> {
				Place place = presponse.getPlace();
				placeSelectedListener.onPlaceSelected(place);
				// Clearing the text here also empties the results list through the watcher.
				et_search.setText("");
			}).addOnFailureListener((pexception) -> {
				if (pexception instanceof ApiException) {
					ApiException ape = (ApiException) pexception;
				}
			});
		}
	}

	public void onPlaceSelectedListener(OnPlaceSelectedListener listener){
		placeSelectedListener = listener;
	}

	public interface OnPlaceSelectedListener {
		public void onPlaceSelected(Place place);
	}

	/**
	 * Setting the text triggers a prediction search for it through the watcher, unless it is
	 * empty.
	 */
	public void setSearchText(String address) {
		et_search.setText(address);
	}
}
