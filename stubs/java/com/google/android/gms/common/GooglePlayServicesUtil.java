package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: it answers SUCCESS unless a test has
 * set another code.
 */
public class GooglePlayServicesUtil {
    private static int status = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** For tests only. */
    public static void setStatus(int code) {
        status = code;
    }
}
