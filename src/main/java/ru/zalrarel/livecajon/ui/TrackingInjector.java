/*
 * Static helpers that write a tracker, leak watcher, app state and event bus directly into a
 * ThemeActivity's fields. Each one simply overwrites its field with the given value, so the calls
 * are independent and can come in any order.
 */
package ru.zalrarel.livecajon.ui;

import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.otto.Bus;

import ru.zalrarel.livecajon.util.AppState;

public final class TrackingInjector {

    public static void injectTracker(ThemeActivity activity, Tracker tracker) {
        activity.tracker = tracker;
    }

    public static void injectRefWatcher(ThemeActivity activity, RefWatcher refWatcher) {
        activity.refWatcher = refWatcher;
    }

    public static void injectSettings(ThemeActivity activity, AppState settings) {
        activity.settings = settings;
    }

    public static void injectBus(ThemeActivity activity, Bus bus) {
        activity.bus = bus;
    }
}
