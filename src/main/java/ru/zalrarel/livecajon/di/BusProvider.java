package ru.zalrarel.livecajon.di;

/**
 * Reads the bus from its module on every a() call. Because the module keeps a single bus, repeated
 * calls return the same one.
 */
public final class BusProvider implements a.a.b_2<com.squareup.a.b_2> {

    private final BusModule busModule;

    public BusProvider(BusModule busModule) {
        this.busModule = busModule;
    }

    public com.squareup.a.b_2 provideBus() {
        return a.a.c_2.a(busModule.getBus(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static BusProvider create(BusModule busModule) {
        return new BusProvider(busModule);
    }

    @Override
    public com.squareup.a.b_2 a() {
        return provideBus();
    }
}
