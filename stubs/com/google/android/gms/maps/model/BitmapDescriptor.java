// Stand-in for Google Maps BitmapDescriptor: names a marker image (kept, not drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
