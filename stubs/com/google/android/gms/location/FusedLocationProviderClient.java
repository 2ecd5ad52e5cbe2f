// Stand-in for Google Play services FusedLocationProviderClient (a location device): the last fix the
// device's own location providers hold, or null when there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(LocationServices.lastLocation(context));
    }
}
