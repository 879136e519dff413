package com.b.a;

import android.util.Log;

import b.a.a.a.i;

/**
 * Stand-in for the crash reporter kit, which no registry serves. An exception handed to it is
 * written with its stack trace to the log instead of being uploaded.
 */
public class a_2 implements i {
    private static final String TAG = "CrashReporter";

    public static void a(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }
}
