// Stand-in for the Play services Places autocomplete: build() opens the stand-in search screen
// (PlaceAutocompleteActivity, on the stand-in place directory) and getPlace() reads the place it returned.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

import java.util.concurrent.TimeUnit;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static Place getPlace(Context context, Intent intent) {
        String id = intent == null ? null : intent.getStringExtra(PlaceAutocompleteActivity.EXTRA_PLACE_ID);
        if (id == null) return null;
        PlaceBuffer places = Places.GeoDataApi.getPlaceById(null, id).await(0, TimeUnit.SECONDS);
        return places.getCount() > 0 ? places.get(0) : null;
    }

    public static Status getStatus(Context context, Intent intent) {
        // Ignores the intent and always reports SERVICE_MISSING; the real one reads the status the
        // screen returned.
        return new Status(ConnectionResult.SERVICE_MISSING, "Play services are not available", null);
    }

    public static class IntentBuilder {
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
