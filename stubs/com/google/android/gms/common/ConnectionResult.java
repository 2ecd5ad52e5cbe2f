// Stand-in for Google Play services ConnectionResult (why a GoogleApiClient could not connect).
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * The PendingIntent is dropped; there is no hasResolution or getResolution.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;
    private final String message;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return message;
    }
}
