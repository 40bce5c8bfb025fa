/*
 * Stand-in for Google Places (only 6.x is served, without the names the app calls): the token of a
 * search session. The Geocoder behind the stand-in client has no sessions.
 */
package com.google.android.libraries.places.api.model;

public class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
