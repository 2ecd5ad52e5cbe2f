// Stand-in for the Play services Places API GeoDataApi: answers from the place directory in Places
// (only the places a caller added there); the bounds are a bias in the real API and are ignored.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    GeoDataApi() {
    }

    /**
     * Matching is a plain case-insensitive substring test; the client is unused, so null works,
     * where the real API needs a connected client.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds, AutocompleteFilter filter) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Places.Entry e : Places.directory) {
            boolean country = filter == null || filter.country == null || filter.country.equalsIgnoreCase(e.country);
            if (country && (e.name + " " + e.address).toLowerCase(Locale.ROOT).contains(q)) {
                found.add(e);
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Places.Entry e : Places.directory) {
                if (e.id.equals(id)) {
                    found.add(e);
                }
            }
        }
        Status status = found.size() == placeIds.length ? new Status(0) : new Status(13, "Place not found", null);
        return new PendingResult<>(new PlaceBuffer(status, found));
    }
}
