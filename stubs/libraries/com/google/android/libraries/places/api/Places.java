/*
 * Stand-in for Google Places (com.google.android.libraries.places), whose only served versions
 * (6.x) lack the names the app calls. There is no Places server here: the client hands on to
 * Android's Geocoder, which needs no key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {

    private static boolean initialized;

    /**
     * The key is not needed by the Geocoder the stand-in client uses.
     */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * This works even before initialize() has run, unlike Places, which throws
     * IllegalStateException then.
     */
    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context);
    }
}
