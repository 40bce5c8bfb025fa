/*
 * Stand-in for Google Places (only 6.x is served, without the names the app calls). There is no
 * Places server here: predictions and place details come from Android's Geocoder
 * (getFromLocationName and the Address it returns), run off the main thread as Tasks. A place id is
 * the address text of a prediction, which fetchPlace looks up again.
 */
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlacesClient {

    private static final int MAX_PREDICTIONS = 5;
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // Predictions are geocoder matches for the whole query text, not completions of partly
        // typed text as Places gives them.
        return Tasks.call(EXECUTOR, () -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            List<Address> found = find(request.getQuery(), MAX_PREDICTIONS);
            if (found != null) {
                for (Address address : found) {
                    predictions.add(new AutocompletePrediction(addressText(address)));
                }
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return Tasks.call(EXECUTOR, () -> {
            // The id text is geocoded again by name rather than resolved to a stored place, as a
            // Places id would be.
            List<Address> found = find(request.getPlaceId(), 1);
            if (found == null || found.isEmpty()) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, "No place found for " + request.getPlaceId()));
            }
            Address address = found.get(0);
            List<Place.Field> fields = request.getPlaceFields();
            LatLng latLng = address.hasLatitude() && address.hasLongitude()
                    ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
            // ID and NAME stay unset even when they are requested, because Place has no slot for
            // them; Places fills every field that is requested.
            return new FetchPlaceResponse(new Place(
                    fields.contains(Place.Field.ADDRESS) ? addressText(address) : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                    fields.contains(Place.Field.ADDRESS_COMPONENTS) ? components(address) : null));
        });
    }

    /** Android 13 and later answer a name search through a listener; earlier ones return the list. */
    private List<Address> find(String name, int max) throws Exception {
        if (Build.VERSION.SDK_INT < 33) {
            return geocoder.getFromLocationName(name, max);
        }
        CompletableFuture<List<Address>> found = new CompletableFuture<>();
        geocoder.getFromLocationName(name, max, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.complete(addresses);
            }

            @Override
            public void onError(String message) {
                found.completeExceptionally(new IOException(message));
            }
        });
        return found.get(30, TimeUnit.SECONDS);
    }

    private static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) text.append(", ");
            text.append(address.getAddressLine(i));
        }
        return text.length() > 0 || address.getFeatureName() == null ? text.toString() : address.getFeatureName();
    }

    /**
     * The Address parts under the address component types they stand for.
     */
    private static AddressComponents components(Address address) {
        List<AddressComponent> components = new ArrayList<>();
        add(components, address.getSubThoroughfare(), null, "street_number");
        add(components, address.getThoroughfare(), null, "route");
        add(components, address.getLocality(), null, "locality");
        add(components, address.getSubAdminArea(), null, "administrative_area_level_2");
        add(components, address.getAdminArea(), null, "administrative_area_level_1");
        // Only the country gets its own short name; Places also gives short names for other parts,
        // such as state codes for administrative_area_level_1.
        add(components, address.getCountryName(), address.getCountryCode(), "country");
        add(components, address.getPostalCode(), null, "postal_code");
        return new AddressComponents(components);
    }

    private static void add(List<AddressComponent> components, String name, String shortName, String type) {
        if (name != null) {
            components.add(new AddressComponent(name, shortName != null ? shortName : name, type));
        }
    }
}
