package ru.zalrarel.livecajon.di;

import com.squareup.leakcanary.RefWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Hands out the watcher that was captured when LeakCanaryModule was built. get() and
 * provideRefWatcher() return that same object on every call.
 */
public final class RefWatcherProvider implements Factory<RefWatcher> {
  private final LeakCanaryModule leakCanaryModule;

  public RefWatcherProvider(LeakCanaryModule leakCanaryModule) {
    this.leakCanaryModule = leakCanaryModule;
  }

  public RefWatcher provideRefWatcher() {
    return Preconditions.checkNotNull(leakCanaryModule.getRefWatcher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RefWatcherProvider create(LeakCanaryModule leakCanaryModule) {
    return new RefWatcherProvider(leakCanaryModule);
  }

  @Override
  public RefWatcher get() {
    return provideRefWatcher();
  }
}
