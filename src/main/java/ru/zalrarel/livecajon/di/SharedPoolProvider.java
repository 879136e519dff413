package ru.zalrarel.livecajon.di;

import ru.zalrarel.livecajon.util.SharedObjectPool;

/**
 * Returns the pool that PoolModule captured at construction. Every a() call gives that same
 * reference, so injected activities share it.
 */
public final class SharedPoolProvider implements a.a.b_2<SharedObjectPool> {

    private final PoolModule poolModule;

    public SharedPoolProvider(PoolModule poolModule) {
        this.poolModule = poolModule;
    }

    public SharedObjectPool providePool() {
        return a.a.c_2.a(poolModule.getSharedPool(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SharedPoolProvider create(PoolModule poolModule) {
        return new SharedPoolProvider(poolModule);
    }

    @Override
    public SharedObjectPool a() {
        return providePool();
    }
}
