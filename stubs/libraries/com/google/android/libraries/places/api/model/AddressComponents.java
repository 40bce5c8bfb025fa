/*
 * Stand-in for Google Places (only 6.x is served, without the names the app calls): the parts of a
 * place's address.
 */
package com.google.android.libraries.places.api.model;

import java.util.List;

public class AddressComponents {

    private final List<AddressComponent> components;

    public AddressComponents(List<AddressComponent> components) {
        this.components = components;
    }

    public List<AddressComponent> asList() {
        return components;
    }
}
