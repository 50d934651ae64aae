package fr.solnedex.androidlokara.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Logs locally and reports to Crashlytics.
 */
public class CrashlyticsWrapper {

    /**
     * Tag the crash reports with the signed-in user.
     */
    public static void setIdentifier(String identifier) {
        Crashlytics.setUserIdentifier(identifier);
    }

    /**
     * Untag the crash reports when the user signs out.
     */
    public static void clearIdentifier() {
        Crashlytics.setUserIdentifier("");
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, e.getMessage(), e);
        Crashlytics.logException(e);
    }
}
