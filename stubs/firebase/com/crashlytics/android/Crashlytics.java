/*
 * Stand-in for Crashlytics crash reporting: reports are written to the log, tagged with the user
 * identifier.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;

    /**
     * Tags the following reports with this user.
     */
    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    /**
     * Reports a caught exception.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception, user " + userIdentifier, throwable);
    }
}
