/*
 * Captures the object AppState.getInstance() returns at construction and hands out that same
 * reference from each getSharedPool call.
 */
package ru.zalrarel.livecajon.di;

import ru.zalrarel.livecajon.LiveCajonApplication;
import ru.zalrarel.livecajon.util.AppState;

public final class PoolModule {

    private final LiveCajonApplication application;
    private final AppState sharedPool;

    public PoolModule(final LiveCajonApplication application) {
        this.application = application;
        this.sharedPool = AppState.getInstance();
    }

    public AppState getSharedPool() {
        return sharedPool;
    }
}
