package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-reporting framework's start, which no registry serves. It records the
 * kits it is started with; nothing is sent anywhere.
 */
public final class Fabric {
    private static List<Kit> kits = Collections.emptyList();

    public static void with(Context context, Kit... started) {
        kits = Arrays.asList(started);
        Log.i("CrashReporting", "started with " + kits.size() + " kit(s)");
    }
}
