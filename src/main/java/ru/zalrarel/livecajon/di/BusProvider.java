package ru.zalrarel.livecajon.di;

import com.squareup.otto.Bus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Reads the bus from its module on every get() call. Because the module keeps a single bus, repeated
 * calls return the same one.
 */
public final class BusProvider implements Factory<Bus> {

    private final BusModule busModule;

    public BusProvider(BusModule busModule) {
        this.busModule = busModule;
    }

    public Bus provideBus() {
        return Preconditions.checkNotNull(busModule.getBus(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static BusProvider create(BusModule busModule) {
        return new BusProvider(busModule);
    }

    @Override
    public Bus get() {
        return provideBus();
    }
}
