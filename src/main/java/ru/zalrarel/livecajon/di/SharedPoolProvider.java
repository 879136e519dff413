package ru.zalrarel.livecajon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zalrarel.livecajon.util.AppState;

/**
 * Returns the pool that PoolModule captured at construction. Every get() call gives that same
 * reference, so injected activities share it.
 */
public final class SharedPoolProvider implements Factory<AppState> {

    private final PoolModule poolModule;

    public SharedPoolProvider(PoolModule poolModule) {
        this.poolModule = poolModule;
    }

    public AppState providePool() {
        return Preconditions.checkNotNull(poolModule.getSharedPool(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SharedPoolProvider create(PoolModule poolModule) {
        return new SharedPoolProvider(poolModule);
    }

    @Override
    public AppState get() {
        return providePool();
    }
}
