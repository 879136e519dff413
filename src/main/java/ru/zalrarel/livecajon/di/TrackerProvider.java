package ru.zalrarel.livecajon.di;

import com.google.android.gms.analytics.Tracker;

public final class TrackerProvider implements a.a.b_2<Tracker> {
  private AnalyticsModule analyticsModule;

  /**
   * DaggerAppComponent calls this static entry. It goes through the module on every call, so
   * callers get the module's cached tracker.
   */
  public static Tracker proxyTracker(AnalyticsModule instance) {
    return a.a.c_2.a(instance.getTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public Tracker getTracker() {
    return a.a.c_2.a(analyticsModule.getTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Tracker a() {
    return getTracker();
  }
}
