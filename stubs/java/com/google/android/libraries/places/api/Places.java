// Stand-in for com.google.android.libraries.places.api.Places (Places SDK for Android, not served
// here; its server is Google's). Clients answer from the places a test or run hands to setPlaces.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public final class Places {
    private static String apiKey;
    private static final List<Place> places = new ArrayList<>();

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(places);
    }

    /** Replaces the places that predictions and place fetches are answered from. */
    public static void setPlaces(List<Place> known) {
        places.clear();
        places.addAll(known);
    }
}
