package b.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-reporting framework's start, which no registry serves. It records the
 * kits it is started with; nothing is sent anywhere.
 */
public final class c_2 {
    private static List<i> kits = Collections.emptyList();

    public static void a(Context context, i... started) {
        kits = Arrays.asList(started);
        Log.i("CrashReporting", "started with " + kits.size() + " kit(s)");
    }
}
