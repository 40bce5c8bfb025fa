/*
 * Stand-in for Google Places (only 6.x is served, without the names the app calls): one part of an
 * address, such as the locality or the country, with its long and short name and its types.
 */
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public class AddressComponent {

    private final String name;
    private final String shortName;
    private final List<String> types;

    public AddressComponent(String name, String shortName, String type) {
        this.name = name;
        this.shortName = shortName;
        // The list always holds exactly one type, where Places components often list several, such
        // as political.
        this.types = Collections.singletonList(type);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}
