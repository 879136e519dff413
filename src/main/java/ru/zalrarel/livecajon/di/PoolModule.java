package ru.zalrarel.livecajon.di;

import ru.zalrarel.livecajon.LiveCajonApplication;
import ru.zalrarel.livecajon.util.SharedObjectPool;

public final class PoolModule {

    private final LiveCajonApplication application;
    private final SharedObjectPool sharedPool;

    /**
     * The pool is fetched once here and kept. Anything getInstance returns later does not reach
     * this module.
     */
    public PoolModule(final LiveCajonApplication application) {
        this.application = application;
        this.sharedPool = SharedObjectPool.getInstance();
    }

    public SharedObjectPool getSharedPool() {
        return sharedPool;
    }
}
