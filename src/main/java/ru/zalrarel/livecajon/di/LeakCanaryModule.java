/*
 * Installs leak detection on the application when the module is constructed and keeps the returned
 * watcher, so every getRefWatcher call yields that same watcher.
 */
package ru.zalrarel.livecajon.di;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import ru.zalrarel.livecajon.LiveCajonApplication;

public final class LeakCanaryModule {
  private final LiveCajonApplication application;
  private final RefWatcher refWatcher;

  public LeakCanaryModule(LiveCajonApplication application) {
    this.application = application;
    this.refWatcher = LeakCanary.install(this.application);
  }

  public RefWatcher getRefWatcher() {
    return refWatcher;
  }
}
