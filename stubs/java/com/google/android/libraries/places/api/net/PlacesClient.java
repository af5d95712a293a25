// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK, not served here):
// predicts from the places it was given (name or address containing the query, with the distance from
// the origin; places inside the location bias first) and fetches them by ID.
package com.google.android.libraries.places.api.net;

import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class built from a place list, whereas the SDK's PlacesClient is an interface obtained from
 * Places.createClient.
 */
public final class PlacesClient {
    private final List<Place> places;

    public PlacesClient(List<Place> places) {
        this.places = places;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // Plain substring matching over the given places stands in for the service's own
        // prediction; an empty or null query gives no predictions.
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.US);
        List<AutocompletePrediction> inBias = new ArrayList<>();
        List<AutocompletePrediction> others = new ArrayList<>();
        for (Place place : places) {
            String name = place.getName() == null ? "" : place.getName();
            String address = place.getAddress() == null ? "" : place.getAddress();
            if (query.isEmpty() || !(name + "\n" + address).toLowerCase(Locale.US).contains(query)) {
                continue;
            }
            LatLng origin = request.getOrigin();
            LatLng at = place.getLatLng();
            Integer distance = null;
            if (origin != null && at != null) {
                float[] meters = new float[1];
                Location.distanceBetween(origin.latitude, origin.longitude, at.latitude, at.longitude, meters);
                distance = Math.round(meters[0]);
            }
            AutocompletePrediction prediction = new AutocompletePrediction(place.getId(), name, address, distance);
            (isInside(request.getLocationBias(), at) ? inBias : others).add(prediction);
        }
        inBias.addAll(others);
        // The Task is already complete on return; the SDK's completes only after the request
        // reaches the service.
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(inBias));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place place : places) {
            if (place.getId() != null && place.getId().equals(request.getPlaceId())) {
                // Only the requested fields come back, as from the real service.
                List<Place.Field> fields = request.getPlaceFields();
                Place.Builder found = Place.builder();
                if (fields.contains(Place.Field.ID)) found.setId(place.getId());
                if (fields.contains(Place.Field.NAME)) found.setName(place.getName());
                if (fields.contains(Place.Field.LAT_LNG)) found.setLatLng(place.getLatLng());
                return Tasks.forResult(FetchPlaceResponse.newInstance(found.build()));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No place with ID " + request.getPlaceId())));
    }

    private static boolean isInside(RectangularBounds bounds, LatLng at) {
        return bounds != null && at != null
                && at.latitude >= bounds.getSouthwest().latitude && at.latitude <= bounds.getNortheast().latitude
                && at.longitude >= bounds.getSouthwest().longitude && at.longitude <= bounds.getNortheast().longitude;
    }
}
