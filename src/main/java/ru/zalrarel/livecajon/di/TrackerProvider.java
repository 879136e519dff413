/*
 * Supplies the analytics tracker from an AnalyticsModule and throws a NullPointerException if the
 * module returns null. The component uses the static proxyTracker with a module argument; get()
 * does the same check through the module bound at construction.
 */
package ru.zalrarel.livecajon.di;

import com.google.android.gms.analytics.Tracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TrackerProvider implements Factory<Tracker> {
  private final AnalyticsModule analyticsModule;

  public TrackerProvider(AnalyticsModule analyticsModule) {
    this.analyticsModule = analyticsModule;
  }

  /**
   * Needs no provider object; repeated calls still return one tracker because the module caches
   * it.
   */
  public static Tracker proxyTracker(AnalyticsModule instance) {
    return Preconditions.checkNotNull(instance.getTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public Tracker getTracker() {
    return Preconditions.checkNotNull(analyticsModule.getTracker(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Tracker get() {
    return getTracker();
  }
}
