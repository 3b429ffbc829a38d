/*
 * Stand-in for the crash reporting service: the user identifier goes to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "User " + identifier);
    }
}
