package ru.zalrarel.livecajon.di;

import com.squareup.leakcanary.RefWatcher;

/**
 * Hands out the watcher that was captured when LeakCanaryModule was built. a() and
 * provideRefWatcher() return that same object on every call.
 */
public final class RefWatcherProvider implements a.a.b_2<RefWatcher> {
  private final LeakCanaryModule leakCanaryModule;

  public RefWatcherProvider(LeakCanaryModule leakCanaryModule) {
    this.leakCanaryModule = leakCanaryModule;
  }

  public RefWatcher provideRefWatcher() {
    return a.a.c_2.a(leakCanaryModule.getRefWatcher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RefWatcherProvider create(LeakCanaryModule leakCanaryModule) {
    return new RefWatcherProvider(leakCanaryModule);
  }

  @Override
  public RefWatcher a() {
    return provideRefWatcher();
  }
}
