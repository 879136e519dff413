/*
 * Builds one analytics tracker from the global_tracker XML config when it is first requested and
 * keeps it in a static field, so every module instance returns that same tracker.
 */
package ru.zalrarel.livecajon.di;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ru.zalrarel.livecajon.LiveCajonApplication;
import ru.zalrarel.livecajon.free.R;

public final class AnalyticsModule {

    private static Tracker tracker;

    private final LiveCajonApplication application;

    public AnalyticsModule(LiveCajonApplication application) {
        this.application = application;
    }

    // Lazily creates the shared tracker on first access
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(application).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
