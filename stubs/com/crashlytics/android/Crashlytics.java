package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporter kit, which no registry serves. An exception handed to it is
 * written with its stack trace to the log instead of being uploaded.
 */
public class Crashlytics implements Kit {
    private static final String TAG = "CrashReporter";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }
}
