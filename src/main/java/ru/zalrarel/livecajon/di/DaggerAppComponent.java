/*
 * Builds the dependency graph from four modules supplied through a Builder and fills fields of
 * ThemeActivity and CallStateListener. build() throws unless all four modules are set. initialize
 * wraps the ref-watcher, pool and bus providers in DoubleCheck, so each object is fetched once and
 * then cached, while the tracker is requested from AnalyticsModule on each injection. The public
 * inject methods delegate to private helpers that pass these objects to TrackingInjector and
 * PhoneListenerBus setters.
 */
package ru.zalrarel.livecajon.di;

import com.squareup.leakcanary.RefWatcher;
import com.squareup.otto.Bus;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ru.zalrarel.livecajon.service.CallStateListener;
import ru.zalrarel.livecajon.service.PhoneListenerBus;
import ru.zalrarel.livecajon.ui.ThemeActivity;
import ru.zalrarel.livecajon.ui.TrackingInjector;
import ru.zalrarel.livecajon.util.AppState;

public final class DaggerAppComponent implements AppComponent {
  private Provider<RefWatcher> refWatcherProvider;

  private Provider<Bus> busProvider;

  private Provider<AppState> sharedPoolProvider;

  private AnalyticsModule analyticsModule;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck calls the wrapped provider on the first get() only and returns the cached result
    // afterwards.
    this.refWatcherProvider = DoubleCheck.provider(RefWatcherProvider.create(builder.leakCanaryModule));
    this.sharedPoolProvider = DoubleCheck.provider(SharedPoolProvider.create(builder.poolModule));
    // The module itself is kept rather than a cached provider; repeated tracker requests still
    // yield one tracker because AnalyticsModule caches it.
    this.analyticsModule = builder.analyticsModule;
    this.busProvider = DoubleCheck.provider(BusProvider.create(builder.busModule));
  }

  @Override
  public void inject(ThemeActivity activity) {
    injectActivity(activity);
  }

  @Override
  public void inject(CallStateListener listener) {
    injectCallStateListener(listener);
  }

  private ThemeActivity injectActivity(ThemeActivity instance) {
    // Each injection gets the same ref watcher, pool and bus objects as every other injected
    // activity.
    TrackingInjector.injectRefWatcher(instance, refWatcherProvider.get());
    TrackingInjector.injectSettings(instance, sharedPoolProvider.get());
    TrackingInjector.injectTracker(instance, TrackerProvider.proxyTracker(analyticsModule));
    TrackingInjector.injectBus(instance, busProvider.get());
    return instance;
  }
  private CallStateListener injectCallStateListener(CallStateListener instance) {
    // Listeners receive the same bus as activities, so events posted on one side reach subscribers
    // on the other.
    PhoneListenerBus.setBus(instance, busProvider.get());
    return instance;
  }

  public static final class Builder {
    private LeakCanaryModule leakCanaryModule;

    private PoolModule poolModule;

    private AnalyticsModule analyticsModule;

    private BusModule busModule;

    private Builder() {
    }

    /**
     * Every module is required; the first one missing throws IllegalStateException naming that
     * module's class.
     */
    public AppComponent build() {
      if (leakCanaryModule == null) {
        throw new IllegalStateException(LeakCanaryModule.class.getCanonicalName() + " must be set");
      }
      if (poolModule == null) {
        throw new IllegalStateException(PoolModule.class.getCanonicalName() + " must be set");
      }
      if (analyticsModule == null) {
        throw new IllegalStateException(AnalyticsModule.class.getCanonicalName() + " must be set");
      }
      if (busModule == null) {
        throw new IllegalStateException(BusModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder setLeakCanaryModule(LeakCanaryModule leakCanaryModule) {
      // checkNotNull throws a NullPointerException at once, so a null module fails here rather
      // than later in build().
      this.leakCanaryModule = Preconditions.checkNotNull(leakCanaryModule);
      return this;
    }

    public Builder setPoolModule(PoolModule poolModule) {
      this.poolModule = Preconditions.checkNotNull(poolModule);
      return this;
    }

    public Builder setAnalyticsModule(AnalyticsModule analyticsModule) {
      this.analyticsModule = Preconditions.checkNotNull(analyticsModule);
      return this;
    }

    public Builder setBusModule(BusModule busModule) {
      this.busModule = Preconditions.checkNotNull(busModule);
      return this;
    }
  }
}
