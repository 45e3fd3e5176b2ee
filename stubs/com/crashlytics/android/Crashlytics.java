/*
 * Stand-in for the Crashlytics crash-report service, which is not rebuilt here: logException
 * writes the throwable to the Android log instead of sending it anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
